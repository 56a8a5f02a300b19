package com.lanvenor.analytics.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * 封装文件压缩对象为一个工具类，隐藏具体的实现
 */
public final class ArchiveUtils {

    /**
     * Each source file is deleted only after all of its steps finish without an IOException. A
     * file that fails is kept, and the loop moves on to the next one; when dstFile can't be created
     * every file is kept. dstFile is returned as passed in, whether or not anything was written.
     */
    public final static File archive(List<File> srcFiles, File dstFile) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dstFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return dstFile;
        }
        final TarArchiveOutputStream out = new TarArchiveOutputStream(fos);
        for (File item : srcFiles) {
            FileInputStream fis = null;
            try {
                TarArchiveEntry entry = new TarArchiveEntry(item, item.getName());
                out.putArchiveEntry(entry);
                fis = new FileInputStream(item);
                IOUtils.copy(fis, out);
                fis.close();
                out.closeArchiveEntry();
                item.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dstFile;
    }
}
