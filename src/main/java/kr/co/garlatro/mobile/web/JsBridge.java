/*
 * Exposes native phone features to JavaScript running in a WebView and calls results back into the
 * page by loading `javascript:` URLs on the same WebView. Every bridge call except `splashStop`
 * posts its work to the UI thread of the hosting Activity and proceeds only when `isServicePage`
 * accepts the WebView's current host. Login, push, location and start-screen choices are read from
 * and written to `AppPreferences`, so the page and native code share that stored state. Location
 * flows through `requestLocation`, which either returns coordinates or returns `(0,0)`, and uses
 * `MembershipPageActivity.m_bLocationSet` to remember a pending trip to the system location
 * settings.
 */
package kr.co.garlatro.mobile.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

import kr.co.garlatro.mobile.MembershipPageActivity;
import kr.co.garlatro.mobile.PushPopupActivity;
import kr.co.garlatro.mobile.R;
import kr.co.garlatro.mobile.SplashActivity;
import kr.co.garlatro.mobile.constant.Constants;
import kr.co.garlatro.mobile.location.LocationHelper;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.util.ImageUploader;
import kr.co.garlatro.mobile.util.NotificationUtils;
import kr.co.garlatro.mobile.util.UpdateChecker;

/**
 * Javascript Interface for Native Applications.<br/>
 *
 */
public  class JsBridge {
    private static final String TAG = "JsBridge";
    /**
     * Must be an Activity, because every posted call casts it to `Activity`; `eventPopupFinish`
     * further casts it to `PushPopupActivity`.
     */
    private Context context;
    private WebView webView;
    /**
     * Stays null when the two-argument constructor is used, and is then sent as a null "eid" extra
     * by `eventPopupRequest`.
     */
    private String eventId;


    public JsBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public JsBridge(Context context, WebView webView, String eventId) {
        this.context = context;
        this.webView = webView;
        this.eventId = eventId;
    }

    /**
     * Gate for every posted bridge call: it returns false when the WebView has no URL or the URL
     * has no host, and otherwise accepts only a host ending in the service domain suffix or a
     * purely numeric dotted address with the local-network prefix written in the code.
     */
    private boolean isServicePage() {
        String url = webView.getUrl();
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // Lowercasing with `Locale.ROOT` makes the suffix match independent of letter case in the
        // URL and of the device language.
        host = host.toLowerCase(Locale.ROOT);
        return host.endsWith(".storefront.example")
                || (host.startsWith("192.168.1") && host.matches("[0-9.]+"));
    }

    /**
     * Asks `LocationHelper` for one position and always answers the page through
     * `appReceiveLocation`, either with real coordinates or with `(0,0)`, except for error kinds
     * that fall to the default branch, which send nothing. Callbacks are re-posted to the UI
     * thread because WebView calls must run there.
     */
    private void requestLocation() {
        LocationHelper locationHelper = new LocationHelper(context);
        locationHelper.requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(final double latitude, final double longitude) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Coordinates are concatenated as Java double strings, so latitude 37.5
                        // and longitude 127.0 produce `appReceiveLocation('37.5','127.0')`.
                        webView.loadUrl("javascript:appReceiveLocation('" + latitude + "','" + longitude + "')");
                    }
                });
            }

            @Override
            public void onError(final Constants.LocationError error) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Chooses the reply by error kind: a disabled provider leads to the
                        // settings dialog or a `(0,0)` reply, a timeout or lost network shows a
                        // toast and replies `(0,0)`, and any other kind ends without a reply.
                        switch (error) {
                            case PROVIDER_DISABLE:
                                // True here means the user was already sent to location settings
                                // by the dialog below and came back with the provider still off,
                                // so the flag is reset and `(0,0)` is sent instead of showing the
                                // dialog again.
                                if (MembershipPageActivity.m_bLocationSet) {
                                    MembershipPageActivity.m_bLocationSet = false;  // Location 설정을 요청하고 돌아온 상태 초기화
                                    // 설정한 후 돌아오면 내용이 없는 상태로 웹 페이지가 열렸으므로 웹페이지에 위치 정보 반환 처리
                                    webView.loadUrl("javascript:appReceiveLocation(0,0)");
                                } else {
                                    // The positive button opens system location settings and sets
                                    // the flag so the return trip is recognised; the negative
                                    // button clears the flag and replies `(0,0)` so the page can
                                    // offer a later retry.
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.text_location_setting_title)
                                            .setMessage(R.string.text_location_setting_msg)
                                            .setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MembershipPageActivity.m_bLocationSet = true;  // Location 설정을 시작함을 표시. 설정 이후 돌아왔을 때 웹 페이지에 위치 반환을 위해
                                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    context.startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    MembershipPageActivity.m_bLocationSet = false;
                                                    // 사용자가 취소를 했더라도 웹페이지에서 사용자에게 '나중에 하기'가 가능하도록 알아야 하므로 (0,0)을 반환하여 대응
                                                    webView.loadUrl("javascript:appReceiveLocation(0,0)");
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                                return;

                            // Both kinds share one path: a short toast, then `(0,0)` so the page
                            // is not left waiting.
                            case TIMEOUT:
                            case NETWORK_DISCONNECTED:
                                Toast.makeText(context,R.string.message_failed_to_get_location_information, Toast.LENGTH_SHORT).show();
                                webView.loadUrl("javascript:appReceiveLocation(0,0)");
                                return;

                            // Any other error kind sends nothing to the page.
                            default:
                                break;
                        }

                    }
                });
            }
        });
    }

    /**
     * App Update Check
     */
    @JavascriptInterface
    public void appUpdateRequest() {
        ((Activity)context).runOnUiThread(new Runnable() {
            // Bridge methods are invoked on a WebView background thread, so the work, including
            // the `getUrl` read inside `isServicePage`, is posted to the UI thread.
            public void run() {
                if (isServicePage()) {
                    UpdateChecker updateChecker = new UpdateChecker(context);
                    updateChecker.checkUpdate();
                }
            }
        });
    }

    /**
     * 로그인 값 Receive
     */
    @JavascriptInterface
    public void autoLoginRequest() {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // Private 값 가져오기
                    String[] loginValueArray = AppPreferences.getLoginInfo(context);
                    // Index 0 is the user id, 1 the password and 2 the auto-login flag, as stored
                    // by `saveLogin`.
                    String userIdValue = loginValueArray[0];
                    String pwValue     = loginValueArray[1];
                    String   strAutoLoginYNValue = loginValueArray[2];

                    // Push 값 가져오기
                    String pushAgreeYnValue = AppPreferences.getPushAlert(context).equalsIgnoreCase("true") ? "Y":"N";
                    String pushUserIdValue  = AppPreferences.getPushId(context);

                    // 자동 로그인 상태값 설정
                    boolean isAutoLogin;
                    // Case-sensitive: only the exact string "true" enables auto-login, while the
                    // push flag above is compared ignoring case.
                    if (strAutoLoginYNValue != null && strAutoLoginYNValue.equals("true")) {
                        isAutoLogin = true;
                    } else {
                        isAutoLogin = false;
                    }

                    // Stays 0 if the stored version cannot be parsed, so the page then receives
                    // '0.0'; a stored "1.5" is sent as '1.5'.
                    float  appVersionValue  = 0;
                    try{
                        // App Version 값 가져오기
                        appVersionValue = Float.valueOf(AppPreferences.getSettings(context)[3]);
                    }catch (Exception e){e.printStackTrace();}

                    // The id and password go through `escapeJs` before being placed in single
                    // quotes; `isAutoLogin` is inserted as a bare `true`/`false` literal, and the
                    // push id, push flag and version are quoted without escaping.
                    String urlValue = "javascript:appReceiveLoginValue2('" + ImageUploader.escapeJs(String.valueOf(userIdValue)) + "','" +
                                                                             ImageUploader.escapeJs(String.valueOf(pwValue)) + "'," +
                                                                             isAutoLogin + ",'" +
                                                                             pushUserIdValue + "','" +
                                                                             pushAgreeYnValue + "','" +
                                                                             appVersionValue + "')";
                    webView.loadUrl(urlValue);
                }
            }
        });
    }

    /**
     * Push Popup 창 닫기 요청
     */
    @JavascriptInterface
    public void eventPopupFinish() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the hosting activity, which must be a `PushPopupActivity` for this cast
                // to succeed.
                if (isServicePage()) {
                    ((PushPopupActivity)context).finish();
                }

            }
        });
    }


    /**
     * 이벤트 Popup 창 open 요청
     */
    @JavascriptInterface
    public void eventPopupRequest(final String url) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    Intent intent;
                    // If the membership screen is already running, it is brought forward with the
                    // event URL and id by clearing activities above it; otherwise the app is
                    // launched in a new task with an extra "newrun" marker.
                    if (MembershipPageActivity.m_isAlive) {
                        intent = new Intent(context, MembershipPageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("url", url);
                        intent.putExtra("eid", eventId);
                    } else {
                        // Uses the package's own launch intent, so the event URL and id reach the
                        // normal launcher entry activity.
                        intent = context.getPackageManager().getLaunchIntentForPackage("kr.co.garlatro.mobile");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("url", url); // 이벤트 Url 전송
                        intent.putExtra("eid", eventId); // 이벤트 아이디 전송
                        intent.putExtra("newrun", "newrun");  // newrun flag 전송
                    }
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * 이미지 선택 요청
     */
    @JavascriptInterface
    public void getImage_Url(final int type)  {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // Hands the chosen `type` to the shared uploader, which shows the image source
                    // choice and works with this WebView for the result.
                    ImageUploader uploader = ImageUploader.getInstance(context, webView);
                    uploader.showImageSourceDialog(type);
                }
            }
        });
    }

    @JavascriptInterface
    public void locationAgree(final boolean isAgree) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // Both branches store the choice, but only agreement immediately starts a
                    // location request.
                    if (isAgree) {
                        AppPreferences.setLocationAgree(context, isAgree);
                        requestLocation();
                    } else {
                        AppPreferences.setLocationAgree(context, isAgree);
                    }
                }
            }
        });
    }

    /**
     * 현재 위치 정보를 제공해 달라는 요청이 왔을 때
     */
    @JavascriptInterface
    public void locationRequest() {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // Without stored consent the page is asked to show its consent popup; the
                    // page's answer then arrives through `locationAgree`.
                    if (AppPreferences.isLocationAgreed(context)) {
                        requestLocation();
                    } else {
                        webView.loadUrl("javascript:locationInfoUseAgreePopup()");
                    }
                }
            }
        });
    }

    /**
     * 로그인 정보 저장 요청
     */
    @JavascriptInterface
    public void loginform(final String userid, final String pw, final String cardno, final boolean isAutoLogin, final String name, final String grade) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // Auto-login saves the credentials with the auto-login flag as "true";
                    // otherwise the WebView is sent to the login form and stored login data is
                    // cleared.
                    if (isAutoLogin) {
                        // 저장할 로그인 값
                        AppPreferences.saveLogin(context, userid, pw, "true", cardno, grade);
                    } else {
                        // 로그인 폼으로 갱신 후 Prefs Data 삭제
                        webView.loadUrl("https://www.storefront.example/mobile/login/form");
                        AppPreferences.clearLogin(context);
                    }
                }
            }
        });
    }

    /**
     * Logout 요청
     */
    @JavascriptInterface
    public void logout() {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    AppPreferences.clearLogin(context);
                }
            }
        });
    }


    /**
     * 외부웹 링크 동작
     * @param url
     */
    @JavascriptInterface
    public void openurl(final String url) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // The URL is opened by whichever app handles a view intent for it; if none
                    // exists, the exception is logged and nothing else happens.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }


    /**
     * 자동로그인 변경
     */
    @JavascriptInterface
    public void setAutoLogin(final String value) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // Stores the page's string as given; readers such as `autoLoginRequest` and
                    // `settingRequest` treat only exact "true" as enabled.
                    AppPreferences.setAutoLogin(context, value);
                }

            }
        });
    }

    /**
     * Push 사용여부 변경
     */
    @JavascriptInterface
    public void setPushAlert(final String value) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    AppPreferences.setPushAlert(context, value);
                    AppPreferences.setMarketingAgree(context, value);

                    // Case-sensitive compare; for "true" the page is told push is Y and
                    // notification is Y only if system notifications are allowed, e.g. disabled
                    // notifications give `('<id>', 'Y', 'N')`.
                    if (value.equals("true")) {
                        // 알림 허용 여부
                        String notificationValue = "N";
                        String pushValue = "Y"; // 수신여부

                        if (NotificationUtils.isNotificationAllowed(context)) {
                            notificationValue = "Y";
                        }

                        String url = "javascript:appPushSettingValueRenewal('" + AppPreferences.getPushId(context) + "', '" + pushValue + "', '" + notificationValue + "')";
                        webView.loadUrl(url);

                    } else {
                        AppPreferences.setPushAlert(context, value);
                        AppPreferences.setMarketingAgree(context, value);

                        // Any value other than exact "true" reports push N and an empty
                        // notification value.
                        String url = "javascript:appPushSettingValueRenewal('" + AppPreferences.getPushId(context) + "', 'N', '')";
                        webView.loadUrl(url);
                    }

                }

            }
        });
    }

    /**
     * 시작 화면 설정 저장
     * @param value
     */
    @JavascriptInterface
    public void setStartScreen(final String value) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    AppPreferences.setNewStartScreen(context, value);
                }
            }
        });
    }


    /**
     * 설정값 함수 실행 : appReceiveSettingValue 함수로 전송해줌
     */
    @JavascriptInterface
    public void settingRequest() {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {

                if (isServicePage()) {

                    // Get User Setting Value
                    String[] settingValueArray = AppPreferences.getSettings(context);

                    // Index 3 holds the app version, the same slot `autoLoginRequest` parses as a
                    // float.
                    String valueForAutoLogin          = settingValueArray[0];
                    String valueForPushAlert          = settingValueArray[1];
                    String valueForNavigationAgree    = settingValueArray[2];
                    String valueForAppVersion         = settingValueArray[3];

                    // A null or any string other than exact "true" gives false.
                    boolean isAutoLogin          = valueForAutoLogin != null       && valueForAutoLogin.equals("true")          ? true : false;
                    boolean isPushAlert          = valueForPushAlert != null       && valueForPushAlert.equals("true")          ? true : false;
                    boolean isNavigationAgree    = valueForNavigationAgree != null && valueForNavigationAgree.equals("true")    ? true : false;
                    boolean isLocationAgree      = AppPreferences.isLocationAgreed(context);

                    // Booleans are bare literals and only the version is quoted, e.g.
                    // `appReceiveSettingValue(true,false,false,'1.2',true)`; a null version
                    // becomes the text 'null'.
                    String urlStr = "javascript:appReceiveSettingValue(" + isAutoLogin + ","
                            + isPushAlert + ","
                            + isNavigationAgree + ",'"
                            + valueForAppVersion + "',"
                            + isLocationAgree +
                            ")";

                    webView.loadUrl(urlStr);
                }
            }
        });
    }

    /**
     * Main 화면에서 Splash Screen 을 중지 요청
     */
    @JavascriptInterface
    public void splashStop(){
        // Runs directly on the calling bridge thread and does not consult `isServicePage`; nothing
        // happens when no previous activity is recorded.
        final Activity activity = MembershipPageActivity.m_activityPrevious;
        if(activity != null){
            // When the splash flow has already finished, the previous activity closes now;
            // otherwise the request is recorded for the splash screen to act on later.
            if( SplashActivity.mainFlowDone )
                activity.finish();
            else
                SplashActivity.finishRequested = true;
        }
    }

    /**
     * App 의 webview 가 back 기능을 동작할 때 필요한 처리
     */
    @JavascriptInterface
    public void webviewBack(){
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                if (isServicePage()) {
                    // Going back only when history exists avoids a no-op call on the first page.
                    if (webView.canGoBack() == true) {
                        webView.goBack();
                    }
                }
            }
        });
    }


}
