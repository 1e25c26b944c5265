/*
 * Hosts the app's mobile web pages in one WebView and links them to native features. onCreate
 * reads the launch extras, builds the views and then calls initWebView, which picks the first URL
 * from those extras or from stored preferences. Later push or link intents arrive through
 * onNewIntent and load into the same WebView. PageViewClient decides for each URL whether the
 * WebView, another app, the dialer or an APK download handles it, and it shows or hides a
 * reconnect overlay around load errors. ChromeClient turns page alerts and confirms into native
 * dialogs. PushBridgeActivity and PushPopupActivity read the static m_isAlive flag to choose
 * between reusing this activity and launching the app fresh.
 */
package kr.co.garlatro.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.garlatro.mobile.web.JsBridge;
import kr.co.garlatro.mobile.web.WebClient;
import kr.co.garlatro.mobile.preference.AppPreferences;
import kr.co.garlatro.mobile.preference.PrefHelper;
import kr.co.garlatro.mobile.util.DeviceHelper;
import kr.co.garlatro.mobile.util.ImageUploader;
import kr.co.garlatro.mobile.util.PushRegistrar;

/**
 * <PRE>
 * 웹뷰 기반 메인 액티비티
 * </PRE>
 */
public class MembershipPageActivity extends Activity implements View.OnClickListener
{
    private static final String logTag = "MembershipPageActivity";

    /**
     * Static references shared across activities; onCreate sets m_activityCurrent to this instance
     * and clears m_activityPrevious.
     */
    public static Activity m_activityPrevious = null;
    public static Activity m_activityCurrent = null;
    /**
     * True from onCreate until onDestroy; the push activities read it to decide whether this
     * activity can be reached with CLEAR_TOP and SINGLE_TOP, which delivers their extras to
     * onNewIntent.
     */
    public static boolean m_isAlive = false;

    /**
     * When true at onResume, sends one location request through the JS bridge and is then reset;
     * onCreate starts it as false.
     */
    public static boolean m_bLocationSet = false;

    /**
     * URL that last failed to load; the reconnect button or text replays it in onClick, and a page
     * that finishes without error clears it to an empty string.
     */
    String m_strWebViewRetryUrl;
    String m_strEventId, m_strPageUrl, m_strKakaoLink;
    /**
     * True for 500 ms after a back press; a second press inside that window opens the exit dialog
     * instead of navigating back.
     */
    boolean m_bBackOnceFlag;
    /**
     * Set in onCreate so that only the first onResume launches SplashActivity.
     */
    boolean m_bNeedSplash;
    /**
     * Set only when the launch intent carries newrun equal to "true"; it makes initWebView load
     * the pushed or linked URL instead of a start page, and it makes the first onResume pass
     * newrun on to SplashActivity.
     */
    boolean m_bNewRun;
    /**
     * Set by onReceivedError so that the following onPageFinished calls keep the reconnect overlay
     * visible instead of hiding it.
     */
    boolean m_bWebViewLoadError;

    /**
     * Card-payment return URI captured in onNewIntent when its scheme matches kcp_card_schema;
     * onRestart logs its isp_res_cd parameter and clears it.
     */
    public Uri m_uriResult;
    private View m_viewMembershipLayout;
    private FrameLayout m_layoutMembership;
    private FrameLayout m_layoutBarcodeView;
    private RelativeLayout m_layoutReConnection;
    private TextView m_textReConnection;
    private Button m_btnReConnection;

    private Timer m_timerBack;
    private WebView m_webViewActivity;
    private JsBridge m_bridge;

    /**
     * Read only by the log line in onRestart.
     */
    public int INPROGRESS = 1;

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package name, and that case is
     * reported as false; any other outcome returns true.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName)
    {
        try
        {
            ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Runs DownloadTask on a background thread; its onPostExecute starts the installer once the
     * file is saved.
     */
    private void downloadApk(String apkUrl)
    {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.execute(apkUrl);
    }

    /**
     * Configures the WebView and loads the first page. With m_bNewRun set, a non-empty url extra
     * wins: the receive log for the eid extra is sent and that URL is loaded. Otherwise a
     * non-empty kakaoUrl extra is loaded, and with neither extra the method returns without
     * loading anything. Without m_bNewRun, the newStartScreen preference and the first entry of
     * AppPreferences.getSettings choose the login main, main or member index page. Each of these
     * is appended unencoded to the init URL as its redirectURL value.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView()
    {
        m_webViewActivity = (WebView)findViewById(R.id.webViewLayout);
        m_webViewActivity.setWebViewClient(new PageViewClient(this));
        m_webViewActivity.setWebChromeClient(new ChromeClient());

        m_webViewActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        m_webViewActivity.getSettings().setJavaScriptEnabled(true); // JS(javascript) 실행 허용
        m_webViewActivity.getSettings().setSupportMultipleWindows(true);

        m_webViewActivity.getSettings().setBuiltInZoomControls(false);
        m_webViewActivity.getSettings().setSupportZoom(false);

        m_webViewActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        m_webViewActivity.getSettings().setSupportMultipleWindows(true);
        // Pages cannot read local files through file URLs.
        m_webViewActivity.getSettings().setAllowFileAccess(false);

        // UserAgent 추가
        String strUA = "";
        strUA = m_webViewActivity.getSettings().getUserAgentString();
        strUA += " shopapp/android";

        m_webViewActivity.getSettings().setUserAgentString(strUA);

        // JS 브릿지 등록
        m_bridge = new JsBridge(this, m_webViewActivity);
        // Page JavaScript reaches the bridge's exposed methods through a global object named
        // abcwb.
        m_webViewActivity.addJavascriptInterface(m_bridge, "abcwb");

        String strTopWebUrl = "https://www.shop.example/mobile/app/init?redirectURL=";

        if (m_bNewRun)
        {
            if (m_strPageUrl != null && !m_strPageUrl.isEmpty())
            {
                PushRegistrar pushRegistrar = new PushRegistrar(getApplicationContext());
                pushRegistrar.sendReceiveLog(m_strEventId);
                m_webViewActivity.loadUrl(m_strPageUrl);
            }
            else if (m_strKakaoLink != null && !m_strKakaoLink.isEmpty())
            {
                m_webViewActivity.loadUrl(m_strKakaoLink);
            }
            else
                return;
        }
        else
        {
            PrefHelper preference = new PrefHelper(this, "GarlaTro_Setting", true);
            String strNewStartScreen = preference.getString("newStartScreen");
            String[] strAppSetting = AppPreferences.getSettings(this);

            if (strNewStartScreen.equals("true"))
            {
                if (strAppSetting[0].equalsIgnoreCase("true"))
                    m_webViewActivity.loadUrl(strTopWebUrl + "https://www.shop.example/mobile/loginMain");
                else
                    m_webViewActivity.loadUrl(strTopWebUrl + "https://www.shop.example/mobile/main");
            }
            else
            {
                m_webViewActivity.loadUrl(strTopWebUrl + "https://www.shop.example/mobile/app/memberindex");
            }

            m_webViewActivity.invalidate();
        }
    }

    /**
     * Looks up and wires each view only while its field is still null, so repeated calls neither
     * inflate the membership card twice nor add listeners again. It ends by hiding the barcode
     * view and the inflated card; showReconnect later makes the card visible.
     */
    private void initViews()
    {
        LayoutInflater layoutInflater;

        if (m_layoutMembership == null)
        {
            m_layoutMembership = (FrameLayout)findViewById(R.id.membershipPageLayout);
            layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (m_viewMembershipLayout == null)
            {
                m_viewMembershipLayout = layoutInflater.inflate(R.layout.garlatro_membership_card, null, false);
                m_layoutMembership.addView(m_viewMembershipLayout);
            }
        }

        if (m_layoutBarcodeView == null)
            m_layoutBarcodeView = (FrameLayout)findViewById(R.id.barcodeViewLayout);

        if (m_layoutReConnection == null)
            m_layoutReConnection = (RelativeLayout)findViewById(R.id.reConnectionLayout);

        if (m_textReConnection == null)
        {
            m_textReConnection = (TextView)findViewById(R.id.reConnectText);
            m_textReConnection.setText(R.string.text_network_error_popup2);
            m_textReConnection.setOnClickListener(this);
        }

        if (m_btnReConnection == null)
        {
            m_btnReConnection = (Button)findViewById(R.id.reConnectBtn);
            m_btnReConnection.setOnClickListener(this);
        }

        if (m_layoutBarcodeView != null)
        {
            m_layoutBarcodeView.setVisibility(View.GONE);
            m_layoutReConnection.setGravity(Gravity.CENTER);
            m_viewMembershipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the url, eid and kakaoUrl extras into fields for initWebView. m_bNewRun is only ever
     * switched on here, so any newrun value other than "true" leaves it false.
     */
    private void readIntentExtras()
    {
        Intent sourceIntent = getIntent();
        m_strPageUrl = sourceIntent.getStringExtra("url");
        m_strEventId = sourceIntent.getStringExtra("eid");
        m_strKakaoLink = sourceIntent.getStringExtra("kakaoUrl");

        String strIsNewRun = sourceIntent.getStringExtra("newrun");

        if (strIsNewRun != null && strIsNewRun.equals("true"))
            m_bNewRun = true;
    }

    /**
     * 재접속 화면을 보여줍니다.
     */
    private void showReconnect()
    {
        // The visibility guard turns repeated error callbacks into no-ops. The WebView becomes
        // INVISIBLE rather than GONE, so it keeps its layout space behind the overlay.
        if (m_viewMembershipLayout.getVisibility() != View.VISIBLE)
        {
            m_viewMembershipLayout.setVisibility(View.VISIBLE);
            m_webViewActivity.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 재접속 화면을 숨깁니다.
     */
    private void hideReconnect()
    {
        // Called after each error-free page finish; the guard leaves the views alone when the
        // overlay is already hidden.
        if (m_viewMembershipLayout.getVisibility() == View.VISIBLE)
        {
            m_viewMembershipLayout.setVisibility(View.GONE);
            m_webViewActivity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the bitmap in the device's image collection with MediaStore.insertImage under the
     * title "Title", then turns the returned content URI string into a Uri.
     */
    public Uri saveBitmapToUri(Context inContext, Bitmap inImage)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Back presses and outside touches cannot dismiss this dialog, so the user must choose: the
     * positive button finishes this activity, and cancel only closes the dialog.
     */
    public void showExitDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setCancelable(false);
        dialog.setTitle("종료");
        dialog.setMessage("앱을 종료 하시겠습니까?");

        dialog.setPositiveButton("종료", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        dialog.create().show();
    }

    /*
     * URL을 처리한다
     */
    public boolean handleIntentUrl(String url)
    {
        Intent intent = null;

        try
        {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        }
        catch (URISyntaxException e)
        {
            return false;
        }

        try
        {
            if (url.startsWith("intent"))
            {  //chrome 버젼 방식
                if (getPackageManager().resolveActivity(intent, 0) == null)
                {
                    String packagename = intent.getPackage();

                    if (packagename != null)
                    {
                        Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                    return true;
                }

                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);

                try
                {
                    if (startActivityIfNeeded(intent, -1))
                    {
                        return true;
                    }
                }
                catch (ActivityNotFoundException ex)
                {
                    return false;
                }

                return true;
            }
            else
            {
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * BACK 버튼을 2번 누르면 종료기능.
     */
    public boolean onBackPressedOnce()
    {
        if (m_bBackOnceFlag)
        {
            showExitDialog();

            m_bBackOnceFlag = false;

            if (m_timerBack != null)
            {
                // A cancelled java.util.Timer cannot schedule new tasks, so after the pending
                // reset is cancelled the timer is replaced with a fresh one.
                m_timerBack.cancel();
                m_timerBack = null;
                m_timerBack = new Timer();
            }

            return false;
        }

        m_bBackOnceFlag = true;

        if (m_timerBack != null)
        {
            m_timerBack.cancel();
            m_timerBack = null;
            m_timerBack = new Timer();
        }

        // Runs on the timer's own thread and only clears the flag.
        m_timerBack.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                m_bBackOnceFlag = false;
            }
        }, 500);

        return true;
    }

    /**
     * Only RESULT_OK results are handled. Request 3001 passes the returned image URI, which may be
     * null, to uploadImage. Request 4001 uses the returned URI or, when none is given, saves the
     * extras' "data" bitmap through saveBitmapToUri and passes that URI to scanAndUpload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Bitmap imgPhoto;
        Uri uriImgPath = null;

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 3001)
            {
                if (data != null && resultCode == RESULT_OK)
                    uriImgPath = data.getData();

                ImageUploader.getInstance(MembershipPageActivity.this, m_webViewActivity).uploadImage(uriImgPath);
            }
            else if (requestCode == 4001)
            {
                if (data != null && resultCode == RESULT_OK)
                    uriImgPath = data.getData();

                if (uriImgPath == null && data != null)
                {
                    Bundle bundle = data.getExtras();
                    imgPhoto = (Bitmap)bundle.get("data");
                    uriImgPath = saveBitmapToUri(getApplicationContext(), imgPhoto);
                }

                ImageUploader.getInstance(MembershipPageActivity.this, m_webViewActivity).scanAndUpload(uriImgPath);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Both the reconnect button and its text reload the URL stored by onReceivedError.
        if (view.getId() == R.id.reConnectBtn || view.getId() == R.id.reConnectText)
        {
            if (m_webViewActivity != null)
                m_webViewActivity.loadUrl(m_strWebViewRetryUrl);
        }
    }

    /**
     * 크롬 관련 내부 class
     */
    class ChromeClient extends WebChromeClient
    {
        /**
         * Returning true tells the WebView that the app shows the dialog. Page script stays
         * blocked until result.confirm runs, and the OK button is the only way out because the
         * dialog is not cancelable.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // 팝업 처리 JS.
            new AlertDialog.Builder(MembershipPageActivity.this).setTitle("").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).setCancelable(false).create().show();

            return true;
        }

        /**
         * OK maps to result.confirm and cancel to result.cancel, so the page's confirm() call
         * receives true or false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            // 팝업 처리 JS.
            new AlertDialog.Builder(MembershipPageActivity.this).setTitle("").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    result.cancel();
                }
            }).setCancelable(false).create().show();

            return true;
        }
    }

    /**
     * 웹뷰 클라이언트 Override class
     */
    class PageViewClient extends WebViewClient implements DialogInterface.OnCancelListener
    {
        private final String bridgeTag = WebClient.class.getSimpleName();
        private Context context;

        public PageViewClient(Context context)
        {
            this.context = context;
        }

        /**
         * Treats a cancelled dialog like a back press but never navigates back. On a first press
         * the exit dialog appears only when the WebView has no history; on a second press within
         * 500 ms, onBackPressedOnce shows the dialog itself.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (onBackPressedOnce())
            {
                if (!m_webViewActivity.canGoBack())
                    showExitDialog();
            }
        }

        /**
         * Keeps the overlay while a load error is flagged or the WebView reports its internal
         * error page. Trace: a failed load sets the flag, and the error page finishing leaves it
         * set. The next other page to finish clears the flag but still keeps the overlay. Only a
         * later error-free finish clears the retry URL and hides the overlay.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if (m_bWebViewLoadError || url.equals("data:text/html,chromewebdata"))
            {
                if (!url.equals("data:text/html,chromewebdata"))
                    // 플래그 역할만함.
                    m_bWebViewLoadError = false;
            }
            else
            {
                m_strWebViewRetryUrl = "";
                hideReconnect();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Records the failure, shows the overlay and keeps the failing URL for the retry click.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            m_bWebViewLoadError = true;

            showReconnect();

            m_strWebViewRetryUrl = failingUrl;
        }

        /**
         * Both buttons call handler.cancel, so a page with a certificate error is never loaded
         * from this dialog; the message only informs the user.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            builder.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    handler.cancel();
                }
            });

            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    handler.cancel();
                }
            });

            builder.create().show();
        }

        /**
         * The checks run in order and the first match wins, so an https URL ending in .apk is
         * downloaded before any other rule sees it. In that case the base class result is
         * returned, which is false for WebViewClient, so the WebView is also left to load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.startsWith("https://") && url.endsWith(".apk"))
            {
                MembershipPageActivity.this.downloadApk(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Store and vendor download pages open outside the WebView; when no app can view them,
            // returning false lets the WebView load them instead.
            if ((url.startsWith("http://") || url.startsWith("https://")) && (url.contains("market.android.com") || (url.contains("m.ahnlab.com/kr/site/download")) ))
            {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                try
                {
                    startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException e)
                {
                    return false;
                }
            }

            if (url != null && (url.contains("market://") || url.contains("kftc-bankpay://")))
            {
                if (isPackageInstalled(getApplicationContext(), "com.kftc.bankpay.android"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    try
                    {
                        startActivity(intent);
                        return true;
                    }
                    catch (ActivityNotFoundException e)
                    {
                        return false;
                    }
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kftc.bankpay.android"));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    startActivity(intent);
                    overridePendingTransition(0, 0);

                    return true;
                }
            }

            // On API 24 and above, returning false hands the http or https URL back to the
            // WebView.
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                /*
                 * API 24 미만에서는 웹뷰에 직접 로드한다.
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return false;

                view.loadUrl(url);

                return true;
            }

            // tel: links open the dialer with the number filled in; they do not place the call.
            if (url.startsWith("tel:"))
            {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);

                return true;
            }

            // Every remaining scheme, including intent: URLs, goes to handleIntentUrl, and its
            // result becomes this method's result.
            return handleIntentUrl(url);
        }
    }

    /**
     * Downloads an APK in doInBackground, then starts the package installer on it from
     * onPostExecute on the main thread. The file name passes between the two as the task result,
     * and an empty string means failure.
     */
    private class DownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urlStr)
        {
            return downloadFile(urlStr);
        }

        /**
         * Streams the response one byte at a time into a fixed file name at the root of external
         * storage, overwriting any earlier download, and returns that name. Any IOException
         * returns an empty string.
         */
        protected String downloadFile(String... urlStr)
        {
            URL url = null;
            String strPathName = "";

            try
            {
                url = new URL(urlStr[0]);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            try
            {
                HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();
                urlConnect.setDoInput(true);
                urlConnect.connect();

                InputStream inputStream = urlConnect.getInputStream();

                strPathName = "v3mobile.apk";
                File file = new File(Environment.getExternalStorageDirectory() + "/" + strPathName);

                if (file.exists() || file.createNewFile())
                {
                    // 웹에서 다운받아온 데이터는 저장할 곳이 없으므로 로컬에서 처리해야할 곳으로 스트림을 열어준다.
                    FileOutputStream outputStream = new FileOutputStream(file);
                    int read = 0;

                    while ((read = inputStream.read()) != -1)
                    {
                        // 웹서버에서 데이터를 읽어서 로컬에 써준다.
                        outputStream.write(read);
                    }

                    outputStream.close();
                }

                inputStream.close();
                urlConnect.disconnect();
            }
            catch (IOException e)
            {
                e.printStackTrace();

                return "";
            }

            return strPathName;
        }

        @Override
        protected void onPostExecute(String string)
        {
            installApk(string);
        }

        /**
         * An empty name skips the installer. Otherwise a toast is shown and the saved file is
         * opened with the package-archive MIME type, so the system installer handles it.
         */
        protected void installApk(String string)
        {
            if (!"".equals(string))
            {
                Toast.makeText(MembershipPageActivity.this.getApplicationContext(), "download complete", Toast.LENGTH_SHORT).show();
                File apk = new File(Environment.getExternalStorageDirectory() + "/" + string);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        }
    }

    /**
     * Order matters here. The layout must be set before initViews and initWebView look up views.
     * readIntentExtras must run before initWebView chooses the first URL, and
     * AppPreferences.initDefaults runs before initWebView reads AppPreferences.getSettings. Phones
     * are locked to portrait; tablets keep their default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.garlatro_membership_page);

        if (!DeviceHelper.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        m_activityPrevious = null;
        m_activityCurrent = this;

        m_isAlive = true;
        m_bLocationSet = false;
        m_bNeedSplash = true;

        m_timerBack = new Timer();

        readIntentExtras();
        AppPreferences.initDefaults(this);
        initViews();
        initWebView();
    }

    /**
     * Cancels any pending back-press reset and releases the WebView before the activity goes away.
     * m_isAlive turns false, so later push taps relaunch the app instead of reusing this activity.
     */
    @Override
    protected void onDestroy()
    {
        m_isAlive = false;

        if (m_timerBack != null)
            m_timerBack.cancel();

        if (m_webViewActivity != null)
            m_webViewActivity.destroy();

        super.onDestroy();
    }

    /**
     * Back is always consumed. On the first press the WebView steps back through its history, or
     * the exit dialog opens when there is no history. A second press within 500 ms opens the exit
     * dialog from onBackPressedOnce.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (onBackPressedOnce())
            {
                if (m_webViewActivity.canGoBack())
                    m_webViewActivity.goBack();
                else
                    showExitDialog();
            }

            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives intents while this activity runs, including the CLEAR_TOP and SINGLE_TOP ones from
     * the push activities. A VIEW intent whose scheme matches kcp_card_schema is kept in
     * m_uriResult without navigating; any other VIEW data is loaded as a URL. For other intents,
     * the url extra is loaded after the receive log for the eid extra is sent, with kakaoUrl as
     * the fallback; a missing or empty URL loads nothing.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            String newUrl = "";

            if (Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                Uri uri = intent.getData();

                m_uriResult = null;

                // 첫 스키마 부분이 맞는지 확인 합니다.
                if (uri.getScheme().equals(getString(R.string.kcp_card_schema)))
                {
                    m_uriResult = intent.getData();
                    return;
                }

                newUrl = String.valueOf(uri);
            }
            else
            {
                m_strEventId = intent.getStringExtra("eid");
                newUrl = intent.getStringExtra("url");

                if (m_webViewActivity == null)
                    return;

                if (newUrl == null)
                    newUrl = intent.getStringExtra("kakaoUrl");
                else
                {
                    PushRegistrar pushRegistrar = new PushRegistrar(getApplicationContext());
                    pushRegistrar.sendReceiveLog(m_strEventId);
                }

                if (newUrl == null || newUrl.isEmpty())
                    return;
            }

            m_webViewActivity.loadUrl(newUrl);
        }
    }

    /**
     * Logs and then clears the stored card-payment return URI each time the activity restarts.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        Log.d("SHOP_KCP", "[onRestart] INPROGRESS = [" + INPROGRESS + "]");
        Log.d("SHOP_KCP", "[onRestart] m_uriResult = [" + m_uriResult + "]");

        if (m_uriResult != null)
            Log.d("SHOP_KCP", "[onRestart] ISP Result = " + m_uriResult.getQueryParameter("isp_res_cd"));

        m_uriResult = null;
    }

    /**
     * The splash screen launches on the first resume and for a new run, with newrun passed on.
     * Both flags are then cleared, so later resumes skip it. A pending location request from
     * m_bLocationSet is then sent once through the JS bridge.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (m_bNeedSplash || m_bNewRun)
        {
            Intent intent = new Intent(this, SplashActivity.class);

            if (m_bNewRun)
                intent.putExtra("newrun", "true");

            startActivity(intent);

            // 한번만 실행시키는 플래그.
            if (m_bNeedSplash)
                m_bNeedSplash = false;

            // 한번만 실행시키는 플래그.
            if (m_bNewRun)
                m_bNewRun = false; // 다음 레주메시점에서는 스플래쉬가 아닌 일반 레주메 대로 돌아가야함. 초기값 설정
        }

        if (m_bLocationSet)
        {
            m_bridge.locationRequest();
            m_bLocationSet = false; // 초기값 설정
        }
    }
}
