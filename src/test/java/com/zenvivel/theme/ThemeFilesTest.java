/*
 * Exercises ThemeFiles against a temporary folder, with no Robolectric: moving a downloaded theme
 * into THEME_ZIP_PATH, zipping an unpacked theme folder, and mapping between package names and zip
 * file names. setUp points the static THEME_ZIP_PATH at tmp/zips with a trailing separator before
 * each test. The trailing separator matters because the expected paths are that value with a file
 * name appended.
 */
package com.zenvivel.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThemeFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        ThemeConstants.THEME_ZIP_PATH = new File(tmp.getRoot(), "zips").getPath() + File.separator;
    }

    /**
     * Creates missing parent folders, writes the text as UTF-8 and returns the file so calls can
     * be chained.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void downloadedZipIsMovedIntoTheZipFolder() throws IOException {
        File download = write(new File(tmp.getRoot(), "dl/theme.tmp"), "zip bytes");
        // The file is moved, not copied: the result is THEME_ZIP_PATH + package + .iDoZ, and the
        // source no longer exists.
        String path = ThemeFiles.themeCenterDownLoadCopy(download, "a.b", "");
        assertEquals(ThemeConstants.THEME_ZIP_PATH + "a.b.iDoZ", path);
        assertEquals("zip bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertFalse(download.exists());
    }

    @Test
    public void themeDataFolderIsZipped() throws IOException {
        File folder = new File(tmp.getRoot(), "theme/a.b");
        write(new File(folder, "assets/theme.xml"), "<theme/>");
        write(new File(folder, "assets/p1.png"), "png");
        ThemeFiles.themeExtreData(folder.getPath(), "a.b", "");
        // The folder's contents are zipped as .iDoD with paths relative to the folder, such as
        // assets/theme.xml; two files give exactly two entries.
        ZipFile zip = new ZipFile(ThemeConstants.THEME_ZIP_PATH + "a.b.iDoD");
        assertEquals("<theme/>", new String(zip.getInputStream(zip.getEntry("assets/theme.xml")).readAllBytes(), "UTF-8"));
        assertEquals(2, zip.size());
        zip.close();
    }

    @Test
    public void zipNamesPreferTheApkTypeAndStripEitherSuffix() throws IOException {
        assertNull(ThemeFiles.getThemeZipFileName("a.b"));
        assertNull(ThemeFiles.getThemeZipType("a.b"));
        // With only the .iDoD file present, it is the one found; once .iDoZ also exists, .iDoZ
        // wins.
        write(new File(ThemeConstants.THEME_ZIP_PATH + "a.b.iDoD"), "d");
        assertEquals(ThemeConstants.THEME_ZIP_PATH + "a.b.iDoD", ThemeFiles.getThemeZipFileName("a.b"));
        assertEquals(".iDoD", ThemeFiles.getThemeZipType("a.b"));
        write(new File(ThemeConstants.THEME_ZIP_PATH + "a.b.iDoZ"), "z");
        assertEquals(ThemeConstants.THEME_ZIP_PATH + "a.b.iDoZ", ThemeFiles.getThemeZipFileName("a.b"));
        assertEquals(".iDoZ", ThemeFiles.getThemeZipType("a.b"));

        // Either suffix is stripped to give the package, and any other extension, such as .zip,
        // gives null.
        assertArrayEquals(new String[] {"a.b", "a.b", null},
                new String[] {ThemeFiles.getThemePkgName("a.b.iDoZ"), ThemeFiles.getThemePkgName("a.b.iDoD"),
                        ThemeFiles.getThemePkgName("a.b.zip")});
        assertTrue(new File(ThemeConstants.THEME_ZIP_PATH).isDirectory());
    }
}
