package kr.co.garlatro.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import kr.co.garlatro.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버의 최신 버전이 설치된 버전보다 높으면 업데이트 안내 팝업을 띄운다.
 */
public class UpdateChecker {

	private Context context;

	public UpdateChecker(Context context) {
		
		this.context = context;
	}

	public void checkUpdate() {
		
		new PushRegistrar(context).checkAppUpdate("G", new PushRegistrar.UpdateCheckListener() {
			
			@Override
			public void onUpdateResult(String result) {
				
				try {
					// A malformed answer or a missing "version" key ends here with a printed stack
					// trace and no dialog; onUpdateFailed likewise does nothing.
					final String latestVersion = new JSONObject(result).getString("version");
					
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							if (isNewer(latestVersion)) {
								showUpdateDialog();
							}
						}
					});
				}
				catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

			@Override
			public void onUpdateFailed() { }
		});
	}

	// 버전은 float로 비교한다. (SplashActivity와 같음)
	private boolean isNewer(String latestVersion) {
		
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			
			// Example: installed "1.9" against server "2.0" shows the dialog, but server "1.10"
			// parses as 1.1 and is not newer than installed "1.9".
			return Float.valueOf(version) < Float.valueOf(latestVersion);
		}
		catch (NameNotFoundException e) {
			
			e.printStackTrace();
			return false;
		}
	}

	private void showUpdateDialog() {
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.text_app_update_title).setMessage(R.string.text_app_update_msg)
		.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
				context.startActivity(marketLaunch);
			}
		}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		}).create().show();
	}
}
