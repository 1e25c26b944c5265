/*
 * Handles Firebase Cloud Messaging callbacks by storing each new registration token in preferences
 * and turning incoming data messages into a system notification, a popup activity, or both.
 * Messages are ignored unless the stored push-alert setting is "true". The data map's fields are
 * URL-decoded, then the "pop" value picks the path: "1" and "3" post a notification whose tap
 * opens PushBridgeActivity with url and eid, while "2" and "3" save a downloaded image to the
 * cache and start PushPopupActivity with its path. Both paths fetch images through downloadBitmap,
 * which returns null on any failure.
 */
package kr.co.garlatro.mobile.fcm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kr.co.garlatro.mobile.PushBridgeActivity;
import kr.co.garlatro.mobile.PushPopupActivity;
import kr.co.garlatro.mobile.R;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.util.RandomCodeGenerator;
import kr.co.garlatro.mobile.util.ScreenUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ABCFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

		Log.d(this.getClass().getSimpleName(), "Token: " + newToken);

        // Each refreshed token overwrites the previously stored push id.
        AppPreferences.setPushId(this, newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(this.getClass().getSimpleName(), "From: " + remoteMessage.getFrom());

        // A message arriving while the setting is anything other than the exact string "true" is
        // dropped, not queued.
        if (AppPreferences.getPushAlert(this).equals("true")) {
            showPushNotification(remoteMessage);
        }
    }

    private void showPushNotification(RemoteMessage remoteMessage) {

		if (remoteMessage == null) {
        	return;
        }

        // Takes a wake lock with a 10000 ms timeout before any image download, so the device stays
        // awake while this method works.
        ScreenUtils.acquireWakeLock( this, 10000L );

        try {
			// A missing key yields null, which the TextUtils.isEmpty checks below skip before
			// decoding.
			String title = remoteMessage.getData().get( "title" );
			String alert = remoteMessage.getData().get( "alert" );
			String eid = remoteMessage.getData().get( "eid" );
			String iurl = remoteMessage.getData().get( "iurl" );
			String purl = remoteMessage.getData().get( "purl" );
			String url = remoteMessage.getData().get( "url" );
			String pop = remoteMessage.getData().get( "pop" );

			if (!TextUtils.isEmpty(title)) {
				// URLDecoder turns "%20" and "+" into spaces, so "Big%20Sale" becomes "Big Sale";
				// a malformed escape throws IllegalArgumentException, which the catch below does
				// not handle.
				title = URLDecoder.decode(title, "utf-8");
			}
			if (!TextUtils.isEmpty(alert)) {
				alert = URLDecoder.decode(alert, "utf-8");
			}
			if (!TextUtils.isEmpty(eid)) {
				eid = URLDecoder.decode(eid, "utf-8");
			}
			if (!TextUtils.isEmpty(iurl)) {
				iurl = URLDecoder.decode(iurl, "utf-8");
			}
			if (!TextUtils.isEmpty(purl)) {
				purl = URLDecoder.decode(purl, "utf-8");
			}
			if (!TextUtils.isEmpty(url)) {
				url = URLDecoder.decode(url, "utf-8");
			}

			// pop "1" or "3": show a system notification
			if (!TextUtils.isEmpty(pop) && (pop.equals("1") || pop.equals("3"))) {
				// The random value serves as both notification id and PendingIntent request code,
				// so each message gets its own notification and its own PendingIntent instead of
				// replacing the previous one.
				int notificationId = RandomCodeGenerator.generateCode(9);

				Intent intent = new Intent(this, PushBridgeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("url", url);
				intent.putExtra("eid", eid);

				NotificationCompat.Builder mBuilder = null;
				// Android O and later require a channel id; the channel must exist before the
				// notification is posted on it.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
					createNotificationChannel();
					mBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
							.setSmallIcon(R.drawable.icon)
							.setWhen(System.currentTimeMillis()).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
							.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
							.setContentText(alert);
				}  else {
					// Before O, notifications are built without a channel.
					mBuilder = new NotificationCompat.Builder(this)
				        .setSmallIcon(R.drawable.icon)
						.setWhen(System.currentTimeMillis()).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
						.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
				        .setContentText(alert);
				}

				// Tapping the notification removes it from the shade.
				mBuilder.setAutoCancel(true);

				if (title != null && !title.isEmpty()) {
					mBuilder.setContentTitle(title);
				}

				if(iurl != null && !iurl.isEmpty()) {
					// The download blocks until the image arrives or fails.
					Bitmap bitmap = downloadBitmap(iurl);

					if (bitmap != null) {
				        // When the download fails, the notification is still posted with text
				        // only.
				        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(alert);
						mBuilder.setStyle(style);
					}
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, mBuilder.build());
				}
				else{
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, mBuilder.build());
				}
			}

			// pop "2" or "3": save the popup image to the cache and open the popup activity
			if (!TextUtils.isEmpty(pop) && (pop.equals("2") || pop.equals("3"))) {
				// For pop "3" the popup image comes from purl and is downloaded separately from
				// the notification's iurl.
				if (!TextUtils.isEmpty(purl)) {
					Bitmap bitmap = downloadBitmap(purl);

					if (bitmap != null) {
						try {
							File tempImg = File.createTempFile("tempPopupImg", "png", getApplicationContext().getCacheDir());

							String tempImgFileName = tempImg.getAbsolutePath();

							FileOutputStream fos = new FileOutputStream(tempImgFileName);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

							fos.flush();
							fos.close();
							
							tempImg.deleteOnExit();
							
							Intent i = new Intent(this, PushPopupActivity.class);

							// NEW_TASK is needed because the activity is started from a Service
							// rather than an Activity context.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

							i.putExtra("url", url);
							// The popup receives a file path rather than the bitmap itself.
							i.putExtra("popupImagePath", tempImg.getAbsolutePath());
							i.putExtra("eid", eid);

							startActivity(i);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Registers the channel whose id the O-and-later builder uses, named after the app with
	 * default importance; creating a channel that already exists does not duplicate it, so calling
	 * this for every message is harmless.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			CharSequence name = getString(R.string.app_name_garlatro);
			String channelId = getString(R.string.default_notification_channel_id);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel(channelId, name, importance);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

    /**
     * Returns a decoded bitmap only for an HTTP 200 response with a body; a non-200 status, a
     * missing entity, undecodable data (decodeStream returns null) or any exception all give null,
     * and the client is closed in every case.
     */
    private Bitmap downloadBitmap(String url) {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		final HttpGet getRequest = new HttpGet(url);

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Runs after the stream is closed, releasing the response body before the
					// client closes.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Aborting the request ends the connection after a failure partway through.
			getRequest.abort();
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}
}
