/*
 * Builds the bean lists that show the local lock-screen themes and wallpapers. Each list starts
 * with a default entry whose image is an asset copied once into the data folder, followed by one
 * entry per file found, sorted by modification time. An entry is selected when it matches the name
 * reported as in use. Theme entries also read their names and a preview from each zip's
 * assets/theme.xml.
 */
package com.ralrotro.beautify.center.manager.lockscreen;

import android.text.TextUtils;
import android.util.Xml;

import com.zenvivel.theme.ThemeConstants;
import com.zenvivel.theme.ThemeFiles;
import com.zenvivel.util.AppContext;
import com.zenvivel.util.FileHelper;
import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.ralrotro.beautify.center.manager.wallpaper.BTCWallPaperUtils;
import com.ralrotro.beautify.center.util.PathConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * The local lock-screen themes and wallpapers: the default one of each, the theme zips in the
 * theme zip folder and the wallpapers in WALLPAPER_PATH, newest first.
 */
public final class BTCThemeHelper {

    /** Folder of the downloaded wallpapers, set in BTCApplication.onCreate. */
    public static String WALLPAPER_PATH;

    public static ArrayList<BTCLocalBean> getThemeData() {
        ArrayList<BTCLocalBean> beans = new ArrayList<>();
        // Read once per call; an empty or null value means no theme is set, which selects the
        // default entry.
        String usedTheme = BTCThemeUtils.getUsedTheme();
        BTCLocalBean defaultTheme = new BTCLocalBean();
        defaultTheme.style = BTCLocalBean.DEFAULT_THEME;
        defaultTheme.previewNameEN = "Default";
        defaultTheme.previewNameZH = "默认";
        defaultTheme.imagePath = copyAsset("btc_default_lockscreen.png");
        defaultTheme.isSelected = TextUtils.isEmpty(usedTheme);
        beans.add(defaultTheme);
        // Zips whose names ThemeFiles cannot map to a package are skipped, so stray files in the
        // folder produce no entry.
        for (File zip : listNewestFirst(ThemeConstants.THEME_ZIP_PATH)) {
            String themePackageName = ThemeFiles.getThemePkgName(zip.getName());
            if (themePackageName == null) {
                continue;
            }
            BTCLocalBean bean = new BTCLocalBean();
            bean.style = BTCLocalBean.COMMON_THEME;
            bean.themePackageName = themePackageName;
            // Both names start as the package name and keep it unless theme.xml has en or cn tags.
            bean.previewNameEN = themePackageName;
            bean.previewNameZH = themePackageName;
            bean.lastModifiedTime = zip.lastModified();
            bean.isSelected = themePackageName.equals(usedTheme);
            // If reading fails, the names keep the package name and imagePath keeps the bean's
            // default, but the theme is still listed.
            readThemeXml(zip, bean);
            beans.add(bean);
        }
        return beans;
    }

    public static ArrayList<BTCLocalBean> getWallpaperData() {
        ArrayList<BTCLocalBean> beans = new ArrayList<>();
        String usedWallPaper = BTCWallPaperUtils.getUsedWallPaper();
        BTCLocalBean defaultWallpaper = new BTCLocalBean();
        defaultWallpaper.style = BTCLocalBean.DEFAULT_WALLPAPER;
        defaultWallpaper.imagePath = copyAsset("btc_default_wallpaper.png");
        // The default wallpaper is matched by this fixed name, in the same extension-free form
        // that is compared for downloaded files below.
        defaultWallpaper.isSelected = "btc_default_wallpaper".equals(usedWallPaper);
        beans.add(defaultWallpaper);
        for (File file : listNewestFirst(WALLPAPER_PATH)) {
            BTCLocalBean bean = new BTCLocalBean();
            bean.style = BTCLocalBean.COMMON_WALLPAPER;
            bean.imagePath = file.getPath();
            bean.lastModifiedTime = file.lastModified();
            // Selection compares the name without its extension, so ralrotro_wallpaper_42.jpg
            // matches a used wallpaper of ralrotro_wallpaper_42.
            bean.isSelected = baseName(file).equals(usedWallPaper);
            beans.add(bean);
        }
        return beans;
    }

    public static boolean isExistsThemeZipFile(String themePackageName) {
        // True when ThemeFiles gives a zip file name for the package.
        return ThemeFiles.getThemeZipFileName(themePackageName) != null;
    }

    /**
     * @param name the file name without its extension, e.g. "ralrotro_wallpaper_42"
     */
    public static boolean isExistsWallPaper(String name) {
        for (File file : listNewestFirst(WALLPAPER_PATH)) {
            if (baseName(file).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the weather widget theme folder; false when it cannot be had.
     */
    public static boolean getWidgetZipFile() {
        File dir = new File(PathConfig.weatherThemeDir);
        // An existing directory counts as success; otherwise the result of mkdirs decides, so a
        // plain file at that path makes both checks fail.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void deleteFile(File file) {
        FileHelper.deleteFile(file);
    }

    private static String baseName(File file) {
        String name = file.getName();
        // Cuts at the last dot only: a.b.png gives a.b, and a name with no dot is returned whole.
        return name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
    }

    private static File[] listNewestFirst(String dir) {
        // A null folder setting, a missing folder and an unreadable folder all give an empty
        // array, so callers can loop without null checks.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a orders by descending time; Long.compare avoids the overflow
                // that subtracting two longs can cause.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return files;
    }

    /**
     * Copies an asset into the data folder once and returns the copy's path.
     */
    private static String copyAsset(String assetName) {
        File target = new File(PathConfig.dataDir, assetName);
        // The existence check makes later calls cheap. The path is returned whether or not the
        // copy succeeded.
        if (!target.exists()) {
            try {
                InputStream in = AppContext.getContext().getAssets().open(assetName);
                copy(in, target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return target.getPath();
    }

    /**
     * Takes the names and the first preview of the theme from the zip's assets/theme.xml; the
     * preview is copied out next to the default previews.
     */
    private static void readThemeXml(File zip, BTCLocalBean bean) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            // A zip without this entry keeps the defaults set by getThemeData.
            ZipEntry xmlEntry = zipFile.getEntry("assets/theme.xml");
            if (xmlEntry == null) {
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(zipFile.getInputStream(xmlEntry), "UTF-8");
            String preview = null;
            // Every start tag is examined. en and cn overwrite on each occurrence, so the last of
            // each wins, while only the first item is taken as the preview.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("en".equals(parser.getName())) {
                    bean.previewNameEN = parser.nextText();
                } else if ("cn".equals(parser.getName())) {
                    bean.previewNameZH = parser.nextText();
                } else if ("item".equals(parser.getName()) && preview == null) {
                    preview = parser.nextText();
                }
            }
            // Preview paths in the XML are relative to the zip's assets folder, so an item of
            // preview/1.png is read from assets/preview/1.png.
            ZipEntry previewEntry = preview == null ? null : zipFile.getEntry("assets/" + preview);
            if (previewEntry != null) {
                // Prefixing the package name keeps previews with the same file name from different
                // themes apart, for example com.theme.a_1.png.
                File target = new File(PathConfig.dataDir, bean.themePackageName + "_" + new File(preview).getName());
                copy(zipFile.getInputStream(previewEntry), target);
                bean.imagePath = target.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The close runs on every path, including the early return when theme.xml is missing.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes both streams when it finishes, so callers hand over ownership of the input stream.
     */
    private static void copy(InputStream in, File target) throws Exception {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
