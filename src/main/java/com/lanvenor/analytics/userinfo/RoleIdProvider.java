/*
 * Returns the current SIM's IMSI through a new PhoneInfoCollector on each call, so an unreadable
 * or denied IMSI gives fifteen zeros.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.device.PhoneInfoCollector;

/**
 * 角色即当前 SIM 卡的用户标识（IMSI），读不到时为十五个 0
 */
public final class RoleIdProvider {

    private final Context context;

    public RoleIdProvider(Context context) {
        this.context = context;
    }

    public final String getRole() {
        return new PhoneInfoCollector(context).getImsi();
    }
}
