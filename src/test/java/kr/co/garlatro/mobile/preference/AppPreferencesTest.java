package kr.co.garlatro.mobile.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import example.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppHost.Runner.class)
public class AppPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsFillOnlyWhatIsUnset() {
        AppPreferences.setPushAlert(context, "true");
        AppPreferences.setNewStartScreen(context, "false");
        AppPreferences.initDefaults(context);

        assertArrayEquals(new String[] {"false", "true", "false", null, null, "x"}, AppPreferences.getSettings(context));
        assertEquals("", AppPreferences.getPushId(context));
    }

    @Test
    public void autoLoginLocationAgreementAndCardNumberReadUnsetAndOtherValues() {
        assertFalse(AppPreferences.isAutoLogin(context));
        assertFalse(AppPreferences.isLocationAgreed(context));
        assertEquals("", AppPreferences.getUserCardNum(context));

        AppPreferences.setAutoLogin(context, "TRUE");
        assertFalse(AppPreferences.isAutoLogin(context));
        AppPreferences.setAutoLogin(context, "true");
        assertTrue(AppPreferences.isAutoLogin(context));
        AppPreferences.setLocationAgree(context, false);
        assertFalse(AppPreferences.isLocationAgreed(context));
        AppPreferences.setLocationAgree(context, true);
        assertTrue(AppPreferences.isLocationAgreed(context));
    }

    @Test
    public void loginIsKeptInItsOwnFileAndClearedAlone() {
        AppPreferences.saveLogin(context, "user", "pw", "true", "123", "1");
        AppPreferences.setPushId(context, "token");

        assertArrayEquals(new String[] {"user", "pw", "true"}, AppPreferences.getLoginInfo(context));
        AppPreferences.clearLogin(context);
        assertNull(AppPreferences.getLoginInfo(context)[0]);
        assertEquals("", AppPreferences.getUserCardNum(context));
        assertEquals("token", AppPreferences.getPushId(context));
    }
}
