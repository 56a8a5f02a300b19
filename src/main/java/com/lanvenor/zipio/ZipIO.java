/*
 * Builds a zip of a folder tree. doZip opens the output and closes it on every path, while add
 * walks the tree recursively and writes each regular file as an entry named by its path relative
 * to the root. I/O errors are printed, not thrown to the caller.
 */
package com.lanvenor.zipio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipIO {
    public static final Companion Companion = new Companion();

    public static final class Companion {

        /**
         * Zips the files under folder into zipPath, with paths relative to folder.
         */
        public void doZip(String zipPath, String folder) {
            try {
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
                try {
                    File root = new File(folder);
                    add(out, root, root);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void add(ZipOutputStream out, File root, File file) throws IOException {
            // listFiles returns null for anything that is not a readable directory, which is how
            // directories are told apart from files here; an empty directory adds no entry.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, root, child);
                }
                return;
            }
            if (!file.isFile()) {
                return;
            }
            // For root /data/x and file /data/x/a/b.txt, relativizing the URIs gives a/b.txt, with
            // forward slashes as zip entry names use.
            out.putNextEntry(new ZipEntry(root.toURI().relativize(file.toURI()).getPath()));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }
}
