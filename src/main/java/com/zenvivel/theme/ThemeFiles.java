/*
 * Builds theme archive paths as THEME_ZIP_PATH + name + suffix, where ".iDoZ" marks a copied
 * archive and ".iDoD" a zipped data folder. Archives are copied or zipped into that directory,
 * which is created when missing. Lookups by package name check the ".iDoZ" file before the ".iDoD"
 * one.
 */
package com.zenvivel.theme;

import com.lanvenor.zipio.ZipIO;
import com.zenvivel.util.FileHelper;

import java.io.File;
import java.io.IOException;

public class ThemeFiles extends ThemeConstants {

	/**
	 * 将主题压缩包复制到主题目录，并删除原文件
	 * @param tobeCopy
	 * @param newFileName
	 * @param newPath
	 * @return  新path，复制失败时为null
	 */
	public static String themeCenterDownLoadCopy(File tobeCopy, String newFileName,String newPath){
		String path = THEME_ZIP_PATH + newFileName + THEME_ZIP_TYPE_APK;
		if(!new File(THEME_ZIP_PATH).exists()){
			new File(THEME_ZIP_PATH).mkdirs();
		}
		try {
			// The source is deleted only after the copy returns. An IOException raised in either
			// step makes the method return null.
			FileHelper.copyFile(tobeCopy,new File(path));
			FileHelper.deleteFile(tobeCopy);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return path;
	}

    /**
     * 将指定路径打包为主题数据压缩包
     * @param oldPath
     * @param newFileName
     * @param newPath
     */
    public static void themeExtreData(String oldPath,String newFileName,String newPath){
    	String path = null;
		if (!new File(THEME_ZIP_PATH).exists()) {
			new File(THEME_ZIP_PATH).mkdirs();
		}
		path = THEME_ZIP_PATH + newFileName + THEME_ZIP_TYPE_EXTREDATA;
		ZipIO.Companion.doZip(path, oldPath);
    }


	public static String getThemeZipFileName(String pkgName){
		String zipName = THEME_ZIP_PATH + pkgName + THEME_ZIP_TYPE_APK;
		File file = new File(zipName);
		// A path that exists but is a directory does not count. The ".iDoD" name is tried next,
		// and null is returned if that is not a regular file either.
		if(!file.exists() || !file.isFile()){
			zipName = THEME_ZIP_PATH + pkgName + THEME_ZIP_TYPE_EXTREDATA;
			file = new File(zipName);
			if(!file.exists() || !file.isFile()){
				return null;
			}
		}
		return zipName;
	}

	public static String getThemeZipType(String pkgName){
		String zipName = THEME_ZIP_PATH + pkgName + THEME_ZIP_TYPE_APK;
		File file = new File(zipName);
		if(file.exists() && file.isFile()){
			return THEME_ZIP_TYPE_APK;
		}
		zipName = THEME_ZIP_PATH + pkgName + THEME_ZIP_TYPE_EXTREDATA;
		file = new File(zipName);
		if(file.exists() && file.isFile()){
			return THEME_ZIP_TYPE_EXTREDATA;
		}

		return null;
	}

	public static String getThemePkgName(String zipName){
		if(zipName.endsWith(THEME_ZIP_TYPE_APK) || zipName.endsWith(THEME_ZIP_TYPE_EXTREDATA)){
			// Both suffixes are five characters long, so cutting the length of ".iDoZ" also strips
			// ".iDoD". For example, "themes/blue.iDoD" gives "themes/blue", and any directory part
			// is kept.
			return zipName.substring(0, zipName.length() - THEME_ZIP_TYPE_APK.length());
		}else{
			return null;
		}
	}

}
