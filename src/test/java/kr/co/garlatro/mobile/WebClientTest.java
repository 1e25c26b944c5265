package kr.co.garlatro.mobile;

import static kr.co.garlatro.mobile.Steps.click;
import static kr.co.garlatro.mobile.Steps.message;
import static kr.co.garlatro.mobile.Steps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import example.host.AppHost;
import kr.co.garlatro.mobile.web.WebClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHost.Runner.class)
public class WebClientTest {

    @Test
    public void telDialsOtherLinksLoadInTheViewAndSslErrorIsRefused() {
        Activity page = AppHost.launch();
        started();
        WebView view = new WebView(page);
        WebClient client = new WebClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:15880000"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15880000", dial.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.shop.example/mobile/notice"));
        WebResourceRequest post = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://www.shop.example/order"));
        assertFalse(client.shouldOverrideUrlLoading(view, post));
        assertNull(view.getUrl());

        int[] cancelled = new int[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0]++;
            }
        };
        client.onReceivedSslError(view, handler, null);
        assertEquals("이 사이트의 보안 인증서는 신뢰할 수 없습니다.", message());
        click(DialogInterface.BUTTON_NEGATIVE);
        client.onReceivedSslError(view, handler, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, cancelled[0]);
    }
}
