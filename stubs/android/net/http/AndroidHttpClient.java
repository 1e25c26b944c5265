/*
 * Stand-in for android.net.http.AndroidHttpClient, which current Android no longer ships: an
 * httpclient 4.5 client that sends the given user agent.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    /** Releases the client's connections. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
