package com.ralrotro.beautify.center.bean;

public class BTCLocalBean {

    /**
     * Style values are grouped by tens: 0 for a title row, 1x for themes, 2x for wallpapers.
     */
    public static final int CLASSIFY_TITLE = 0;
    public static final int COMMON_THEME = 10;
    public static final int DEFAULT_THEME = 11;
    public static final int COMMON_WALLPAPER = 20;
    public static final int DEFAULT_WALLPAPER = 21;
    public static final int CUSTOM_WALLPAPER_BOX = 22;
    public static final int CUSTOM_WALLPAPER = 23;

    public boolean isSelected;

    public boolean deleteSelected;

    /**
     * Separate English and Chinese preview names, picked with LocaleUtils.
     */
    public String previewNameEN;

    public String previewNameZH;

    public long lastModifiedTime;
    public String imagePath;
    public String themePackageName;
    /** One of the style constants above. */
    public int style;

}
