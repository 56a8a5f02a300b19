/*
 * Copies named asset files into a directory on disk and deletes directory trees recursively.
 * Errors are printed and swallowed, and delete results are ignored, so callers are not told of
 * failures.
 */
package com.elbelix.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class FileUtils {

    /**
     * Each name is used both as the asset path and as a path under toDir: "a.png" with toDir "/x"
     * is written to "/x/a.png"; parent folders are not created here.
     */
    public static void copyAssets(AssetManager aManager, String toDir, String[] paths) {
    	for (int i = 0; i < paths.length; i++) {
            String fromFile = paths[i];
            copyAssetFile(aManager, fromFile, toDir + File.separator + fromFile);
    	}
    }
    
    /**
     * 此处目录参数需要注意，如：
     * /sdcard/theme/themeId/目录结构中，copy前需要确定/sdcard/theme/themeId/assets是否存在，特别是assets
     * 另如果要copy到sd卡，别忘了加上访问SDcard权限
     */
    private static void copyAssetFile(AssetManager aManager, String fromFile, String toFile) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = aManager.open(fromFile);
            out = new FileOutputStream(toFile);
            // Copies in 1 KB chunks and writes only the len bytes of each read, so the last
            // partial chunk is not padded.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf,0,len);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when opening or copying fails; a failure after the output was opened
            // leaves a partial file behind.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Adds a trailing separator if missing and returns silently for a path that is not an existing
	 * directory. Otherwise it deletes plain files, recurses into subdirectories, and finally
	 * removes the directory itself.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void deleteDirectory(String filePath) {
		String realFilePath = "";
		if (!filePath.endsWith(File.separator)){
			realFilePath = filePath + File.separator;
		} else {
			realFilePath = filePath;
		}
		File dirFile = new File(realFilePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return;
		}
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String filePathName = files[i].getAbsolutePath();
				File deleteFile = new File(filePathName);
				if (deleteFile.isFile() && deleteFile.exists()){
					deleteFile.delete();
				}
			} else {
				deleteDirectory(files[i].getAbsolutePath());
			}
		}
		// Removing the directory works only if everything inside it was deleted; otherwise the
		// directory stays.
		dirFile.delete();
	}
}
