/*
 * Builds and caches a device key of the form "<first>_<imei>". The first part is the
 * getSerialNumber value, unless that value contains fifteen zeros in a row while the IMEI doesn't.
 * In that case a name-based UUID of the IMEI, with its hyphens removed, takes its place.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.device.PhoneInfo;
import com.lanvenor.analytics.device.PhoneInfoCollector;

import java.util.UUID;

/**
 * 序列号无效时，用第二个标识生成的 UUID（去掉连字符）代替序列号
 */
public final class DeviceIdProvider {

    private Context context = null;
    private String cachedKey = null;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public final String getDeviceId() {

        if (cachedKey == null) {

            final PhoneInfo phoneInfo = new PhoneInfoCollector(this.context);

            final String serialNo = phoneInfo.getSerialNumber();
            final String imei = phoneInfo.getImei();


            // Both values must be non-null, because isValidDeviceId calls contains on them.
            if (isValidDeviceId(serialNo) == false && isValidDeviceId(imei)) {
                String uuid = UUID.nameUUIDFromBytes(imei.getBytes()).toString();
                // Drops the four hyphens at indexes 8, 13, 18 and 23 of the 36-character UUID
                // text, leaving 32 hex digits.
                uuid = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) + uuid.substring(19, 23) + uuid.substring(24);
                this.cachedKey = uuid + "_" + imei;
            } else {
                this.cachedKey = serialNo + "_" + imei;
            }
        }
        return cachedKey;
    }

    private static boolean isValidDeviceId(String deviceId) {
        // A value is invalid only if it contains a run of fifteen zeros: "000000000000000123" is
        // invalid, while "0000000000001" (twelve zeros) is valid.
        return deviceId.contains("000000000000000") ? false : true;
    }
}
