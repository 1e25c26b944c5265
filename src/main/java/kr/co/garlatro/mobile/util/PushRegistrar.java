/*
 * Sends push registration, push receipt logs and app update checks to the server as HTTP GET
 * requests, each run on its own AsyncTask. The constructor reads the push id, user id,
 * notification preference and app version from preferences, and the request methods build URLs
 * from those fields. Responses are ignored except for the update check, whose result goes to a
 * listener kept in a static field.
 */
package kr.co.garlatro.mobile.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.preference.PrefHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 푸시 등록, 수신로그 전송, 업데이트 확인 요청
 */
public class PushRegistrar {

	String userId;
	String pushId;
	String deviceCode;
	float versionNo;
	String receiveYn;
	
	/**
	 * Static, so it is shared by all instances; the listener from the most recent checkAppUpdate
	 * call receives the result of any pending check.
	 */
	static UpdateCheckListener updateListener;

	public static interface UpdateCheckListener {
		
		void onUpdateResult(String updateYn);
		void onUpdateFailed();
	}

	public PushRegistrar(Context context) {

		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		deviceCode = "G";
		pushId = prefHelper.getString("pushId") == null ? "" : prefHelper.getString("pushId");
		
		userId = AppPreferences.getLoginInfo(context)[0] == null ? "" : AppPreferences.getLoginInfo(context)[0];
		// Sends Y only when the stored pushAlert is exactly "true"; getPushAlert must not return
		// null here, which initDefaults ensures once it has run.
		receiveYn = AppPreferences.getPushAlert(context).equals("true") ? "Y" : "N";
		
		try {
			// Parses versionName as a float, so "1.5" gives 1.5, while a name like "1.2.3" throws,
			// is caught, and leaves versionNo at 0.0.
			versionNo = Float.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} 
		catch (Exception e) {
			
			e.printStackTrace();
		}
	}

    // 푸시 등록
	public void registerPush() { 
		
		try {
			// Only userId and pushId are URL-encoded; deviceCode, receiveYn and versionNo are
			// appended as they are.
			URL url = new URL("https://www.shop.example/mobile/app/insertPushIdAndroid?userId=" + URLEncoder.encode(userId, "UTF-8") + "&pushId=" + URLEncoder.encode(pushId, "UTF-8") + "&deviceCode=" + deviceCode + "&recv_yn=" + receiveYn + "&verNo=" + versionNo);
			
			new PushRegisterTask().execute(url);
		} 
		catch (MalformedURLException | UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
	}

	// 수신로그 전송
	public void sendReceiveLog(String pushEventId) { 
		
		try {
			// String.valueOf turns a null pushEventId into the text "null" rather than failing.
			URL url = new URL("https://www.shop.example/mobile/app/receiveLog?pushEventId=" + URLEncoder.encode(String.valueOf(pushEventId), "UTF-8") + "&pushId=" + URLEncoder.encode(pushId, "UTF-8") + "&deviceCode=" + deviceCode);
			
			new ReceiveLogTask().execute(url);
		} 
		catch (MalformedURLException | UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
	}

	// 업데이트 확인
	public void checkAppUpdate(String deviceCode, UpdateCheckListener listener) {

		PushRegistrar.updateListener = listener;
		try {
			// The deviceCode argument, not the field, goes into the URL, and it is not
			// URL-encoded.
			URL url = new URL("https://www.shop.example/mobile/app/getAppUpdateCheck?deviceCode=" + deviceCode);
			
			new UpdateCheckTask().execute(url);
		} 
		catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
	}

	// 푸시 등록
	private class PushRegisterTask extends AsyncTask<URL, Void, Void> {

		@Override
		protected Void doInBackground(URL... params) {
			
			fetch(params[0]);
			
			return null;
		}

		public void fetch(URL url) {
			
			try {
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url + "");
				httpclient.execute(get);
				
				httpclient.getConnectionManager().shutdown();
			} 
			catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

	// 업데이트 확인
	private class UpdateCheckTask extends AsyncTask<URL, Void, Void> {

		@Override
		protected Void doInBackground(URL... params) {
			
			fetch(params[0]);
			return null;
		}

		public void fetch(URL url) {
			
			try {
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url+"");
				HttpResponse response = httpclient.execute(get);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					
					String json = EntityUtils.toString(entity);
					
					JSONObject jsonObj = new JSONObject(json);
					
					String updateYn = jsonObj.getString("appupdateCheck");
					
					// The listener is called on the background thread, so it must switch to the UI
					// thread itself before touching views; when the response has no body, neither
					// listener method is called.
					updateListener.onUpdateResult(updateYn);
				}

				httpclient.getConnectionManager().shutdown();
			} 
			catch (Exception e) {
				
				e.printStackTrace();
				updateListener.onUpdateFailed(); // 오류 처리
			}
		}
	}

	// 수신로그 전송
	private class ReceiveLogTask extends AsyncTask<URL, Void, Void> {

		@Override
		protected Void doInBackground(URL... params) {
			fetch(params[0]);
			return null;
		}

		public void fetch(URL url) {
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url + "");
				httpclient.execute(get);
				httpclient.getConnectionManager().shutdown();
			} 
			catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
}
