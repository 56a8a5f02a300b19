package com.elbelix.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elbelix.config.LocaleUtils;

import java.util.Locale;

public final class RegionUtils {

	/**
	 * Keeps its last value when no country code can be found, so an earlier result stands.
	 */
	private static boolean chinaRegion = false;
	private static Locale locale;
	private static String countryIso;
	
	/**
	 * 获取手机 所在国的国家 码。
	 * 此方法可以获取大陆运营商的 国家码。ISO
	 * 和系统设置 语言 无关。那 locate国家码是和系统 语言 有关系。
	 */
	public static boolean checkChinaRegion(Context context) {
	    locale = context.getResources().getConfiguration().locale;

		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Tried first. When it is empty, the value stored on an earlier run is used, and any
		// non-empty result is stored for next time.
		countryIso = telManager.getSimCountryIso(); // 获取运营商的 国家编号 ISO
		/* 有些手机返回是空 */
		if (TextUtils.isEmpty(countryIso)) {
			countryIso = LocaleUtils.getSimCountryIso();
		}
		if (!TextUtils.isEmpty(countryIso)) {
			chinaRegion = countryIso.equalsIgnoreCase(Locale.CHINA
					.getCountry()); // 获取运行商所在 国家 的iso 国家码。
			LocaleUtils.setSimCountryIso(countryIso);
		}
		return chinaRegion;
	}
	
	/** 获取locate 的国家，即设置电话语言就可以改变的country 
	 * 获取locate 就可以获取locale.getCountry()，该值会影响很多东西，比如DateFormat
	 */
	public static boolean isInChina(Context context) {
		// checkChinaRegion runs first and sets locale, so locale is not null when the second test
		// is reached.
		return checkChinaRegion(context) || locale.getCountry().equals(Locale.CHINA.getCountry());
	}
	
	/**
	 * 获取当前 locate 的 国家
	 */
	public static String getCountry() {
		// Empty until checkChinaRegion has run once.
		return locale != null ? locale.getCountry() : "";
	}
	
	/** 手机 运营商所在国家 的英文简写 */
	public static String getCountryIso() {
		return TextUtils.isEmpty(countryIso) ? "" : countryIso;
	}
	
	/** 获取手机当前 locale ，注意检测 是否为null */
	public static Locale getLocale() {
		// Null until checkChinaRegion has run once.
		return locale;
	}
}
