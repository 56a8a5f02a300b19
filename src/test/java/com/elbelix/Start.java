/*
 * Drives the whole app step by step inside Robolectric. Each step advances the main looper by 100
 * ms, hands every service start of the app's own package to one controller per service class, and
 * moves to at most one newly requested activity. Once the loop ends, the final activity's visible
 * texts are printed, its decor is drawn to a PNG, and each collector upload is unpacked as a gzip
 * tar with its entries printed as text.
 */
package com.elbelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbelix.utils.ThemeUtils;
import com.lanvenor.collector.AnalyticsCollector;
import com.zenvivel.lockserver.LockServer;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * The program's start (README "Start"): Robolectric is the Android host. It creates the application
 * named in the manifest, launches the LAUNCHER activity and, as the host does, starts every activity
 * the current one asks for and runs the app's own services (one instance a service, each started
 * intent in order), while device time runs past the splash countdown. The stand-in analytics
 * collector and lock server run beside it. It prints the texts of the screen it reaches and what
 * the collector received, and saves a screenshot to target/start.png. Surefire's default includes
 * skip this class: mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Static so that the uploads it gathered while the app ran can be read at the end of the test.
     */
    private static AnalyticsCollector collector;

    /** The servers the program calls, up before the application is created. */
    @BeforeClass
    public static void startServers() throws Exception {
        collector = AnalyticsCollector.start(16090);
        LockServer.start(new File("target/flashlockscreen.apk"));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The launch intent resolves to the manifest's LAUNCHER activity; launch() needs its
        // component to be set.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = launch(intent);
        // Service controllers keyed by class name, so a repeated start of the same service reuses
        // the created instance and only gets another onStartCommand.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        // One counter across all services, so the first start gets id 1 and each later start of
        // any service gets the next number.
        int startId = 0;
        long deadline = System.currentTimeMillis() + 20000;
        // Runs at least 80 steps (about 8 s of device time) and then keeps going until a theme is
        // current, but never past 20 s of wall time; e.g. a theme set at step 30 still leaves the
        // loop running until step 80.
        for (int step = 0; (step < 80 || ThemeUtils.currentTheme == null) && System.currentTimeMillis() < deadline; step++) {
            // Moves the shadow clock 100 ms forward and runs everything due by then; this is what
            // advances timers such as the splash countdown.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Only one started activity is popped per step; any further ones wait for later steps.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Drains every service start queued since the last step, in the order the starts were
            // made.
            for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
                // Starts aimed at other packages are consumed and ignored; only this app's own
                // services are run.
                if (app.getPackageName().equals(service.getComponent().getPackageName())) {
                    System.out.println("Start service: " + service.getComponent().getClassName() + " " + service.getAction());
                    ServiceController<? extends Service> running = services.get(service.getComponent().getClassName());
                    if (running == null) {
                        // The first start builds the service with that intent, and create() runs
                        // its onCreate once.
                        running = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
                        services.put(service.getComponent().getClassName(), running);
                    }
                    // Every start, the first included, delivers its intent through onStartCommand
                    // with flags 0 and the next start id.
                    running.withIntent(service).startCommand(0, ++startId);
                }
            }
            // Intents without a component, such as implicit view intents, are skipped, because
            // launch() needs a class name.
            if (next != null && next.getComponent() != null) {
                // Keeps the device's order: the old activity pauses, the new one is set up and
                // resumed, the old one stops, and it is destroyed only if it called finish().
                ActivityController<? extends Activity> previous = controller.pause();
                controller = launch(next);
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            // Gives the app's background threads some wall time, because idling the looper does
            // not wait for them.
            Thread.sleep(10);
        }
        // Runs whatever is already due on the main looper without moving the clock, so the screen
        // has settled before it is read.
        ShadowLooper.idleMainLooper();

        Activity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(decor);
        // Draws the final activity's decor into an ARGB bitmap of its laid-out size; native
        // graphics mode makes the drawing produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());

        System.out.println("Collector received:");
        for (Map.Entry<String, byte[]> upload : collector.received()) {
            System.out.println("  " + upload.getKey());
            // Each upload is a gzip-compressed tar; the bytes of every entry are printed as UTF-8
            // text, one after another, under the upload's key.
            TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(upload.getValue())));
            while (tar.getNextTarEntry() != null) {
                System.out.print(new String(IOUtils.toByteArray(tar), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Loads the activity class named in the intent and takes it through create, start, postCreate,
     * resume and visible via setup(); asSubclass throws if the class is not an Activity.
     */
    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        System.out.println("Start activity: " + intent.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Depth-first walk that prints each non-empty TextView, buttons included, with its simple
     * class name; a view that is not VISIBLE is skipped along with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
