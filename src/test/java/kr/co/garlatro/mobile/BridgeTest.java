/*
 * Drives the JsBridge that the membership page exposes, as page script would. It checks the
 * javascript: URLs the bridge loads back into the WebView and the preferences it stores. Calls
 * cover image upload to the test shop server, login storage and auto-login, settings, the update
 * dialog, and opening links, which only service pages may trigger. AppHost and Steps supply the
 * server, dialogs, clicks and started activities, and settle() lets background work finish before
 * results are read.
 */
package kr.co.garlatro.mobile;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static kr.co.garlatro.mobile.Steps.SERVICE_PAGE;
import static kr.co.garlatro.mobile.Steps.app;
import static kr.co.garlatro.mobile.Steps.bridge;
import static kr.co.garlatro.mobile.Steps.click;
import static kr.co.garlatro.mobile.Steps.dialog;
import static kr.co.garlatro.mobile.Steps.offline;
import static kr.co.garlatro.mobile.Steps.started;
import static kr.co.garlatro.mobile.Steps.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import example.host.AppHost;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.util.ImageUploader;
import kr.co.garlatro.mobile.web.JsBridge;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppHost.Runner.class)
public class BridgeTest {

    private MembershipPageActivity page;

    @Before
    public void launch() {
        page = (MembershipPageActivity) AppHost.launch();
        // started() takes the activity start that the launch itself makes, so later started()
        // checks see only what the test causes.
        started();
    }

    @After
    public void restoreRecord() throws Exception {
        // The update test changes the server's update record; resetting it keeps that change from
        // reaching other tests.
        Steps.updateRecord(null, null);
    }

    private String url() {
        return web(page).getUrl();
    }

    private File image(byte[] content) throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), content);
        return file;
    }

    /** Picks the source in the bridge's dialog, hands back its result and returns the file that the server saved. */
    private File upload(int target, int source, int request, Intent result) throws Exception {
        bridge(page).getImage_Url(target);
        // Item 0 is the camera and item 1 the gallery; the tests expect request code 4001 for the
        // camera and 3001 for the gallery.
        assertArrayEquals(new CharSequence[] {"카메라", "이미지"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(source);
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(request, asked.requestCode);
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, result);
        AppHost.settle();
        // The answer names the field uploadImage plus the target, followed by the server's saved
        // name, which is captured to find the file under its upload directory.
        Matcher answer = Pattern.compile("javascript:imageLoadFunApp\\('/upload','uploadImage" + target + "','(.+)'\\)").matcher(url());
        assertTrue(url(), answer.matches());
        return new File(AppHost.server().dataDir(), "upload/" + answer.group(1));
    }

    @Test
    public void imageFromTheGalleryOrTheCameraIsUploadedAndThePageGetsItsSavedName() throws Exception {
        File photo = image(Files.readAllBytes(Paths.get("stubs/shop-data/push.png")));
        File saved = upload(1, 1, 3001, new Intent().setData(Uri.fromFile(photo)));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));

        // Camera returning only a "data" bitmap: the bitmap itself is uploaded as an image that
        // decodes back to 4x3.
        saved = upload(3, 0, 4001, new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        Bitmap shot = BitmapFactory.decodeFile(saved.getPath());
        assertEquals("4x3", shot.getWidth() + "x" + shot.getHeight());

        saved = upload(2, 0, 4001, new Intent().setData(Uri.fromFile(photo)));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));
        // A camera result with no intent must not throw; nothing else is asserted.
        page.onActivityResult(4001, Activity.RESULT_OK, null);
    }

    @Test
    public void uploadFieldFollowsTheTargetAndServerErrorsReachThePage() throws Exception {
        ImageUploader uploader = ImageUploader.getInstance(page, web(page));
        uploader.uploadImage(Uri.fromFile(image(new byte[] {1, 2, 3})));
        AppHost.settle();
        // Without a chosen target, the field name carries no number.
        assertTrue(url(), url().startsWith("javascript:imageLoadFunApp('/upload','uploadImage','"));

        // Opening the source dialog with target 3 sets the target for later uploads, even though
        // no source is picked.
        uploader.showImageSourceDialog(3);
        uploader.uploadImage(Uri.fromFile(image(new byte[] {4})));
        AppHost.settle();
        assertTrue(url(), url().startsWith("javascript:imageLoadFunApp('/upload','uploadImage3','"));

        // An empty file is answered with the page's error popup instead of an upload, and a file
        // that cannot be read gets a different message.
        uploader.uploadImage(Uri.fromFile(image(new byte[0])));
        AppHost.settle();
        assertEquals("javascript:imageUploadErrorPopup('업로드할 이미지가 없습니다.')", url());

        uploader.uploadImage(Uri.fromFile(new File("/gone.png")));
        AppHost.settle();
        assertEquals("javascript:imageUploadErrorPopup('이미지를 업로드하지 못했습니다.')", url());
    }

    @Test
    public void loginDataIsStoredReadAndClearedAndAutoLoginShowsTheCardOffline() {
        bridge(page).loginform("user1", "pw'1", "9876543210", true, "홍길동", "2");
        assertTrue(AppPreferences.isAutoLogin(app()));
        assertEquals("9876543210", AppPreferences.getUserCardNum(app()));
        bridge(page).autoLoginRequest();
        // The quote in the password must come back escaped as \' inside the JavaScript string.
        assertEquals("javascript:appReceiveLoginValue2('user1','pw\\'1',true,'','N','0.0')", url());

        // With the network off, a fresh launch followed to the splash screen shows the stored
        // card's barcode within a second for an auto-login user.
        offline();
        SplashActivity splash = (SplashActivity) AppHost.follow(AppHost.launch());
        AppHost.advance(Duration.ofSeconds(1));
        assertTrue(splash.findViewById(R.id.barcodeViewLayout).isShown());

        bridge(page).setAutoLogin("false");
        assertFalse(AppPreferences.isAutoLogin(app()));
        bridge(page).logout();
        assertNull(AppPreferences.getLoginInfo(app())[0]);
        // After logout, loginform with auto-login off stores nothing and sends the page to the
        // login form.
        bridge(page).loginform("user2", "pw2", "1", false, "n", "1");
        assertEquals("https://www.storefront.example/mobile/login/form", url());
        assertNull(AppPreferences.getLoginInfo(app())[0]);
    }

    @Test
    public void settingsAreReadAndChangedThroughTheBridge() {
        bridge(page).setStartScreen("false");
        assertEquals("false", AppPreferences.getSettings(app())[2]);
        // Turning push alerts on also records marketing agreement and tells the page Y, Y; turning
        // them off answers N with an empty third value.
        bridge(page).setPushAlert("true");
        assertEquals("javascript:appPushSettingValueRenewal('', 'Y', 'Y')", url());
        assertEquals("true", AppPreferences.getMarketingAgree(app()));
        bridge(page).setPushAlert("false");
        assertEquals("javascript:appPushSettingValueRenewal('', 'N', '')", url());
        assertEquals("false", AppPreferences.getPushAlert(app()));

        AppPreferences.setLocationAgree(app(), true);
        bridge(page).settingRequest();
        assertEquals("javascript:appReceiveSettingValue(false,false,false,'null',true)", url());
    }

    @Test
    public void appUpdateRequestShowsTheDialogOnlyWhenTheServerVersionIsNewer() throws Exception {
        // The default update record is not newer than the installed version, so no dialog appears.
        bridge(page).appUpdateRequest();
        AppHost.settle();
        assertNull(dialog());

        Steps.updateRecord("E", "2.0");
        bridge(page).appUpdateRequest();
        AppHost.settle();
        assertEquals(page.getString(R.string.text_app_update_msg), Steps.message());
        click(BUTTON_POSITIVE);
        assertEquals("market://details?id=kr.co.garlatro.mobile", started().getDataString());

        Steps.updateRecord("E", "2.0");
        bridge(page).appUpdateRequest();
        AppHost.settle();
        click(BUTTON_NEGATIVE);
        assertNull(started());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void otherCallsAnswerServicePagesOnly() {
        // From a service page, openurl opens any link in an outside activity, and
        // eventPopupRequest opens a new page activity with the link in its "url" extra.
        bridge(page).openurl("http://www.example.org/notice");
        assertEquals("http://www.example.org/notice", started().getDataString());

        bridge(page).eventPopupRequest("http://www.shop.example/mobile/event/1");
        Intent toPage = started();
        assertEquals(MembershipPageActivity.class.getName(), toPage.getComponent().getClassName());
        assertEquals("http://www.shop.example/mobile/event/1", toPage.getStringExtra("url"));

        WebView web = web(page);
        JsBridge bridge = bridge(page);
        shadowOf(web).pushEntryToHistory(SERVICE_PAGE + "?a");
        shadowOf(web).pushEntryToHistory(SERVICE_PAGE + "?b");
        bridge.webviewBack();
        assertEquals(SERVICE_PAGE + "?a", url());

        // Pages outside the service area are ignored: a shop page, a host that only carries the
        // service domain inside its name or query, and a javascript: URL. None of them may start
        // activities, change the URL or store settings.
        for (String other : new String[] {"http://www.shop.example/mobile/main",
                "http://storefront.example.evil.com/?.storefront.example", "javascript:void(0)"}) {
            web.loadUrl(other);
            bridge.openurl("http://www.example.org/");
            bridge.setStartScreen("other");
            assertNull(started());
            assertEquals(other, url());
        }
        // The start screen setting is still "true", so none of the setStartScreen calls took
        // effect.
        assertEquals("true", AppPreferences.getSettings(app())[2]);
    }
}
