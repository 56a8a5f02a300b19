/*
 * Tests the small utility classes one by one under Robolectric, after AppInit.init with the module
 * name module. They cover installing and looking up packages, reading the build time from the APK,
 * toasts, screen metrics, time formatting, the process name, the log file location, free storage,
 * main-thread checks and reflection. Several tests set device state through Robolectric shadows:
 * StatFs values, the external storage state and the package manager's stored package info.
 */
package com.zenvivel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.zenvivel.core.AppInit;
import com.zenvivel.core.AppInitConfig;
import com.zenvivel.reflect.ReflectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInitConfig config = new AppInitConfig();
        config.application = app;
        config.moduleName = "module";
        AppInit.init(config);
    }

    @Test
    public void installStartsTheInstallScreenOnlyForAnExistingFile() throws Exception {
        File apk = new File(app.getFilesDir(), "x.apk");
        apk.createNewFile();
        // An existing file starts ACTION_VIEW with the package-archive MIME type, the installer
        // extra and FLAG_ACTIVITY_NEW_TASK, which is needed because the call uses an application
        // context.
        assertTrue(PackageUtils.installApkWithInstaller(app, apk.getPath(), "store"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("store", intent.getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A missing file returns false and starts nothing.
        assertFalse(PackageUtils.installApk(app, new File(app.getFilesDir(), "none.apk").getPath()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installedPackagesAndBuildTime() throws Exception {
        assertTrue(PackageUtils.isPackageInstalled(app, app.getPackageName()));
        // An empty name and an unknown name both give false.
        assertFalse(PackageUtils.isPackageInstalled(app, ""));
        assertFalse(PackageUtils.isPackageInstalled(app, "no.such.pkg"));

        // Builds a minimal APK whose classes.dex entry carries a known time, then points the app's
        // sourceDir at it so getBuildTime reads that entry.
        File apk = new File(app.getFilesDir(), "self.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        ZipEntry dex = new ZipEntry("classes.dex");
        Calendar built = Calendar.getInstance();
        built.set(2021, Calendar.MARCH, 5, 9, 7, 4);
        dex.setTime(built.getTimeInMillis());
        zip.putNextEntry(dex);
        zip.closeEntry();
        zip.close();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        // Zip entry times have two-second precision.
        assertEquals("2021-3-5_9-7-4", PackageUtils.getBuildTime());
    }

    @Test
    public void toastsShowFromMainAndBackgroundThreads() throws Exception {
        ToastUtils.showToast("main");
        assertEquals("main", ShadowToast.getTextOfLatestToast());

        Thread t = new Thread(new Runnable() {
            public void run() {
                ToastUtils.showToast("background");
            }
        });
        t.start();
        t.join();
        // From another thread the toast is posted to the main looper and only shows after idling.
        ShadowLooper.idleMainLooper();
        assertEquals("background", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-hdpi")
    public void screenConversionsAndSides() throws Exception {
        // ScreenUtils keeps density and sides in static fields; resetting them to zero keeps
        // values from an earlier configuration from carrying over into this hdpi one.
        for (String name : new String[] {"density", "shortSide", "longSide"}) {
            Field f = ScreenUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == float.class ? (Object) 0f : (Object) 0);
        }
        // hdpi is density 1.5, so 10dp gives 15px, 15px gives 10dp, and the 400dp short side gives
        // 600px.
        assertEquals(15, ScreenUtils.dpToPx(10));
        assertEquals(10, ScreenUtils.pxToDp(15));
        assertEquals(600, ScreenUtils.getShortSide());
        assertTrue(ScreenUtils.getLongSide() > 600);
        // A null activity gives a status bar height of 0 rather than throwing.
        assertEquals(0, ScreenUtils.getStatusBarHeight(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ScreenUtils.getStatusBarHeight(activity) >= 0);
    }

    @Test
    public void formatTimeDoesNotPadAndCountsMonthsFromOne() {
        Calendar c = Calendar.getInstance();
        c.set(2021, Calendar.MARCH, 5, 9, 7, 3);
        // Fields are not zero-padded and the month counts from 1: March 5 at 09:07:03 gives
        // 2021-3-5_9-7-3.
        assertEquals("2021-3-5_9-7-3", DateTimeUtils.formatTime(c.getTimeInMillis()));
    }

    @Test
    public void processNameIsTheAppsOwn() {
        assertEquals(app.getPackageName(), ProcessUtils.getProcessName());
        // The safe name replaces colons with dashes; the main process name has none, so both equal
        // the package name.
        assertEquals(app.getPackageName().replace(':', '-'), ProcessUtils.getSafeProcessName());
    }

    @Test
    public void logFileIsCreatedUnderTheModuleFolder() {
        // getLogFile also creates the file, named just .log, in a module folder under a zenvivel
        // folder.
        File log = LogDirUtils.getLogFile();
        assertTrue(log.isFile());
        assertEquals(".log", log.getName());
        assertEquals("module", log.getParentFile().getName());
        assertEquals("zenvivel", log.getParentFile().getParentFile().getName());
    }

    @Test
    public void availableStorageIsInKbOrMinusOneWhenUnmounted() {
        // 40 available blocks with the shadow's 4096-byte block size give 40 × 4096 / 1024 = 160
        // KB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(40L * 4096 / 1024, StorageUtils.getAvailableStorageKb());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed the result is -1.
        assertEquals(-1, StorageUtils.getAvailableStorageKb());
    }

    @Test
    public void mainThreadCheckFailsOffTheMainThread() throws Exception {
        assertTrue(UiThreadUtils.isMainThread());
        // ensureMainThread returns quietly on the main thread but throws IllegalStateException on
        // any other thread.
        UiThreadUtils.ensureMainThread();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    UiThreadUtils.ensureMainThread();
                } catch (Throwable e) {
                    error.set(e);
                }
            }
        });
        t.start();
        t.join();
        assertTrue(error.get() instanceof IllegalStateException);
    }

    static class Base {
        private String hidden() {
            return "base";
        }
    }

    static class Child extends Base {
    }

    @Test
    public void reflectionWalksUpTheHierarchy() throws Exception {
        // Base's private method is found from Child, so findMethod searches superclasses; it
        // returns null when nothing matches, and loadClass returns null rather than throwing for
        // an unknown class.
        Method m = ReflectUtils.findMethod(Child.class, "hidden");
        assertEquals("base", m.invoke(new Child()));
        assertNull(ReflectUtils.findMethod(Child.class, "absent"));
        assertNotNull(ReflectUtils.loadClass(getClass().getClassLoader(), Child.class.getName()));
        assertNull(ReflectUtils.loadClass(getClass().getClassLoader(), "no.Such"));
    }
}
