/*
 * Full-screen page that shows the privacy policy from a remote address in a WebView, with a
 * progress bar shown until the page finishes loading. onCreate sets up the toolbar and WebView in
 * ui(), then init() installs the page listener and starts the load; init() must follow ui()
 * because its WebViewClient replaces the plain one set there.
 */
package allavio.videoringtone.incomingcall.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class ALLAVIO_PrivacyPolicyActivity extends Activity {
    private static final String PRIVACY_FILE_NAME = "privacy_policy.html";
    private Context mContext;
    private WebView webview;
    private ImageView ivBack;
    private TextView tvTitle;
    private ProgressBar progress_bar;
    private RelativeLayout relativeToolbar;
    /**
     * Address loaded by init(); it is fetched over the network, which is why the settings screen
     * checks connectivity before opening this one.
     */
    String link="https://docs.example/privacy-policy";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allavio_activity_privacy_policy);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mContext = this;
        ui();
        init();
    }

    private void ui() {
        relativeToolbar = findViewById(R.id.relative_toolbar);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        Ui.setHeight(mContext, relativeToolbar, 160);
        MyUtils.setsize(mContext, ivBack, 70, true);
        progress_bar = findViewById(R.id.progress_bar);
        // The settings below turn on JavaScript and DOM storage, allow pinch zoom with no
        // on-screen buttons, and fit wide pages to the screen through overview mode and a wide
        // viewport.
        webview = findViewById(R.id.wv_privacy_policy);
        // Force links to be opened inside WebView and not in Default Browser
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Cache and history are cleared so each opening fetches the page again and back navigation
        // starts empty.
        webview.clearCache(true);
        webview.clearHistory();
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
    }

    private void init() {
        webview.requestFocus();
        progress_bar.setVisibility(View.VISIBLE);
        // Replaces the client set in ui(), keeping links inside the WebView and hiding the
        // progress bar when a page finishes; if loading never finishes, the bar stays visible.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    progress_bar.setVisibility(View.GONE);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
        webview.loadUrl(link);
    }

    /**
     * Public with a View parameter so a layout onClick attribute can call it; it closes the page
     * like the system back key.
     */
    public void onBack(View v) {
        onBackPressed();
    }
}
