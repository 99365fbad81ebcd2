/*
 * Turns an activity into a web page viewer. Construction replaces the content view, sets up the
 * title bar, WebView settings, progress bar and error view, and then loads the url. Link clicks
 * either load in the same WebView or open an external browser, depending on useInAppBrowser. A
 * load error swaps the WebView for the error view, and its refresh button swaps back and reloads.
 * The activity forwards key presses to onKeyDown so Back walks the page history.
 */
package jp.quatenex.linecamera.android.share.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.share.util.IntentStarter;

public class WebviewHelper {
    
    protected static final LogObject LOG = new LogObject("njapp");
    private View errorView;
    private WebView webView;
    private Activity owner;
    private int titleResId;
    /**
     * The refresh button reloads this starting url, not the last page the user visited.
     */
    String url;
    private final boolean useInAppBrowser;
        
    /**
     * init runs from the constructor, so creating the helper immediately replaces the owner's
     * content view and starts loading.
     */
    public WebviewHelper(Activity owner, int titleResId, String url, boolean useInAppBrowser) {
        this.owner = owner;
        this.titleResId = titleResId;
        this.url = url;
        this.useInAppBrowser = useInAppBrowser;
        init();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "SetJavaScriptEnabled" })
    private void init() {
        owner.setContentView(R.layout.linecam_webview);
        // Passing -1 for both buttons hides the left and right title buttons.
        TitleHelper.setTitleBar(owner, titleResId, -1, -1);
        errorView = owner.findViewById(R.id.error_layout);
        errorView.setVisibility(View.GONE);
        
        Button btn = (Button) owner.findViewById(R.id.refresh_btn);
        // Reverses what onReceivedError does: it reloads the starting url and shows the WebView in
        // place of the error view.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(url);
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }
        });
        
        final ProgressBar progressBar = (ProgressBar) owner.findViewById(R.id.progress_bar);
        SkinHelper.updateProgressBar(progressBar);
        
        webView = (WebView) owner.findViewById(R.id.webview);
        WebSettings ws = webView.getSettings();
        
        ws.setJavaScriptEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setNeedInitialFocus(false);
        ws.setDomStorageEnabled(true);

        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);

        // Appends the app's HTTP client user agent to the WebView default, so pages see both. The
        // assert requires that the client user agent is already set.
        String ua = ws.getUserAgentString();
        AssertException.assertNotNull(HandyHttpClientImpl.userAgent);
        ua += " " + HandyHttpClientImpl.userAgent;
        ws.setUserAgentString(ua);
        
        webView.setWebViewClient(getWebViewClient());
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides once progress reaches its max; since WebView reports progress from
                // 0 to 100, a layout max above 100 would keep it visible.
                if(newProgress >= progressBar.getMax()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                
                super.onProgressChanged(view, newProgress);
            }
        });
        
        webView.loadUrl(url);
    }
    
    private WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isStartedExternalBrowser = false;
                if(useInAppBrowser) {
                    view.loadUrl(url);
                } else {
                    IntentStarter.startBorwserWithUrl(owner, url);
                    isStartedExternalBrowser = true;
                }
                
                return isStartedExternalBrowser;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(AppConfig.isDebug()) {
                    LOG.debug("== onPageStarted " + url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if(AppConfig.isDebug()) {
                    LOG.debug("== onReceivedError");
                }
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                CustomToastHelper.showWarn(owner, R.string.exception_network);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(AppConfig.isDebug()) {
                    LOG.debug("== onPageFinished " + url);
                }
            }
        };
    }
    
    /**
     * Returns true only when Back was used to go back in the WebView history, so the caller can
     * fall back to its default Back handling otherwise.
     */
    public boolean onKeyDown(int keyCode) {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        }
        return handled;
    }
}
