/*
 * Device identifiers, hardware, OS, network and display details; unreadable identifiers come back
 * as fifteen zeros, and getPhoneInfo gathers the details as JSON.
 */
package com.lanvenor.analytics.device;

import org.json.JSONObject;

/**
 * 手机信息，读不到的标识返回 "000000000000000"
 */
public interface PhoneInfo {

    String getSerialNumber();

    String getImei();

    String getImsi();

    String getManufacturer();

    String getModel();

    String getOsVersion();

    String getNetworkType();

    String getResolution();

    String getCarrier();

    JSONObject getPhoneInfo();
}
