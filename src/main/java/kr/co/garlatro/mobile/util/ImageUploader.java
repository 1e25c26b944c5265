/*
 * Lets a web page attach an image: it asks the user for camera or gallery, resolves the returned
 * URI to a file, posts that file as a multipart request, and calls back into the page's JavaScript
 * with the result. One shared instance holds the context, WebView, chosen upload slot and resolved
 * file. showImageSourceDialog sets the slot, uploadImage or scanAndUpload set the file and start
 * UploadTask, and the task clears both when it ends. The context must be a MembershipPageActivity,
 * because picking and capturing start activities for results through it.
 */
package kr.co.garlatro.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import kr.co.garlatro.mobile.MembershipPageActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이미지 업로드 처리
 */
public class ImageUploader {

	private static ImageUploader instance;
	
	private Context context;
	private WebView webView;
	
	private int uploadTarget = 0;
	private File imageFile;
	
	private ImageUploader(Context context) {
		
		this.context = context;
	}

	/**
	 * Creates the instance once, then rebinds it to the given context and WebView on every call,
	 * so the most recent caller receives later JavaScript results.
	 */
	public static final ImageUploader getInstance(Context context, WebView webView) {
		
		if (instance == null) {
			instance = new ImageUploader(context);
		}

		instance.context = context;
		instance.webView = webView;
		
		return instance;
	}
	
	/**
	 * A path containing a colon is treated as a document id such as "image:42", whose part after
	 * the colon, "42", is looked up by _ID among external images. Other content URIs are queried
	 * for their DATA column, and anything else uses the URI path directly. When a query returns no
	 * rows the path stays empty, giving a File with an empty path.
	 */
	private File resolveFile(Uri uri) {

		String imagePath = "";

		if (uri.getPath().contains(":")) {
			String wholeID = DocumentsContract.getDocumentId(uri);

			String id = wholeID.split(":")[1];

			String[] column = { MediaStore.Images.Media.DATA };     
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				imagePath = cursor.getString(columnIndex);
			}

			cursor.close();
		}
		else {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			if (uri.getScheme().equalsIgnoreCase("content")) {

				Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);

				if (cursor.moveToFirst()) {

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					imagePath = cursor.getString(columnIndex); 
				}

				cursor.close();
			} 
			else {
				imagePath = uri.getPath();
			}
		}
		
		return new File(imagePath);
	}

	public String getMimeType(Uri uri) {

		return context.getContentResolver().getType(uri);
	}
	
	// 갤러리를 호출한다.
	public void openGallery() {
		
		// Request code 3001 marks a gallery pick and 4001 below marks a camera capture, so the
		// activity can tell the two results apart.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		
		((MembershipPageActivity)context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), 3001);
	}
	
	// 이미지 선택 다이얼로그
	public void showImageSourceDialog(int target) {

		// Kept so the later upload task can choose the form field name; it is reset to 0 once that
		// upload finishes.
		uploadTarget = target;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("선택하세요.");
		alert.setItems(new CharSequence[]{"카메라", "이미지"}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					openCamera();
				}
				else if (which == 1) {
					openGallery();
				}
			}
		});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	// 카메라를 호출한다.
	public void openCamera() {
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		((MembershipPageActivity)context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), 4001);		
	}
	
	// 미디어 저장소에 스캔하지 않고 바로 업로드한다.
	public final void uploadImage(Uri uri) {
		
		if(null == uri)	
			return;
		
		imageFile = resolveFile(uri);
		
		new UploadTask().execute(null, null, null);
	}
	
	// 미디어 저장소에 먼저 스캔한 다음, 업로드한다.
	public final void scanAndUpload(Uri uri) {
		
		if (null == uri)	return;

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)); //gallery 저장 

		imageFile = resolveFile(uri);
		
		new UploadTask().execute(null, null, null);
	}

	// 자바스크립트 문자열 리터럴에 넣을 값을 이스케이프한다.
	public static String escapeJs(String value) {
		
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example a'b becomes a\'b. The value must not be null.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private class UploadTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() { }

		@Override
		protected Void doInBackground(Void... params) {
			
			String paramId;
			
			// Maps slot 1, 2 or 3 to uploadImage1, uploadImage2 or uploadImage3, and slot 0 or any
			// other value to uploadImage; the same name is both the file part's name and the
			// paramId text field.
			if (uploadTarget == 1) {
				paramId = "uploadImage1";
			}
			else if (uploadTarget == 2) {
				paramId = "uploadImage2";
			}
			else if (uploadTarget == 3) {
				paramId = "uploadImage3";				
			}
			else {
				paramId = "uploadImage";				
			}
			
			MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();

			multiPartEntityBuilder.setCharset(Charset.forName("UTF-8"));
			multiPartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			FileBody fileBody = new FileBody(imageFile);
			
			multiPartEntityBuilder.addPart(paramId, fileBody);
			multiPartEntityBuilder.addTextBody("paramId", paramId);

			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android_SHOP_APP");
			HttpPost httpPost = new HttpPost("https://www.shop.example/mobile/uploadImage");
			
			try {
				httpPost.setEntity(multiPartEntityBuilder.build());
				
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null) {
					
					String json = EntityUtils.toString(entity);

					JSONObject jsonObj = new JSONObject(json);
					
					// A save value of "true" means the server stored the file, and its uploadPath,
					// paramId and fileName are passed to imageLoadFunApp in the page.
					if (jsonObj.getString("save").equals("true") == true) {
						
						final String uploadPath = jsonObj.getString("uploadPath");
						final String resultParamId = jsonObj.getString("paramId");
						final String fileName = jsonObj.getString("fileName");
						
						// WebView calls must run on the UI thread, so the JavaScript call is
						// posted there from this background thread.
						if (webView != null) {
							
							((Activity)context).runOnUiThread(new Runnable() { 

								@Override
								public void run() {
									
									webView.loadUrl("javascript:imageLoadFunApp('" + escapeJs(uploadPath) + "','" + escapeJs(resultParamId) + "','" + escapeJs(fileName) + "')");
								}
							});
						}
					}
					else {
						
						// Strips the JSON array bracket and quotes around the message text, so
						// ["Too large"] becomes Too large.
						final String errorMessage = jsonObj.getString("errorMessages").replaceAll("\\[\"", "").replaceAll("\"\\]", "");
						
						if (webView != null) {
							
							((Activity)context).runOnUiThread(new Runnable() { 

								@Override
								public void run() {
									
									webView.loadUrl("javascript:imageUploadErrorPopup('" + escapeJs(errorMessage) + "')");
								}
							});
						}
					}
				}
			}
			catch (JSONException | IOException | ParseException e) {

				// A network, parse or JSON failure shows a fixed error message in the page instead
				// of the server's message.
				e.printStackTrace();

				if (webView != null) {

					((Activity)context).runOnUiThread(new Runnable() { 

						@Override
						public void run() {

							webView.loadUrl("javascript:imageUploadErrorPopup('이미지를 업로드하지 못했습니다.')");
						}
					});
				}
			}

			httpClient.close();
			
			// Clears the shared slot and file so the next upload starts from slot 0 unless the
			// dialog sets it again.
			uploadTarget = 0;
			imageFile = null;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) { 
			
			onUploadDone(result);
		}
		
		protected void onUploadDone(Void result) { }
	}
}
