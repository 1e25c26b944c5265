/*
 * Handles WebView navigation events: the page lifecycle and error callbacks only delegate to the
 * base class, certificate errors show a dialog whose buttons both cancel the load, and `tel:`
 * links are handed to the phone dialer instead of being loaded. Two URL-override variants cover
 * the request-based callback and the older string-based one with the same logic.
 */
package kr.co.garlatro.mobile.web;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView 에서 사용하는 WebViewClient.<br/>
 */

public class WebClient extends WebViewClient {


    @Override
    public void onPageStarted(WebView view,String url, Bitmap favicon){
        super.onPageStarted(view, url, favicon);


    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);


    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        super.onReceivedError(view, errorCode, description, failingUrl);
    }



    /**
     * The dialog only reports the certificate problem; the handler is never told to proceed, so
     * the page does not load past the error.
     */
    @Override
    public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.");
        final SslErrorHandler sslErrorHandler = handler;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both the OK and the cancel button cancel the load, so either choice ends the
                // same way.
                sslErrorHandler.cancel();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sslErrorHandler.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request-based variant used on API 24 and newer; the string variant below serves older
     * releases.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

        // 전화걸 때
        String url = request.getUrl().toString();

        if(url.startsWith("tel:") == true) {
            Intent intent = new Intent(Intent.ACTION_DIAL , Uri.parse(url));
            webView.getContext().startActivity(intent);
        } else {
            // Returning false lets the WebView load every non-`tel:` URL itself.
            return false;
        }

        return true;

    }

    /**
     * Same rule as the request-based variant: `tel:` opens the dialer with the number filled in
     * and returns true, and everything else returns false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView,String url){

        if(url.startsWith("tel:") == true) {
            Intent intent = new Intent(Intent.ACTION_DIAL , Uri.parse(url));
            webView.getContext().startActivity(intent);
        } else {
            return false;
        }

        return true;
    }
}
