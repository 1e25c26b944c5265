/*
 * Exercises location requests from the page bridge and from LocationHelper against the shadow
 * location manager. Each test starts with GPS and network providers off and grants permission only
 * through grant(). Successful fixes reach the page as quoted strings in appReceiveLocation, while
 * each failure path tested answers with the unquoted ZERO call. Agreement, enabled providers,
 * permission, timeout and connectivity decide which happens.
 */
package kr.co.garlatro.mobile;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static kr.co.garlatro.mobile.Steps.app;
import static kr.co.garlatro.mobile.Steps.bridge;
import static kr.co.garlatro.mobile.Steps.click;
import static kr.co.garlatro.mobile.Steps.dialog;
import static kr.co.garlatro.mobile.Steps.offline;
import static kr.co.garlatro.mobile.Steps.started;
import static kr.co.garlatro.mobile.Steps.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import kr.co.garlatro.mobile.constant.Constants.LocationError;
import kr.co.garlatro.mobile.location.LocationHelper;
import kr.co.garlatro.mobile.preference.AppPreferences;

import example.host.AppHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppHost.Runner.class)
public class LocationTest {

    private static final String ZERO = "javascript:appReceiveLocation(0,0)";

    private ShadowLocationManager locations;

    @Before
    public void providers() {
        locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(GPS_PROVIDER, false);
        locations.setProviderEnabled(NETWORK_PROVIDER, false);
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void agreedPageGetsTheLocation() {
        MembershipPageActivity page = (MembershipPageActivity) AppHost.launch();
        grant();
        locations.setProviderEnabled(GPS_PROVIDER, true);
        bridge(page).locationRequest();
        // Without stored agreement, the request only asks the page to show its consent popup.
        assertEquals("javascript:locationInfoUseAgreePopup()", web(page).getUrl());

        // Agreeing both stores the choice and continues the pending request, so the simulated GPS
        // fix arrives without a second locationRequest.
        bridge(page).locationAgree(true);
        assertTrue(AppPreferences.isLocationAgreed(app()));
        locations.simulateLocation(at(GPS_PROVIDER, 37.5, 127.25));
        AppHost.settle();
        assertEquals("javascript:appReceiveLocation('37.5','127.25')", web(page).getUrl());
    }

    @Test
    public void noProviderOffersSettingsAndComingBackAnswersZero() {
        AppPreferences.setLocationAgree(app(), true);
        // Built with a controller so the test can take the page through leaving for settings and
        // coming back.
        ActivityController<MembershipPageActivity> controller = Robolectric.buildActivity(MembershipPageActivity.class).setup();
        MembershipPageActivity page = controller.get();
        started();
        bridge(page).locationRequest();
        // With agreement but no provider enabled, the page shows the location-settings dialog.
        assertEquals(page.getString(R.string.text_location_setting_title), String.valueOf(shadowOf(dialog()).getTitle()));
        click(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        // The static flag marks that the user was sent to settings.
        assertTrue(MembershipPageActivity.m_bLocationSet);

        // Returning to the page with still no provider answers ZERO, clears the flag and closes
        // the dialog.
        controller.pause().stop().restart().start().resume();
        assertEquals(ZERO, web(page).getUrl());
        assertFalse(MembershipPageActivity.m_bLocationSet);
        assertFalse(dialog().isShowing());

        bridge(page).locationRequest();
        // Declining the settings dialog answers ZERO at once and starts nothing.
        click(BUTTON_NEGATIVE);
        assertEquals(ZERO, web(page).getUrl());
        assertNull(started());
    }

    @Test
    public void timeoutAndDisconnectedNetworkAnswerZeroWithAToast() {
        MembershipPageActivity page = (MembershipPageActivity) AppHost.launch();
        AppPreferences.setLocationAgree(app(), true);
        grant();
        locations.setProviderEnabled(GPS_PROVIDER, true);
        bridge(page).locationRequest();
        // The request waits up to 5000 ms: at 4900 ms the page is unchanged, and at 5000 ms it
        // gets ZERO and a failure toast.
        AppHost.advance(Duration.ofMillis(4900));
        assertEquals(Steps.SERVICE_PAGE, web(page).getUrl());
        AppHost.advance(Duration.ofMillis(100));
        assertEquals(ZERO, web(page).getUrl());
        assertEquals(page.getString(R.string.message_failed_to_get_location_information), ShadowToast.getTextOfLatestToast());

        locations.setProviderEnabled(GPS_PROVIDER, false);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        // With only the network provider and no connection, the failure comes at once, without
        // waiting for the timeout.
        offline();
        // Clearing toasts shows that the second toast is new.
        ShadowToast.reset();
        bridge(page).locationRequest();
        assertEquals(ZERO, web(page).getUrl());
        assertEquals(page.getString(R.string.message_failed_to_get_location_information), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Collects the callback's results in order. The list is returned before any fix arrives and is
     * filled later, or filled at once when the request fails right away.
     */
    private List<Object> request() {
        List<Object> results = new ArrayList<>();
        new LocationHelper(app()).requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(double latitude, double longitude) {
                results.add(latitude + "," + longitude);
            }

            @Override
            public void onError(LocationError errorCode) {
                results.add(errorCode);
            }
        });
        return results;
    }

    /** Requests a location, then both providers report one: only the chosen provider's arrives. */
    private List<Object> requestAndLocate(double gps, double network) {
        List<Object> results = request();
        // The GPS and network fixes carry different values, so the single result tells the
        // providers apart.
        locations.simulateLocation(at(GPS_PROVIDER, gps, gps));
        locations.simulateLocation(at(NETWORK_PROVIDER, network, network));
        AppHost.settle();
        return results;
    }

    @Test
    public void providerIsChosenByWhatIsEnabledAllowedAndLastKnown() {
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        // Enabled providers without permission fail synchronously with PROVIDER_DISABLE.
        assertEquals(List.of(LocationError.PROVIDER_DISABLE), request());

        grant();
        locations.setLastKnownLocation(GPS_PROVIDER, at(GPS_PROVIDER, 1, 1));
        // With permission and a last-known fix for GPS only, GPS is used: fixes 2 and 3 give
        // "2.0,2.0".
        assertEquals(List.of("2.0,2.0"), requestAndLocate(2, 3));

        locations.setLastKnownLocation(NETWORK_PROVIDER, at(NETWORK_PROVIDER, 4, 4));
        // Once the network provider also has a last-known fix, it is chosen: fixes 5 and 6 give
        // "6.0,6.0".
        assertEquals(List.of("6.0,6.0"), requestAndLocate(5, 6));
    }
}
