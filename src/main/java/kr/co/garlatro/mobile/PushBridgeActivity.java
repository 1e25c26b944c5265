/*
 * Receives push taps and incoming links, works out the page to open, forwards it to
 * MembershipPageActivity and then finishes. When MembershipPageActivity is alive, it is brought
 * forward with CLEAR_TOP and SINGLE_TOP so the extras reach its onNewIntent. Otherwise the app's
 * launch intent starts a new task with newrun set, so its onCreate reads them. Push intents pass
 * their eid and url extras on; intents with neither are treated as links and reduced to one
 * kakaoUrl value.
 */
package kr.co.garlatro.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * <PRE>
 * push / 링크 브릿지용 액티비티
 * </PRE>
 */
public class PushBridgeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.garlatro_pushbridge);

        Intent intent = getIntent();

        Intent newIntent = null;
        String strEventId = intent.getStringExtra("eid");
        String strUrl = intent.getStringExtra("url");
        String strKakaoDirectlyUrl = null;
        boolean bIsKakaoResult = false;

        // 전면 액티비티사용
        if (MembershipPageActivity.m_isAlive)
        {
            newIntent = new Intent(this, MembershipPageActivity.class);
            // setFlags replaces any flags already on the intent, and addFlags then ORs in the
            // rest, giving NO_HISTORY together with CLEAR_TOP, SINGLE_TOP and NO_ANIMATION.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // 전면 액티비티 미실행 상태 처리
        else
        {
            String packageName = "kr.co.garlatro.mobile";
            newIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // 카카오 여부
        if (strEventId == null && strUrl == null)
        {
            bIsKakaoResult = true;
            if (intent.getDataString() != null && intent.getDataString().indexOf("kr.co.garlatro.mobile://applink") > -1)
            {
                if (intent.getDataString().indexOf("linkUrl=") > -1)
                    strKakaoDirectlyUrl = intent.getDataString().substring(intent.getDataString().indexOf("linkUrl=") + "linkUrl=".length());

                // 링크가 없거나 너무 짧으면 메인으로 보낸다.
                if (strKakaoDirectlyUrl == null || strKakaoDirectlyUrl.length() < 10)
                    strKakaoDirectlyUrl = "https://www.shop.example/mobile/main";
            }
            // 기본 카카오 링크
            else if (intent.getDataString() != null && intent.getDataString().indexOf(getResources().getString(R.string.kakao_scheme)) > -1)
            {
                if(intent.getDataString().indexOf("url=") > -1)
                    strKakaoDirectlyUrl = intent.getDataString().substring(intent.getDataString().indexOf("url=") + "url=".length());
                else
                    strKakaoDirectlyUrl = "https://www.shop.example/mobile/main";
            }
            else
            {
                // Example: data ending in "?a=1&prdtCode=77&b=2" gives a detail URL whose query is
                // "prdtCode=77&b=2", because everything from "prdtCode=" onward is copied. Missing
                // data or a missing prdtCode falls back to the main page.
                String productCode = intent.getDataString();

                if (productCode == null)
                    productCode = "";

                // 상품 코드가 없으면 메인으로 보낸다.
                if (productCode.indexOf("prdtCode=") > -1)
                    strKakaoDirectlyUrl = "https://www.shop.example/mobile/product/detail?" +
                            productCode.substring(productCode.indexOf("prdtCode="));
                else
                    strKakaoDirectlyUrl = "https://www.shop.example/mobile/main";
            }
        }

        // newIntent 값 셋팅
        if (MembershipPageActivity.m_isAlive)
        {
            if (bIsKakaoResult)
                newIntent.putExtra("kakaoUrl", strKakaoDirectlyUrl);
            else
            {
                newIntent.putExtra("eid", strEventId);
                newIntent.putExtra("url", strUrl);
            }
        }
        // 미실행 상태 셋팅.
        else
        {
            if (bIsKakaoResult)
                newIntent.putExtra("kakaoUrl", strKakaoDirectlyUrl);
            else
            {
                newIntent.putExtra("eid", strEventId);
                newIntent.putExtra("url", strUrl);
            }

            // newrun makes MembershipPageActivity load these extras in initWebView and show the
            // splash with newrun on its first resume.
            newIntent.putExtra("newrun", "true");
        }

        startActivity(newIntent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // Finishing on the first resume removes this activity right after it has forwarded the
        // intent in onCreate.
        super.onResume();

        finish();
    }
}
