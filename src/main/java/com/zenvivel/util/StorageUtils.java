/*
 * Reports free external storage space in kilobytes.
 */
package com.zenvivel.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils{

    /***
     * 方法描述：获取sd卡剩余空间
     *
     * @return kb 失败返回-1
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableStorageKb() {
        long availableKb = -1;
        // Returns -1 unless external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // The values are multiplied as longs before dividing. For example, 1000 blocks of 4096
            // bytes give 4096000 / 1024 = 4000 KB.
            availableKb = (availableBlocks * blockSize) / 1024;
        }
        return availableKb;
    }

}
