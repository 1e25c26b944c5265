/*
 * Follows pushes and app links from arrival to the page. PushBridgeActivity and link intents hand
 * a URL to MembershipPageActivity. The Firebase messaging service stores new tokens and turns data
 * messages into notifications and popups, and PushPopupActivity opens the page when its image is
 * tapped. Tests set the static m_isAlive flag first to choose between a running and an absent
 * page, and start AppHost.server() where receive logs or images are needed.
 */
package kr.co.garlatro.mobile;

import static kr.co.garlatro.mobile.Steps.app;
import static kr.co.garlatro.mobile.Steps.started;
import static kr.co.garlatro.mobile.Steps.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import example.host.AppHost;
import kr.co.garlatro.mobile.fcm.ABCFirebaseMessagingService;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.util.RandomCodeGenerator;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppHost.Runner.class)
public class PushTest {

    private static final String MAIN = "https://www.shop.example/mobile/main";
    private static final String EVENT = "http://www.shop.example/mobile/event/8";

    private static Map<String, String> lastReceiveLog() throws Exception {
        // The server appends receive logs, so the last one belongs to the latest push.
        List<Map<String, String>> logs = AppHost.server().receiveLogs();
        return logs.get(logs.size() - 1);
    }

    @Test
    public void pushTapWhileTheAppRunsReachesThePageAndLogsReceipt() throws Exception {
        MembershipPageActivity page = (MembershipPageActivity) AppHost.launch();
        started();
        // The bridge activity finishes itself after handing the push on.
        Activity bridge = AppHost.start(new Intent(app(), PushBridgeActivity.class).putExtra("eid", "E7").putExtra("url", EVENT));
        assertTrue(bridge.isFinishing());

        Intent toPage = started();
        assertEquals(MembershipPageActivity.class.getName(), toPage.getComponent().getClassName());
        // The page is reused rather than stacked: the intent must carry exactly these four flags.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION, toPage.getFlags());
        // The test delivers the intent by hand; the page then loads the push URL and reports
        // receipt with the event id.
        page.onNewIntent(toPage);
        AppHost.settle();
        assertEquals(EVENT, web(page).getUrl());
        assertEquals("E7", lastReceiveLog().get("pushEventId"));
    }

    @Test
    public void deepLinkWithoutTheAppStartsANewRunWhoseSplashFinishesAfterTwoSeconds() {
        // The page is marked not running, and the "first" flag in the "Pref" file is set
        // beforehand, along with alerts and marketing agreement.
        MembershipPageActivity.m_isAlive = false;
        app().getSharedPreferences("Pref", Context.MODE_PRIVATE).edit().putBoolean("first", true).commit();
        AppPreferences.setPushAlert(app(), "true");
        AppPreferences.setMarketingAgree(app(), "true");
        AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("kr.co.garlatro.mobile://applink?linkUrl=" + EVENT)));

        Intent launch = started();
        // Without a running page, the link starts a launch marked "newrun", which opens the link's
        // page and then the splash screen.
        assertEquals("true", launch.getStringExtra("newrun"));
        Activity page = AppHost.start(launch);
        assertEquals(EVENT, web(page).getUrl());
        Activity splash = AppHost.follow(page);
        // The splash stays after background work settles and finishes only when two seconds have
        // passed.
        AppHost.settle();
        assertFalse(splash.isFinishing());
        AppHost.advance(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
    }

    private static String pageUrlFor(String link) {
        MembershipPageActivity.m_isAlive = true;
        AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The URL that the link resolves to travels in the "kakaoUrl" extra of the activity it
        // starts.
        return started().getStringExtra("kakaoUrl");
    }

    @Test
    public void linksAreParsedIntoThePageUrl() {
        String kakao = app().getString(R.string.kakao_scheme);
        assertEquals(EVENT, pageUrlFor("kr.co.garlatro.mobile://applink?linkUrl=" + EVENT));
        // A linkUrl outside the shop, or none at all, falls back to the main page; the same holds
        // for a missing url on the R.string.kakao_scheme link.
        assertEquals(MAIN, pageUrlFor("kr.co.garlatro.mobile://applink?linkUrl=http://a"));
        assertEquals(MAIN, pageUrlFor("kr.co.garlatro.mobile://applink"));
        assertEquals(EVENT, pageUrlFor(kakao + "://kakaolink?url=" + EVENT));
        assertEquals(MAIN, pageUrlFor(kakao + "://kakaolink"));
        // A product link needs prdtCode: with only id it falls back to main, and so does the
        // bridge with no extras.
        assertEquals(MAIN, pageUrlFor("kr.co.garlatro.mobile://product?id=P1"));
        AppHost.start(new Intent(app(), PushBridgeActivity.class));
        assertEquals(MAIN, started().getStringExtra("kakaoUrl"));
        assertEquals("https://www.shop.example/mobile/product/detail?prdtCode=P123",
                pageUrlFor("kr.co.garlatro.mobile://product?prdtCode=P123"));
    }

    private static RemoteMessage message(String pop) {
        Bundle data = new Bundle();
        data.putString("from", "shop");
        // Text fields are URL-encoded with + for spaces, and the url field is percent-encoded; the
        // notification assertions check the decoded values.
        data.putString("title", "%EC%84%B8%EC%9D%BC");
        data.putString("alert", "%EC%98%A4%EB%8A%98+%EB%A7%88%EA%B0%90");
        data.putString("eid", "E8");
        data.putString("url", "http%3A%2F%2Fwww.shop.example%2Fmobile%2Fevent%2F8");
        data.putString("iurl", "https://www.shop.example/push.png");
        data.putString("purl", "https://www.shop.example/push.png");
        // pop picks the delivery: in these tests 1 posts a notification only, 2 starts the popup,
        // 3 does both and 9 does neither.
        data.putString("pop", pop);
        return new RemoteMessage(data);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newTokenIsStoredAndMessagePostsNotificationThatOpensTheBridge() throws Exception {
        AppHost.server();
        AppPreferences.setPushAlert(app(), "true");
        ABCFirebaseMessagingService service = Robolectric.setupService(ABCFirebaseMessagingService.class);
        service.onNewToken("token-8");
        assertEquals("token-8", AppPreferences.getPushId(app()));

        service.onMessageReceived(message("1"));
        // Pop 1 posts a notification on the resource channel with the decoded title and text and a
        // big picture, and starts no activity.
        Notification notification = notifications().get(0);
        assertEquals("세일", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("오늘 마감", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(app().getString(R.string.default_notification_channel_id), notification.getChannelId());
        // Tapping the notification opens PushBridgeActivity with the decoded url and the event id.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushBridgeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(EVENT, tap.getStringExtra("url"));
        assertEquals("E8", tap.getStringExtra("eid"));
        assertNull(started());
    }

    @Test
    public void pushAlertGatesMessagesAndPopChoosesNotificationPopupOrBoth() throws Exception {
        AppHost.server();
        ABCFirebaseMessagingService service = Robolectric.setupService(ABCFirebaseMessagingService.class);
        AppPreferences.setPushAlert(app(), "false");
        // With alerts off, even pop 3 shows nothing.
        service.onMessageReceived(message("3"));
        assertTrue(notifications().isEmpty());
        assertNull(started());

        AppPreferences.setPushAlert(app(), "true");
        service.onMessageReceived(message("9"));
        assertTrue(notifications().isEmpty());
        service.onMessageReceived(message("3"));
        assertEquals(1, notifications().size());
        assertEquals(PushPopupActivity.class.getName(), started().getComponent().getClassName());

        // Over 200 draws, generateCode(9) must stay within nine digits, from 0 to 999999999.
        for (int i = 0; i < 200; i++) {
            int code = RandomCodeGenerator.generateCode(9);
            assertTrue(code >= 0 && code < 1000000000);
        }
    }

    @Test
    public void popupShowsTheSavedImageAndItsTapOpensThePageWithUrlAndEventId() throws Exception {
        AppHost.server();
        AppPreferences.setPushAlert(app(), "true");
        Robolectric.setupService(ABCFirebaseMessagingService.class).onMessageReceived(message("2"));
        Intent intent = started();
        // The popup intent carries the path of the image saved from the message, and that file is
        // already non-empty.
        assertTrue(new File(intent.getStringExtra("popupImagePath")).length() > 0);

        MembershipPageActivity.m_isAlive = true;
        Activity popup = AppHost.start(intent);
        ImageView image = popup.findViewById(R.id.imageViewLayout);
        // The popup shows the saved image as its background, 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) image.getBackground()).getBitmap().getWidth());
        // Tapping the image opens the page with the push's url and event id and finishes the
        // popup.
        image.performClick();
        Intent toPage = started();
        assertEquals(MembershipPageActivity.class.getName(), toPage.getComponent().getClassName());
        assertEquals(EVENT, toPage.getStringExtra("url"));
        assertEquals("E8", toPage.getStringExtra("eid"));
        assertTrue(popup.isFinishing());
    }
}
