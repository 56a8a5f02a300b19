/*
 * File-system helpers for a recursive delete, a buffered stream copy and creating a file along
 * with its missing parent folders.
 */
package com.zenvivel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHelper {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so the recursion ends
        // there and only the delete below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                // Copies in 8 KB chunks; the nested finally blocks close the output first and then
                // the input, even when a read or write throws.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Creates the file and its parent folders when missing.
     */
    public static void ensureFile(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            // An existing file is left as it is; an IOException is printed and swallowed, so the
            // caller gets no sign of failure.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
