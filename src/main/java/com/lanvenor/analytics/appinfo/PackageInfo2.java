/*
 * Version name, version code and signature digest of the app's package.
 */
package com.lanvenor.analytics.appinfo;

/**
 * 应用包信息
 */
public interface PackageInfo2 {

    String getVersionName();

    int getVersionCode();

    String getSignature();
}
