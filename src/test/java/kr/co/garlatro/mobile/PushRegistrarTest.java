/*
 * Runs the three PushRegistrar server calls against the test shop server. The setup stores
 * defaults, a push token, alerts on and a saved login. The test then checks what the server
 * recorded and what the update listener received.
 */
package kr.co.garlatro.mobile;

import static kr.co.garlatro.mobile.Steps.app;
import static org.junit.Assert.assertEquals;

import example.host.AppHost;
import example.shop.ShopServer;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.util.PushRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHost.Runner.class)
public class PushRegistrarTest {

    @Test
    public void registrationReceiveLogAndUpdateCheckReachTheShopServer() throws Exception {
        ShopServer server = AppHost.server();
        AppPreferences.initDefaults(app());
        AppPreferences.setPushId(app(), "token-17");
        AppPreferences.setPushAlert(app(), "true");
        AppPreferences.saveLogin(app(), "user17", "pw", "true", "1", "1");
        PushRegistrar registrar = new PushRegistrar(app());
        List<String> answers = new ArrayList<>();
        PushRegistrar.UpdateCheckListener listener = new PushRegistrar.UpdateCheckListener() {
            @Override
            public void onUpdateResult(String result) {
                answers.add(result);
            }

            @Override
            public void onUpdateFailed() {
                answers.add("failed");
            }
        };

        registrar.registerPush();
        registrar.sendReceiveLog("E17");
        // Device code "G" gets a version answer, and "Z" ends in onUpdateFailed; the asserts read
        // the answers in call order.
        registrar.checkAppUpdate("G", listener);
        registrar.checkAppUpdate("Z", listener);
        AppHost.settle();

        // The registration is keyed by the push token and carries the saved user, device code "G",
        // recv_yn "Y" with alerts on, and verNo "1.0".
        assertEquals(Map.of("userId", "user17", "pushId", "token-17", "deviceCode", "G", "recv_yn", "Y", "verNo", "1.0"),
                server.registrations().get("token-17"));
        List<Map<String, String>> logs = server.receiveLogs();
        // Only the newest receive log is checked, since the server may hold others.
        assertEquals(Map.of("pushEventId", "E17", "pushId", "token-17", "deviceCode", "G"), logs.get(logs.size() - 1));
        assertEquals("1.0", new JSONObject(answers.get(0)).getString("stdVersion"));
        assertEquals("failed", answers.get(1));
    }
}
