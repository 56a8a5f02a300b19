/*
 * GZIP-compresses all bytes read from src into dst, in chunks of up to 1024 bytes.
 */
package com.lanvenor.analytics.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 流工具类
 */
public final class StreamUtils {

    public static void compressStream(InputStream src, OutputStream dst) throws IOException {
        GZIPOutputStream gos = new GZIPOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = src.read(buf, 0, buf.length)) != -1) {
            gos.write(buf, 0, len);
        }
        // finish writes the gzip trailer; close then closes dst as well, while src stays open for
        // the caller.
        gos.finish();
        gos.close();
    }
}
