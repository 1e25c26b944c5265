package kr.co.garlatro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import example.host.AppHost;
import kr.co.garlatro.mobile.web.JsBridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Steps that the tests share: what a user or the page does to the app's own screens. */
final class Steps {

    static final String INIT = "https://www.shop.example/mobile/app/init?redirectURL=";
    static final String SERVICE_PAGE = "http://www.storefront.example/mobile/main";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static WebView web(Activity page) {
        return page.findViewById(R.id.webViewLayout);
    }

    /** The page's bridge, called from a page of the shop's service host. */
    static JsBridge bridge(Activity page) {
        web(page).loadUrl(SERVICE_PAGE);
        return (JsBridge) shadowOf(web(page)).getJavascriptInterface("abcwb");
    }

    /** The shop server's update record of this app's device code. */
    static File updateRecord() throws IOException {
        return new File(AppHost.server().dataDir(), "appupdate-G.properties");
    }

    /** Writes the update record, or with no checkFlow puts back the shipped one. */
    static void updateRecord(String checkFlow, String version) throws IOException {
        if (checkFlow == null) {
            Files.copy(Paths.get("stubs/shop-data/appupdate-G.properties"), updateRecord().toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.writeString(updateRecord().toPath(), "deviceCode=G\nversionCheck=1\ncheckFlow=" + checkFlow
                    + "\nstdVersion=" + version + "\nversion=" + version + "\n");
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void offline() {
        network(null);
    }

    static void online() {
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void network(NetworkInfo mobile) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }
}
