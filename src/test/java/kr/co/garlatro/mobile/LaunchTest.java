/*
 * Checks what a plain launch sets up: the membership page with push alert default "x", its start
 * page loaded after the Steps.INIT prefix, the JsBridge registered as "abcwb", and the splash
 * screen started. It also checks that auto-login and the start-screen setting choose the start
 * page.
 */
package kr.co.garlatro.mobile;

import static kr.co.garlatro.mobile.Steps.INIT;
import static kr.co.garlatro.mobile.Steps.app;
import static kr.co.garlatro.mobile.Steps.started;
import static kr.co.garlatro.mobile.Steps.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import example.host.AppHost;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.web.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHost.Runner.class)
public class LaunchTest {

    @Test
    public void launcherSetsDefaultsOpensStartPageRegistersBridgeAndStartsSplash() {
        Activity page = AppHost.launch();

        assertTrue(page instanceof MembershipPageActivity);
        assertEquals("x", AppPreferences.getPushAlert(page));
        assertEquals(INIT + "https://www.shop.example/mobile/main", web(page).getUrl());
        assertTrue(shadowOf(web(page)).getJavascriptInterface("abcwb") instanceof JsBridge);
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void startPageFollowsAutoLoginAndStartScreenSettings() {
        AppPreferences.setAutoLogin(app(), "true");
        // Auto-login alone swaps main for loginMain.
        assertEquals(INIT + "https://www.shop.example/mobile/loginMain", web(AppHost.launch()).getUrl());

        AppPreferences.setNewStartScreen(app(), "false");
        // Auto-login is still on here, so the start-screen value "false" wins and opens
        // memberindex.
        assertEquals(INIT + "https://www.shop.example/mobile/app/memberindex", web(AppHost.launch()).getUrl());
    }
}
