/*
 * Data holder for one theme: its icon, package name, preview list and two string-to-string maps
 * for versions and names. The collections start empty, never null, and toString prints all five
 * fields.
 */
package com.elbelix.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class ThemeBean {
    public String themeIcon;
    public String themePackageName; // 主题的包名
    public ArrayList<String> previews = new ArrayList<String>(); // 主题的预览图
    public HashMap<String, String> mVersions = new HashMap<String, String>();
    public HashMap<String, String> themeNames = new HashMap<String, String>();

    @Override
    public String toString() {
        return "ThemeBean [themeIcon=" + themeIcon + ", themePackageName="
                + themePackageName + ", previews=" + previews + ", mVersions="
                + mVersions + ", themeNames=" + themeNames + "]";
    }

}
