/*
 * Shows a pushed image full screen; a tap forwards the push's eid and url to
 * MembershipPageActivity and closes the popup. onCreate and onNewIntent both read the url,
 * popupImagePath and eid extras and draw the image from that file path, so a newer push replaces
 * the one on screen. Forwarding follows the same rule as PushBridgeActivity: reuse the running
 * activity through onNewIntent, or launch the app with newrun set.
 */
package kr.co.garlatro.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import kr.co.garlatro.mobile.util.DeviceHelper;

/**
 * <PRE>
 * 자체 PUSH 팝업 액티비티
 * </PRE>
 */
public class PushPopupActivity extends Activity implements View.OnClickListener
{
    private Button m_buttonFinish;
    private ImageView m_imageView;

    private String m_strPageUrl;
    private String mEventId;
    private String mPushPopupImagePath;

    /**
     * The image file is drawn as the view's background, stretched with FIT_XY.
     * BitmapFactory.decodeFile returns null when the path is null or the file cannot be decoded,
     * which leaves the drawable empty.
     */
    private void setupViews()
    {
        setContentView(R.layout.garlatro_push_popup);

        m_buttonFinish = (Button) findViewById(R.id.finishBtn);
        m_buttonFinish.setOnClickListener(this);

        m_imageView = (ImageView)findViewById(R.id.imageViewLayout);
        m_imageView.setOnClickListener(this);

        Bitmap bitmap = BitmapFactory.decodeFile(mPushPopupImagePath);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        m_imageView.setBackground(drawable);
        m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * The finish button and the image share this handler, so tapping either one opens the pushed
     * page.
     */
    public void onClick(View v)
    {
        Intent newIntent = null;

        if (MembershipPageActivity.m_isAlive)
        {
            newIntent = new Intent(this, MembershipPageActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            newIntent.putExtra("eid", mEventId);
            newIntent.putExtra("url", m_strPageUrl);
        }
        else
        {
            String packageName = "kr.co.garlatro.mobile";
            newIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Unlike PushBridgeActivity, this path also adds CLEAR_TOP, SINGLE_TOP and
            // NO_ANIMATION on top of NEW_TASK.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            newIntent.putExtra("eid", mEventId);
            newIntent.putExtra("url", m_strPageUrl);
            newIntent.putExtra("newrun", "true");
        }

        startActivity(newIntent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // bundle 데이터를 넣어줘야 하는 부분.
        m_strPageUrl = getIntent().getStringExtra("url");
        mPushPopupImagePath = getIntent().getStringExtra("popupImagePath");
        mEventId = getIntent().getStringExtra("eid");

        // Portrait is locked only when DeviceHelper reports a tablet.
        if (DeviceHelper.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setupViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Relies on m_imageView having been set up by onCreate, since this activity instance is being
     * reused.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        m_strPageUrl = intent.getStringExtra("url");
        mPushPopupImagePath = intent.getStringExtra("popupImagePath");
        mEventId = intent.getStringExtra("eid");

        Bitmap bitmap = BitmapFactory.decodeFile(mPushPopupImagePath);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        m_imageView.setBackground(drawable);
        m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
