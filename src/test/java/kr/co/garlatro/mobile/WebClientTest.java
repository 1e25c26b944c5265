package kr.co.garlatro.mobile;

import static kr.co.garlatro.mobile.Steps.click;
import static kr.co.garlatro.mobile.Steps.message;
import static kr.co.garlatro.mobile.Steps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import example.host.AppHost;
import kr.co.garlatro.mobile.web.WebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    @Test
    public void telDialsOtherLinksLoadInTheViewAndSslErrorAsks() {
        Activity page = AppHost.launch();
        started();
        WebView view = new WebView(page);
        WebClient client = new WebClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:15880000"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15880000", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.shop.example/mobile/notice"));
        assertEquals("http://www.shop.example/mobile/notice", view.getUrl());

        boolean[] cancelled = new boolean[1];
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertEquals("이 사이트의 보안 인증서는 신뢰할 수 없습니다.", message());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled[0]);
    }
}
