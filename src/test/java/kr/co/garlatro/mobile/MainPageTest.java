/*
 * Checks the membership page's WebView handling through its shadow clients. This covers how
 * shouldOverrideUrlLoading routes each kind of link and the native dialogs for script alerts,
 * confirms and SSL errors. It also covers the back key, the reconnect screen after a load error,
 * and keeping a card-payment return until restart. The setup consumes the splash start, so
 * started() shows only what each step triggers.
 */
package kr.co.garlatro.mobile;

import static kr.co.garlatro.mobile.Steps.click;
import static kr.co.garlatro.mobile.Steps.dialog;
import static kr.co.garlatro.mobile.Steps.message;
import static kr.co.garlatro.mobile.Steps.started;
import static kr.co.garlatro.mobile.Steps.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import example.host.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppHost.Runner.class)
public class MainPageTest {

    private MembershipPageActivity page;
    private WebView web;
    private WebViewClient client;

    @Before
    public void launch() {
        page = (MembershipPageActivity) AppHost.launch();
        web = web(page);
        client = shadowOf(web).getWebViewClient();
        started();
    }

    @Test
    public void linksAreRoutedByKind() throws Exception {
        File apk = new File(AppHost.server().dataDir(), "v3.apk");
        // A 9-byte v3mobile.apk is left in external storage beforehand; the install intent must
        // point at a 4-byte file, the one the server serves.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        Files.write(new File(Environment.getExternalStorageDirectory(), "v3mobile.apk").toPath(), new byte[9]);
        // An apk link is not overridden; the download runs in the background and ends by starting
        // the package installer.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.shop.example/v3.apk"));
        AppHost.settle();
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() == 4);

        assertTrue(client.shouldOverrideUrlLoading(web, "https://market.android.com/details?id=a.b"));
        assertEquals("https://market.android.com/details?id=a.b", started().getDataString());

        // A bank-pay scheme link opens its app's market page while that app is missing, and opens
        // the link itself once the package is installed.
        assertTrue(client.shouldOverrideUrlLoading(web, "kftc-bankpay://pay?x=1"));
        assertEquals("market://details?id=com.kftc.bankpay.android", started().getDataString());
        PackageInfo bankPay = new PackageInfo();
        bankPay.packageName = "com.kftc.bankpay.android";
        shadowOf(page.getPackageManager()).installPackage(bankPay);
        assertTrue(client.shouldOverrideUrlLoading(web, "kftc-bankpay://pay?x=1"));
        assertEquals("kftc-bankpay://pay?x=1", started().getDataString());

        // Shop pages stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.shop.example/mobile/main"));
        assertNull(started());

        // tel: opens the dialer rather than calling.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());

        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://search?q=pname:com.example.scanner", started().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@shop.example"));
        assertEquals("mailto:help@shop.example", started().getDataString());
    }

    @Test
    public void jsDialogsSslErrorAndBackKey() {
        boolean[] confirmed = new boolean[1];
        // Each JsResult records how the native dialog resolved it: yes confirms the alert, and no
        // cancels the confirm.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "alert text", new JsResult(r -> confirmed[0] = true));
        assertEquals("alert text", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        JsResult confirm = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "confirm text", confirm);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        boolean[] cancelled = new boolean[1];
        // On an SSL error, the dialog's yes button cancels the load through the handler; the error
        // itself is null here.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(cancelled[0]);

        shadowOf(web).pushEntryToHistory("http://www.shop.example/a");
        shadowOf(web).pushEntryToHistory("http://www.shop.example/b");
        // With history, back goes to the previous entry and leaves the last dialog closed. With
        // none left, it asks to quit, and yes finishes the page.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("http://www.shop.example/a", web.getUrl());
        assertFalse(dialog().isShowing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("앱을 종료 하시겠습니까?", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void backKeyWithoutHistoryAsksToQuit() {
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(dialog().isShowing());
        assertEquals("앱을 종료 하시겠습니까?", message());
        // Declining the quit prompt keeps the page running.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(page.isFinishing());
    }

    @Test
    public void loadErrorShowsReconnectWhoseRetryReloadsTheFailingUrl() {
        View reconnect = page.findViewById(R.id.reConnectionLayout);
        String failing = "http://www.shop.example/mobile/main";
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", failing);
        // The error is followed by onPageFinished, as in a real load, before the reconnect screen
        // and the hidden WebView are checked.
        client.onPageFinished(web, failing);
        assertTrue(reconnect.isShown());
        assertEquals(View.INVISIBLE, web.getVisibility());

        web.loadUrl("about:blank");
        // Retry reloads the URL that failed, not the current one. The next finished load swaps the
        // reconnect screen back for the WebView.
        page.findViewById(R.id.reConnectBtn).performClick();
        assertEquals(failing, web.getUrl());
        client.onPageFinished(web, failing);
        assertFalse(reconnect.isShown());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void cardPaymentReturnIsKeptUntilRestart() {
        Uri result = Uri.parse(page.getString(R.string.kcp_card_schema) + "://card?isp_res_cd=0000");
        String before = web.getUrl();
        // A return on the card-payment scheme is only stored in m_uriResult and leaves the page
        // alone.
        page.onNewIntent(new Intent(Intent.ACTION_VIEW, result));
        assertEquals(result, page.m_uriResult);
        assertEquals(before, web.getUrl());

        // onRestart reads the stored result, logs its isp_res_cd value and clears it.
        page.onRestart();
        assertNull(page.m_uriResult);
        assertTrue(ShadowLog.getLogsForTag("SHOP_KCP").stream().anyMatch(l -> l.msg.endsWith("ISP Result = 0000")));
    }
}
