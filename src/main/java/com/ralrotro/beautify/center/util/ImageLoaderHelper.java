package com.ralrotro.beautify.center.util;

import android.graphics.Bitmap;

import com.zenvivel.core.AppPaths;
import com.zenvivel.util.AppContext;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;

/**
 * Process-wide UIL (Universal Image Loader) singleton.
 *
 * Configures a shared ImageLoader with:
 * - Default display options using RGB_565 and power-of-two sampling.
 * - Disk cache under {@link com.zenvivel.core.AppPaths#IMAGE_CACHE_DIR}.
 * - 10-second connect and read timeouts on the shared image downloader.
 *
 * The static {@link #displayImage(String, ImageAware)}
 * method prepends "file://" because paths are local.
 */
public final class ImageLoaderHelper {

    /** Shared ImageLoader instance. */
    public ImageLoader imageLoader;

    /** Lazily-initialised singleton. */
    private static ImageLoaderHelper instance = null;

    /** Default display options applied to all image loads. */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true).cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

    /**
     * Returns the per-process singleton, lazily constructing it on first call.
     *
     * @return the shared ImageLoaderHelper instance
     */
    public static ImageLoaderHelper getInstance() {
        // Lazy initialisation is unsynchronised, so the first call should happen on a single
        // thread.
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }
        return instance;
    }

    /**
     * Builds the ImageLoader with disk cache, download timeouts, and default options.
     * Called once from the singleton getter.
     */
    private ImageLoaderHelper() {
        // get ImageLoader instance
        this.imageLoader = ImageLoader.getInstance();
        // config ImageLoader
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(AppContext.getContext())
                .denyCacheImageMultipleSizesInMemory().writeDebugLogs()
                // cache path
                .diskCache(new UnlimitedDiskCache(
                        new File(AppPaths.IMAGE_CACHE_DIR)));
        // download timeouts
        builder.imageDownloader(new BaseImageDownloader(AppContext.getContext(), 10 * 1000, 10 * 1000));
        // set default display options
        builder.defaultDisplayImageOptions(displayOptions);
        // init ImageLoader
        this.imageLoader.init(builder.build());
    }

    /**
     * Loads an image from a local file path.
     *
     * @param filePath  absolute local file path (will be prefixed with
     *                  "file://" as required by UIL)
     * @param imageAware the view to show the image in, wrapped for UIL
     */
    public static void displayImage(String filePath, ImageAware imageAware) {
        // Calls the global ImageLoader directly, so getInstance must have run first or the loader
        // is not initialised.
        ImageLoader.getInstance().displayImage("file://" + filePath, imageAware);
    }
}
