/*
 * Shows a web page whose address, optional POST body and optional title come from the launching
 * intent. Before loading, it stores the application token as a cookie for that address. The wait
 * dialog is shown while the first page loads and is hidden at 100% progress or after 15 s,
 * whichever comes first. Links stay in the view only on the starting host. The page can call back
 * through the "lg" JavaScript object to show or hide the wait dialog, clear history or leave the
 * screen.
 */
package com.qualero.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class LoginWebViewActivity extends WaitDialogActivity {

    public static final int RESULT_LOGOUT = 11;

    private WebView webview;

    /**
     * Set once by whichever comes first, full progress or the 15 s thread. After that, later page
     * loads no longer touch the wait dialog.
     */
    private boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commonwebview);
        webview = (WebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginsEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (!loaded) {
                    if (newProgress == 100) {
                        hideWaitDialog(1);
                        loaded = true;
                    } else {
                        showWaitDialog(1);
                    }
                    super.onProgressChanged(view, newProgress);
                }

            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any address containing "tel:" is ignored. Because this method always returns
                // true, the WebView never follows a link on its own.
                if (url.indexOf("tel:") < 0) {
                    Uri uri = Uri.parse(url);
                    // 本站页面留在本页，其他网站的链接交给系统浏览器打开
                    if (uri.getHost() != null && uri.getHost().equals(Uri.parse(getIntent().getStringExtra("url")).getHost())) {
                        view.loadUrl(url);
                    } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                        // Addresses with other schemes on a foreign host are dropped.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
                return true;
            }
        });
        String url = getIntent().getStringExtra("url");
        String post = getIntent().getStringExtra("post");
        // The cookie is set before the first request so that the request already carries the
        // token.
        setCookie(url);
        // Without a "post" extra the page is fetched by GET; otherwise the body is sent as UTF-8
        // bytes.
        if (post == null) {
            webview.loadUrl(url);
        } else {
            webview.postUrl(url, EncodingUtils.getBytes(post, "utf-8"));
        }
        // Page scripts reach the annotated methods below as window.lg.
        webview.addJavascriptInterface(this, "lg");

        ImageView back = (ImageView) findViewById(R.id.headback);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginWebViewActivity.this.onBackPressed();
            }
        });

        String title = getIntent().getStringExtra("title");
        // With no title, the whole header, including the back arrow, is hidden.
        if (title == null) {
            findViewById(R.id.headview).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) findViewById(R.id.headtitle);
            tv.setText(title);
        }

        // hide the wait dialog after 15 seconds if the page has not finished loading
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                } catch (Exception e) {
                }
                // If the page has already reached 100%, loaded is true and nothing more is done.
                if (!loaded) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog(1);
                            loaded = true;
                        }
                    });
                }
            }
        }).start();

    }

    private void setCookie(String url) {
        String token = ((ABDApplication) getApplication()).getToken();
        // When the application has no token, no cookie is set and the page loads without one.
        if (token != null) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, "token=" + token);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKey = true;
        // Back first steps through the WebView's history; only when there is nothing left does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack();
        } else {
            isKey = super.onKeyDown(keyCode, event);
        }

        return isKey;
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so each method posts its work with
     * runOnUiThread.
     */
    @JavascriptInterface
    public void showHD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWaitDialog(1);
            }
        });
    }

    @JavascriptInterface
    public void hideHD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideWaitDialog(1);
            }
        });
    }

    @JavascriptInterface
    public void clearH() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.clearHistory();
            }
        });
    }

    @JavascriptInterface
    public void exitH() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves through onBackPressed, not through the WebView history used by onKeyDown.
                onBackPressed();
            }
        });
    }
}
