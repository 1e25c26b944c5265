/*
 * Runs the app's launch screen and the startup steps that follow it. onCreate shows the first
 * frame of the logo animation. If the network is up, it asks the server for version data through
 * PushRegistrar; the answer is handled on VersionHandler by checkAppVersion. That step either
 * shows an update dialog or moves on to the permission request, then to the optional push-consent
 * dialog, and then to goNextScreen. When the network is down, a membership card with a barcode is
 * shown after one second, and its reconnect controls start the version request again. The public
 * static flags mainFlowDone and finishRequested are reset in onCreate and read or set in
 * goNextScreen.
 */
package kr.co.garlatro.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.garlatro.mobile.barcode.BarcodeEncoder;
import kr.co.garlatro.mobile.constant.VerticalTextView;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.preference.PrefHelper;
import kr.co.garlatro.mobile.util.DeviceHelper;
import kr.co.garlatro.mobile.util.NetworkUtils;
import kr.co.garlatro.mobile.util.NotificationUtils;
import kr.co.garlatro.mobile.util.PushRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements View.OnClickListener{
	/**
	 * Static, so one value is shared by every instance. goNextScreen sets mainFlowDone on the
	 * normal online path. If finishRequested is already true at that moment, the activity finishes
	 * at once.
	 */
	public static boolean mainFlowDone = false;
	public static boolean finishRequested = false;

	private static final String TAG = "SplashActivity";
	/**
	 * Set in onCreate from DeviceHelper. Non-tablets are locked to portrait, and on tablets the
	 * card's barcode background is centred horizontally.
	 */
	private boolean IS_TABLET;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	VersionHandler versionHandler;
	private Context context;

	/**
	 * Set by VersionHandler from checkAppVersion, which returns true on every path that returns
	 * normally. Once it is true, requestVersionInfo skips the server call and goes straight to the
	 * permission step.
	 */
	boolean versionCheckResult = false;
	/**
	 * These five fields are filled in order from the server JSON in requestVersionInfo and stay
	 * null until then.
	 */
	private String mLatestVersion;
	private String mDeviceCode;
	private String mVersionCheck;
	private String mCheckFlow;
	private String mStdVersion;

	private FrameLayout splash_layout,barcodeViewLayout,topImageLayout,bottomImageLayout;
	private LinearLayout barcodeViewBgLayout,middleImageLayout;

	private Button reConnectBtn,closeBarcodeBtn;
	private TextView reConnectText;
	private RelativeLayout reConnectionLayout;

	private ImageView barcodeIv,logoImageView;
	private VerticalTextView membershipNumView;
	private AnimationDrawable anim;
	Handler handler;
	Runnable runnable;

	/**
	 * Stays false until the 200 ms runnable posted by onResume or onConfigurationChanged has built
	 * the animation. After that, onResume restarts the animation directly.
	 */
	private boolean animationReady = false;

	/**
	 * Both outcomes lead to onPermissionsGranted, so denying permissions does not stop startup.
	 */
	PermissionListener permissionlistener =
			new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			onPermissionsGranted();
		}
		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			onPermissionsGranted();
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	private void showPushChangedDialog(String pushType){
		try {
			String text = "슈즈몰에서 보내는 광고성 알림메시지(PUSH) 수신이 '"
					+ pushType + " 으로 변경되었습니다.\n" + new SimpleDateFormat(
							"yyyy년MM월dd일").format(new Date()) + " 슈즈몰";

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);

			alertDialogBuilder.setPositiveButton(R.string.button_confirm,
					new DialogInterface.OnClickListener()
					{   
						public void onClick(DialogInterface dialog, int whichButton) {
							goNextScreen();
							dialog.dismiss(); 
						}
					});
			alertDialogBuilder.setMessage(text);
			alertDialogBuilder.show();

		} catch (Exception e) {
			goNextScreen();
		}
	}

	/**
	 * Online, this registers push when notifications are allowed, then either finishes after 2000
	 * ms (launch intent with a non-empty "newrun" extra) or marks mainFlowDone. Offline, it shows
	 * the membership card after 1000 ms, as onCreate does.
	 */
	private void goNextScreen() {
		if (isNetworkAvailable()){
			if(NotificationUtils.isNotificationAllowed(this.context)){
				// 푸시시작
				new PushRegistrar(this.getApplicationContext()).registerPush();
			}

			String newRun = getIntent().getStringExtra("newrun");
			boolean isNewRun = newRun != null && !newRun.isEmpty();

			if(isNewRun){
				runnable = new Runnable() {
					@Override
					public void run() {
						finish();
					}
				};
				// The runnable is kept in a field so onDestroy can remove it if the activity goes
				// away before the delay ends.
				handler.postDelayed(runnable, 2000);
			}else{
				mainFlowDone = true;
				if(finishRequested){
					finish();
				}
			}
		}else {
			handler = new Handler();
			runnable = new Runnable() {
				@Override
				public void run() {
					initMembershipCard();
				}
			};
			handler.postDelayed(runnable, 1000);
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so one button must be chosen. Each button stores pushAlert
	 * and MKT_AGREE as the strings "true" or "false" and then shows the change notice, whose
	 * confirm button continues to goNextScreen.
	 */
	private void showAlertDialog()
	{
		new AlertDialog.Builder(SplashActivity.this).setCancelable(false)
		.setTitle(R.string.text_push_title).setMessage(R.string.text_push_agree_msg)
		.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				final PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
				prefHelper.putString("pushAlert","true");
				prefHelper.putString("MKT_AGREE","true");
				showPushChangedDialog(SplashActivity.this.getResources().getString(R.string.push_status_yes));

			}
		}).setNegativeButton(R.string.button_no_agree, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				final PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
				prefHelper.putString("pushAlert","false");
				prefHelper.putString("MKT_AGREE","false");
				showPushChangedDialog(SplashActivity.this.getResources().getString(R.string.push_status_no));
			}
		}).create().show();

	}

	@SuppressLint("WrongViewCast")
	private void initMembershipCard() {

		splash_layout = (FrameLayout)findViewById(R.id.splashLayout);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without attaching it and then added by hand. The findViewById calls
		// below run after addView, so they find the inflated views.
		View vg = inflater.inflate(R.layout.garlatro_membership_card, null,false);
		splash_layout.addView(vg);

		barcodeViewBgLayout = (LinearLayout)findViewById(R.id.barcodeViewBgLayout);
		barcodeViewLayout = (FrameLayout)findViewById(R.id.barcodeViewLayout);
		reConnectionLayout = (RelativeLayout)findViewById(R.id.reConnectionLayout);

		//재연결 문구
		reConnectText = (TextView)findViewById(R.id.reConnectText);
		reConnectText.setOnClickListener(this);

		//재연결 버튼
		reConnectBtn = (Button)findViewById(R.id.reConnectBtn);
		reConnectBtn.setOnClickListener(this);

		String cardNum = AppPreferences.getUserCardNum(this);
		boolean AutoLoginChk = AppPreferences.isAutoLogin(this);
		
		if(!AutoLoginChk || cardNum.isEmpty()){

			//자동 로그인이 아니거나 카드번호가 없는 경우.
			reConnectText.setText(R.string.text_network_error_popup2);

			//바코드용 레이아웃 감추기 
			barcodeViewLayout.setVisibility(View.GONE);

			//문구 가운데 정렬
			reConnectionLayout.setGravity(Gravity.CENTER);

		}else{
			barcodeIv = (ImageView) findViewById(R.id.barcodeIv);
			membershipNumView = (VerticalTextView) findViewById(R.id.membershipNumTv);
			
			topImageLayout = (FrameLayout)findViewById(R.id.topImageLayout);
			middleImageLayout = (LinearLayout)findViewById(R.id.middleImageLayout);
			bottomImageLayout = (FrameLayout)findViewById(R.id.bottomImageLayout);
			closeBarcodeBtn = (Button)findViewById(R.id.closeBarcodeViewBtn);
			
			
			// This must come after the four layout lookups above, because loadUserGrade sets
			// backgrounds on them.
			loadUserGrade(); // 회원등급별로 레이아웃 다르게 처리
			
			membershipNumView.setTextColor(Color.RED);
			membershipNumView.setGravity(Gravity.CENTER);
			membershipNumView.setTextSize(20);

			membershipNumView.setText(cardNum);
			barcodeIv.setScaleType(ScaleType.FIT_XY);

			// The encoded bitmap goes through DeviceHelper.scaleBitmap before it is shown.
			Bitmap barcodeBitmap = BarcodeEncoder.encodeBitmap(cardNum, 0, 0, BarcodeFormat.CODE_128);
			barcodeBitmap = DeviceHelper.scaleBitmap(barcodeBitmap);

			barcodeIv.setImageBitmap(barcodeBitmap);

			//문구 텍스트 변경.
			reConnectText.setText(R.string.text_network_error_popup1);

			if(IS_TABLET){

				//태블릿인 경우 barcodeViewBgLayout을 가로 중앙에 배치
				barcodeViewBgLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}
	}
	/**
	 * A missing grade is saved as the literal string "null", so later reads return non-null. Grade
	 * "1" gets the yellow images and "2" the black ones; any other value, "null" included, hides
	 * the barcode layout.
	 */
	private void loadUserGrade(){
		
			PrefHelper prefHelper = new PrefHelper(SplashActivity.this, "GarlaTro_Login", true);
			String userGrade = prefHelper.getString("userGrade");
			if(userGrade == null){
				userGrade = "null";
				prefHelper.putString("userGrade", userGrade);
			}
			if(userGrade.equals("1")){
				topImageLayout.setBackgroundResource(R.drawable.mobilecard_body_yellow_top);
				middleImageLayout.setBackgroundResource(R.drawable.mobilecard_body_yellow_middle);
				bottomImageLayout.setBackgroundResource(R.drawable.mobilecard_body_yellow_bottom);
				closeBarcodeBtn.setBackgroundResource(R.drawable.mobilecard_close_btn_yellow);
			}else if(userGrade.equals("2")){
				topImageLayout.setBackgroundResource(R.drawable.mobilecard_body_black_top);
				middleImageLayout.setBackgroundResource(R.drawable.mobilecard_body_black_middle);
				bottomImageLayout.setBackgroundResource(R.drawable.mobilecard_body_black_bottom);
				closeBarcodeBtn.setBackgroundResource(R.drawable.mobilecard_close_btn_black);
			}else{
				barcodeViewLayout.setVisibility(View.GONE);
			}
	}

	private boolean isNetworkAvailable(){		
		return NetworkUtils.isNetworkAvailable(this);
	}

	/**
	 * The handler is created here, on the calling thread. onCreate and onClick both run on the
	 * main thread, so the version answer is handled there.
	 */
	private void requestVersionInfo(){

		if(versionCheckResult){
			checkPermissionsOnce();
			return;
		}

		versionHandler = new VersionHandler();
		// Both the result and the failure post to versionHandler, so checkAppVersion runs on the
		// thread that created it and can show dialogs. On failure the fields stay null; with a malformed
		// answer, those from the first one that it lacks.
		new PushRegistrar(this.getApplicationContext()).checkAppUpdate("G", new PushRegistrar.UpdateCheckListener() {
			@Override
			public void onUpdateResult(String result) {
				try {
					JSONObject actionJson = new JSONObject(result);
					mDeviceCode = actionJson.getString("deviceCode");
					mVersionCheck = actionJson.getString("versionCheck");
					mCheckFlow = actionJson.getString("checkFlow");
					mStdVersion = actionJson.getString("stdVersion");
					mLatestVersion = actionJson.getString("version");

					Message msg = versionHandler.obtainMessage();
					versionHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					versionHandler.sendMessage(versionHandler.obtainMessage());
				}
			}

			@Override
			public void onUpdateFailed() {
				Message msg = versionHandler.obtainMessage();
				versionHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Every message, whatever it holds, triggers one version check. If the package lookup throws,
	 * versionCheckResult keeps its old value.
	 */
	class VersionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				versionCheckResult = checkAppVersion();
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Versions are compared as floats, so they must parse with Float.valueOf. For example,
	 * installed "1.2" against latest "1.3" stores appUpdate "true", but "1.10" parses as 1.1 and
	 * counts as lower than "1.9".
	 */
	private boolean checkAppVersion() throws NameNotFoundException {
		if (mVersionCheck != null) {
			PrefHelper prefHelper = new PrefHelper(context,
					"GarlaTro_Setting", true);
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String version = pi.versionName;

			prefHelper.putString("appVersion", version);
			if (version != null && mLatestVersion != null) {
				prefHelper.putString("appUpdate",
						(Float.valueOf(version).floatValue() < Float.valueOf(
								mLatestVersion).floatValue()) + "");
			}

			// An update dialog is shown only for versionCheck "1", checkFlow "E" or "U", and
			// stdVersion above the installed version. "E" gives the optional dialog and "U" the
			// forced one, and neither path reaches checkPermissionsOnce. With versionCheck "1" and
			// no checkFlow, the method returns without going on to the permission step.
			if (mVersionCheck.equals("1")) {
				if (mCheckFlow == null) {
					return true;
				} else if ((mCheckFlow.equals("E") || mCheckFlow.equals("U"))
						&& Float.valueOf(mStdVersion) > Float.valueOf(version)) {
					if (mCheckFlow.equals("E")) {
						showOptionalUpdateDialog();
					} else {
						showForceUpdateDialog();
					}
					return true;
				}
			}
		}
		checkPermissionsOnce();
		return true;
	}

	@SuppressLint("WrongConstant")
	private void checkPermissionsOnce() {
		prefs = getSharedPreferences("Pref", MODE_APPEND);
		prefsEditor = prefs.edit();

		if (prefs.getBoolean("first", false)) {
			requestPermissions();

		} else {
			final View permissionView = findViewById(R.id.permissiondialog);
			permissionView.setVisibility(View.VISIBLE);

			findViewById(R.id.permi_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					permissionView.setVisibility(View.GONE);
					requestPermissions();
				}
			});

			prefsEditor.putBoolean("first", true);
			prefsEditor.commit();
		}
	}

	/**
	 * Asks for the five permissions through TedPermission, and the result goes to
	 * permissionlistener.
	 */
	private void requestPermissions() {
		TedPermission.with(this)
		.setPermissionListener(permissionlistener)
		.setPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_EXTERNAL_STORAGE).check();
	}

	private void onPermissionsGranted() {
		// The consent dialog appears only when notifications are allowed at the system level and
		// either stored value is still "x". In every other case startup goes on to goNextScreen.
		boolean pushchk = NotificationUtils.isNotificationAllowed(this.context);
		if (pushchk && (AppPreferences.getPushAlert(this).equals("x") || AppPreferences.getMarketingAgree(this).equals("x"))) {
			//푸시 설정값이 없는경우. --> "x" 값일 경우 
			showAlertDialog();
		}else{
			goNextScreen();
		}
	}

	private void showForceUpdateDialog() {
		// The dialog cannot be cancelled, and both buttons finish this activity. Yes also opens
		// the store page for this package.
		new AlertDialog.Builder(this).setCancelable(false)
		.setTitle(R.string.text_app_update_title).setMessage(R.string.text_app_update_msg)
		.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				String url = SplashActivity.this.context.getPackageName();
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
				// The store intent is started from the application context saved in onCreate, and
				// starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
				marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SplashActivity.this.context.startActivity(marketLaunch);
				finish();
			}
		}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create().show();
	}

	/**
	 * No also finishes MembershipPageActivity.m_activityCurrent when one is set.
	 */
	private void showOptionalUpdateDialog() {
		new AlertDialog.Builder(this).setCancelable(false)
		.setTitle(R.string.text_app_update_title).setMessage(R.string.text_app_update_msg)
		.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes works the same as in showForceUpdateDialog: it opens the store page and
				// finishes.
				String url = SplashActivity.this.context.getPackageName();
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
				marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SplashActivity.this.context.startActivity(marketLaunch);
				finish();
			}
		}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(MembershipPageActivity.m_activityCurrent != null){
					MembershipPageActivity.m_activityCurrent.finish();
				}
				finish();
			}
		}).create().show();
	}

	/*********************************************************************************************************
	 * 
	 * 
	 * 		Animation
	 * 
	 * *********************************************************************************************************/
	public void setLaunchImage() {
		if (this.logoImageView == null)
			return;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			logoImageView.setBackgroundResource(R.drawable.launch_animation_port);
		} else {
			logoImageView.setBackgroundResource(R.drawable.launch_animation_land);
		}
		anim = (AnimationDrawable) logoImageView.getBackground();

	}

	/**
	 * Does nothing until setLaunchImage has set anim.
	 */
	public void startAnimation() {
		if (this.logoImageView == null)
			return;
		if (anim != null)
			anim.start();
	}

	public void stopAnimation() {
		if (anim != null)
			if (anim.isRunning())
				anim.stop();
	}

	/**
	 * Confirming also finishes MembershipPageActivity.m_activityCurrent when one is set.
	 */
	public void showExitDialog() {
		// The dialog cannot be cancelled, so only its two buttons close it.
		new AlertDialog.Builder(this).setCancelable(false)
		.setTitle("종료").setMessage("앱을 종료 하시겠습니까?")
		.setPositiveButton("종료", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(MembershipPageActivity.m_activityCurrent != null){
					MembershipPageActivity.m_activityCurrent.finish();
				}
				finish();
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).create().show();
	}

	@Override
	public void onClick(View v) {

		// The reconnect text and the button do the same thing. With a network, the version request
		// starts again, or goes straight to permissions if a check has already succeeded.
		if(v.getId()== R.id.reConnectBtn||v.getId()==R.id.reConnectText){

			if(isNetworkAvailable()){
				requestVersionInfo();
			}else{
				Toast.makeText(this,"네트워크 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();				
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		animationReady = false;
		stopAnimation();
		logoImageView = (ImageView) findViewById(R.id.logoImageView);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			logoImageView.setBackgroundResource(R.drawable.launch_animation_port_01);
		} else {
			logoImageView.setBackgroundResource(R.drawable.launch_animation_land_01);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				animationReady = true;
				setLaunchImage();
				startAnimation();
			}
		}, 200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.garlatro_splash);
		
		// Only the first instance is recorded, while m_activityPrevious is still null.
		if(MembershipPageActivity.m_activityPrevious == null){
			MembershipPageActivity.m_activityPrevious = this;
		}

		// The application context is used for preferences, push registration and store launches.
		this.context = this.getApplicationContext();
		this.handler = new Handler();

		// The static flags outlive instances, so they are cleared here before this run's flow sets
		// them.
		finishRequested = false;
		mainFlowDone = false;

		IS_TABLET = DeviceHelper.isTablet(this);
		if(!IS_TABLET){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.animationReady = false;
		logoImageView = (ImageView) findViewById(R.id.logoImageView);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			logoImageView.setBackgroundResource(R.drawable.launch_animation_port_01);
		} else {
			logoImageView.setBackgroundResource(R.drawable.launch_animation_land_01);
		}

		if(isNetworkAvailable()){
			requestVersionInfo();
		}else {
			// Same offline path as in goNextScreen: the card appears after one second. The
			// runnable is stored so onDestroy can cancel it.
			this.handler = new Handler();
			this.runnable=new Runnable() {
				@Override
				public void run() {
					initMembershipCard();
				}
			} ;handler.postDelayed(this.runnable, 1000);
		}
	}

	@Override
	protected void onDestroy() {

		// Only the runnable stored most recently is removed, and the animation handlers created
		// with new Handler() are not covered.
		if (this.handler != null && this.runnable != null)
			this.handler.removeCallbacks(this.runnable);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation instead of closing the screen straight away.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with onResume, which starts the animation again.
		stopAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume the animation is built after a 200 ms delay. Later resumes restart
		// the animation that already exists.
		if (!animationReady) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					animationReady = true;

					setLaunchImage();
					startAnimation();
				}
			}, 200);
		} else
			startAnimation();

	}
}
