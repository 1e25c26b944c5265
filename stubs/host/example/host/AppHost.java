/*
 * The Android host's part, played by Robolectric (a device can't be had here). Run as a test class,
 * `mvn -q test -Dtest=AppHost` starts the app as a launcher tap would: the shop server stand-in,
 * then the launcher activity named by the manifest through onResume, then the activity it starts
 * (the splash); it lets the background requests finish and prints what the screen then shows.
 * The tests use the same steps.
 */
package example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import example.shop.ShopServer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static ShopServer server;

    /** The shop server stand-in on port 80 (www.shop.example by stubs/hosts), on a copy of stubs/shop-data. */
    public static synchronized ShopServer server() throws IOException {
        if (server == null) {
            Path data = Files.createTempDirectory("shop-data");
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/shop-data"))) {
                for (Path file : files) {
                    Files.copy(file, data.resolve(file.getFileName()));
                }
            }
            server = new ShopServer(80, data.toFile());
            server.start();
        }
        return server;
    }

    /** Creates the launcher activity that the manifest names and takes it through onResume. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Creates the activity that the intent names, or that the manifest's filters choose for it, and
     * takes it through onResume, with the shop server up.
     */
    public static Activity start(Intent intent) {
        try {
            server();
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that `from` asked for last, as Android would. */
    public static Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Lets the background tasks finish and runs what they hand to the main thread. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (long end = System.currentTimeMillis() + 10000; quiet < 3 && System.currentTimeMillis() < end; ) {
            main.idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && main.isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets time pass on the main thread, then settles. */
    public static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    @Test
    public void start() {
        Activity page = launch();
        Activity splash = follow(page);
        settle();
        advance(Duration.ofMillis(500));

        System.out.println("== " + page.getLocalClassName() + ": web view at " + find(page.getWindow().getDecorView(), WebView.class).getUrl());
        System.out.println("== " + splash.getLocalClassName() + (splash.isFinishing() ? " (finished)" : "") + ", visible views:");
        print(splash.findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("== dialog on top: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText().toString().replace("\n", " ") + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
