/*
 * Reads device details from Build, TelephonyManager, ConnectivityManager and the display metrics
 * at each call, caching nothing. The three identifiers pass through orInvalid and catch
 * SecurityException, so a missing permission or an empty value gives the fifteen-zero placeholder.
 * getPhoneInfo puts only make, model, OS release, network type, resolution and carrier into its
 * JSON, never the identifiers.
 */
package com.lanvenor.analytics.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lanvenor.analytics.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 从系统读取手机信息
 */
public final class PhoneInfoCollector implements PhoneInfo {

    private static final String INVALID_ID = "000000000000000";

    private final Context context;

    public PhoneInfoCollector(Context context) {
        this.context = context;
    }

    @Override
    public String getSerialNumber() {
        try {
            // From Android O the serial comes from Build.getSerial, which throws SecurityException
            // without phone-state permission; earlier versions read the Build.SERIAL field.
            return orInvalid(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL);
        } catch (SecurityException e) {
            return INVALID_ID;
        }
    }

    @Override
    public String getImei() {
        try {
            return orInvalid(telephony().getDeviceId());
        } catch (SecurityException e) {
            return INVALID_ID;
        }
    }

    @Override
    public String getImsi() {
        try {
            return orInvalid(telephony().getSubscriberId());
        } catch (SecurityException e) {
            return INVALID_ID;
        }
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service or no active network gives "NONE"; otherwise the type name, such
        // as "WIFI" or "MOBILE".
        return info == null ? "NONE" : info.getTypeName();
    }

    @Override
    public String getResolution() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 pixel display gives "1080x1920", in the current orientation's
        // order.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    @Override
    public String getCarrier() {
        // Unlike the identifiers, the carrier name has no placeholder.
        return telephony().getNetworkOperatorName();
    }

    @Override
    public JSONObject getPhoneInfo() {
        JSONObject json = new JSONObject();
        JsonUtils.putNonEmpty(json, "manufacturer", getManufacturer(), "model", getModel(),
                "osVersion", getOsVersion(), "networkType", getNetworkType(),
                "resolution", getResolution(), "carrier", getCarrier());
        return json;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orInvalid(String id) {
        // Null and empty both become the placeholder; any other text is returned unchanged.
        return id == null || id.length() == 0 ? INVALID_ID : id;
    }
}
