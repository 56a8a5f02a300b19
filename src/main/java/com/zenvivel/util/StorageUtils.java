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
        long availableSpare = -1;
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableSpare = (availableBlocks * blockSize) / 1024;
        }
        return availableSpare;
    }

}
