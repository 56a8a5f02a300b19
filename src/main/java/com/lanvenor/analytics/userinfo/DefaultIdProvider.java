/*
 * Builds one device key by joining the getSerialNumber, getImei and getImsi values from a
 * PhoneInfoCollector with underscores, and keeps it for later calls on the same instance.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.device.PhoneInfo;
import com.lanvenor.analytics.device.PhoneInfoCollector;

/**
 * 由序列号、IMEI 和 IMSI 拼接成设备标识
 */
public final class DefaultIdProvider {


    private Context context = null;
    private String cachedKey = null;

    public DefaultIdProvider(Context context) {
        this.context = context;
    }

    public final String getDefaultId() {

        if (cachedKey == null) {
            final PhoneInfo phoneInfo = new PhoneInfoCollector(this.context);
            final String serialNo = phoneInfo.getSerialNumber();
            final String imei = phoneInfo.getImei();
            final String imsi = phoneInfo.getImsi();
            // Java string concatenation turns a null part into the text "null": serial "A1", a
            // null IMEI and IMSI "46" give "A1_null_46".
            this.cachedKey = serialNo + "_" + imei + "_" + imsi;
        }
        return cachedKey;
    }
}
