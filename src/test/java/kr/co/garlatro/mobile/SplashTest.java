package kr.co.garlatro.mobile;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static kr.co.garlatro.mobile.Steps.app;
import static kr.co.garlatro.mobile.Steps.bridge;
import static kr.co.garlatro.mobile.Steps.click;
import static kr.co.garlatro.mobile.Steps.message;
import static kr.co.garlatro.mobile.Steps.offline;
import static kr.co.garlatro.mobile.Steps.online;
import static kr.co.garlatro.mobile.Steps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import example.host.AppHost;
import example.shop.ShopServer;
import kr.co.garlatro.mobile.preference.AppPreferences;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppHost.Runner.class)
public class SplashTest {

    private static final String UPDATE_CHECK = "GET /mobile/app/getAppUpdateCheck?deviceCode=G";

    @After
    public void restoreRecord() throws Exception {
        Steps.updateRecord(null, null);
    }

    private static SplashActivity splash() {
        return (SplashActivity) AppHost.follow(AppHost.launch());
    }

    @Test
    public void onlineChecksVersionThenPermissionsThenPushConsentThenRegisters() throws Exception {
        ShopServer server = AppHost.server();
        AppPreferences.setPushId(app(), "token-online");
        Activity page = AppHost.launch();
        SplashActivity splash = (SplashActivity) AppHost.follow(page);
        AppHost.settle();
        assertEquals(UPDATE_CHECK, server.requests().get(server.requests().size() - 1));

        View explanation = splash.findViewById(R.id.permissiondialog);
        assertTrue(explanation.isShown());
        splash.findViewById(R.id.permi_btn).performClick();
        assertFalse(explanation.isShown());
        assertEquals(splash.getString(R.string.text_push_agree_msg), message());
        click(BUTTON_POSITIVE);
        assertEquals("true", AppPreferences.getPushAlert(app()));
        assertEquals("true", AppPreferences.getMarketingAgree(app()));
        assertTrue(message().contains(splash.getString(R.string.push_status_yes)));
        click(BUTTON_POSITIVE);
        AppHost.settle();
        assertEquals("Y", server.registrations().get("token-online").get("recv_yn"));
        assertTrue(SplashActivity.mainFlowDone);

        bridge(page).splashStop();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedConsentIsStoredAndAskedOnlyOnce() throws Exception {
        AppPreferences.setPushId(app(), "token-refused");
        SplashActivity splash = splash();
        AppHost.settle();
        splash.findViewById(R.id.permi_btn).performClick();
        click(BUTTON_NEGATIVE);
        assertEquals("false", AppPreferences.getPushAlert(app()));
        assertEquals("false", AppPreferences.getMarketingAgree(app()));
        assertTrue(message().contains(splash.getString(R.string.push_status_no)));
        click(BUTTON_POSITIVE);
        AppHost.settle();
        assertEquals("N", AppHost.server().registrations().get("token-refused").get("recv_yn"));

        SplashActivity again = splash();
        AppHost.settle();
        assertFalse(again.findViewById(R.id.permissiondialog).isShown());
        assertTrue(SplashActivity.mainFlowDone);
    }

    @Test
    public void versionCheckOffersOrForcesUpdateOnlyWhenStdVersionIsAbove() throws Exception {
        Steps.updateRecord("E", "2.0");
        Activity page = AppHost.launch();
        SplashActivity splash = (SplashActivity) AppHost.follow(page);
        AppHost.settle();
        assertEquals("true", AppPreferences.getSettings(app())[4]);
        assertEquals(splash.getString(R.string.text_app_update_msg), message());
        click(BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing() && page.isFinishing());

        Steps.updateRecord("U", "2.0");
        splash = splash();
        AppHost.settle();
        click(BUTTON_POSITIVE);
        assertEquals("market://details?id=kr.co.garlatro.mobile", started().getDataString());
        assertTrue(splash.isFinishing());

        Steps.updateRecord("U", "1.0");
        splash = splash();
        AppHost.settle();
        assertTrue(splash.findViewById(R.id.permissiondialog).isShown());

        Files.delete(Steps.updateRecord().toPath());
        int before = AppHost.server().requests().size();
        splash = splash();
        AppHost.settle();
        assertEquals(UPDATE_CHECK, AppHost.server().requests().get(before));
        assertEquals(splash.getString(R.string.text_push_agree_msg), message());

        Object asked = Steps.dialog();
        Files.writeString(Steps.updateRecord().toPath(), "deviceCode=G");
        splash();
        AppHost.settle();
        assertFalse(asked == Steps.dialog());
    }

    private static SplashActivity offlineCard(String autoLogin, String cardNum, String grade) {
        AppPreferences.saveLogin(app(), "user", "pw", autoLogin, cardNum, grade);
        offline();
        SplashActivity splash = splash();
        AppHost.advance(Duration.ofSeconds(1));
        return splash;
    }

    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void offlineShowsStoredCardAsBarcodeAndVerticalNumber() throws Exception {
        SplashActivity splash = offlineCard("true", "1234567890", "1");

        assertTrue(splash.findViewById(R.id.barcodeViewLayout).isShown());
        assertEquals(R.drawable.mobilecard_body_yellow_top, background(splash, R.id.topImageLayout));
        assertEquals("1234567890", ((TextView) splash.findViewById(R.id.membershipNumTv)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.barcodeIv)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("1234567890", new MultiFormatReader().decode(binary).getText());
        assertEquals(splash.getString(R.string.text_network_error_popup1),
                ((TextView) splash.findViewById(R.id.reConnectText)).getText().toString());
    }

    @Test
    public void cardFollowsGradeAndNeedsAutoLoginAndNumber() {
        assertEquals(R.drawable.mobilecard_close_btn_black, background(offlineCard("true", "222", "2"), R.id.closeBarcodeViewBtn));
        assertFalse(offlineCard("true", "333", "3").findViewById(R.id.barcodeViewLayout).isShown());

        SplashActivity noAutoLogin = offlineCard("false", "444", "1");
        assertFalse(noAutoLogin.findViewById(R.id.barcodeViewLayout).isShown());
        assertEquals(noAutoLogin.getString(R.string.text_network_error_popup2),
                ((TextView) noAutoLogin.findViewById(R.id.reConnectText)).getText().toString());
        assertFalse(offlineCard("true", "", "1").findViewById(R.id.barcodeViewLayout).isShown());
    }

    @Test
    public void retryShowsToastOfflineAndChecksVersionOnline() throws Exception {
        SplashActivity splash = offlineCard("false", "", "1");
        splash.findViewById(R.id.reConnectText).performClick();
        assertEquals("네트워크 상태를 확인해 주세요.", ShadowToast.getTextOfLatestToast());

        online();
        int before = AppHost.server().requests().size();
        splash.findViewById(R.id.reConnectBtn).performClick();
        AppHost.settle();
        assertEquals(UPDATE_CHECK, AppHost.server().requests().get(before));
        assertTrue(splash.findViewById(R.id.permissiondialog).isShown());
    }

    @Test
    public void launchAnimationFollowsOrientationAndBackAsksToQuit() {
        Activity page = AppHost.launch();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ImageView logo = splash.findViewById(R.id.logoImageView);
        assertEquals(R.drawable.launch_animation_port_01, shadowOf(logo.getBackground()).getCreatedFromResId());
        AppHost.advance(Duration.ofMillis(200));
        assertTrue(((AnimationDrawable) logo.getBackground()).isRunning());
        assertEquals(R.drawable.launch_animation_port, shadowOf(logo.getBackground()).getCreatedFromResId());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(R.drawable.launch_animation_land_01, shadowOf(logo.getBackground()).getCreatedFromResId());
        AppHost.advance(Duration.ofMillis(200));
        assertEquals(R.drawable.launch_animation_land, shadowOf(logo.getBackground()).getCreatedFromResId());

        splash.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("앱을 종료 하시겠습니까?", message());
        click(BUTTON_POSITIVE);
        assertTrue(splash.isFinishing() && page.isFinishing());
    }
}
