package com.mimenia.aoneorange.ui.recharge;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.api.ApiList;

/**
 * Loads the payment page given in the "link" extra and closes once the gateway sends the browser
 * to the success, failure or cancel address.
 */
public class PayPalWebView extends AppCompatActivity {
    /**
     * Both callbacks may report the same address; only the first one ends the screen.
     */
    private boolean mDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_webview);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String link = getIntent().getStringExtra("link");
        if (link == null) {
            finish();
            return;
        }
        WebView webView = (WebView) findViewById(R.id.WVPayPal);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A result address is handled here and not loaded.
                return checkResult(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                checkResult(url);
            }
        });
        webView.loadUrl(link);
    }

    /**
     * Returns true when url is one of the gateway's result addresses, after telling the user.
     */
    boolean checkResult(String url) {
        int message;
        if (url == null)
            return false;
        else if (url.startsWith(ApiList.API_VERIFY_PAYPAL_SUCCESS))
            message = R.string.recharge_payment_success;
        else if (url.startsWith(ApiList.API_VERIFY_PAYPAL_FAILURE))
            message = R.string.recharge_payment_failed;
        else if (url.startsWith(ApiList.API_VERIFY_PAYPAL_CANCEL))
            message = R.string.recharge_payment_cancelled;
        else
            return false;
        if (!mDone) {
            mDone = true;
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            finish();
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
