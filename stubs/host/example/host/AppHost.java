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

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppHost.Runner.class)
public class AppHost {

    /**
     * Robolectric as this app's host. A device gives apps the whole org.apache.http; android-all holds a
     * partial copy of it (an SSLSocketFactory that httpclient's https can't use), so that package comes
     * whole from httpclient here.
     */
    public static class Runner extends RobolectricTestRunner {

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    private static ShopServer server;

    /**
     * The shop server stand-in on port 443 (www.shop.example by stubs/hosts), on a copy of stubs/shop-data,
     * with a new key that this JVM then trusts, as a device trusts the shop's certificate.
     */
    public static synchronized ShopServer server() throws IOException {
        if (server == null) {
            Path data = Files.createTempDirectory("shop-data");
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/shop-data"))) {
                for (Path file : files) {
                    Files.copy(file, data.resolve(file.getFileName()));
                }
            }
            // Set before the first TLS context, which fixes the default trust.
            File keystore = Files.createTempDirectory("shop-tls").resolve("shop.p12").toFile();
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", ShopServer.KEYSTORE_PASSWORD);
            try {
                server = new ShopServer(443, data.toFile(), ShopServer.tls(keystore));
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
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
