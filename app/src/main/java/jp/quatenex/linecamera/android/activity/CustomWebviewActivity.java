/*
 * Runs an in-app web browser and the static helpers that launch it. The loadUrl helpers check on a
 * background task whether the in-app browser can run, then open either it or an external browser.
 * onCreate builds the toolbar, the error view and a WebView that loads the "url" extra. A
 * WebViewClient sends app-scheme links to SchemeDispatcher and other links through UrlHandler, and
 * keeps the forward and back buttons in step with history. A nested WebChromeClient moves
 * fullscreen video into a separate container and back, and lifecycle callbacks pause, resume and
 * finally destroy both the WebView and any video.
 */
package jp.quatenex.linecamera.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.CustomWebviewHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.common.android.utils.util.UrlHandler;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.controller.SchemeDispatcher;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.CameraBitmapSaver;
import jp.quatenex.linecamera.android.common.util.FileDownloader;

public class CustomWebviewActivity extends BaseActivity {

	private static final LogObject LOG = new LogObject("CustomWebview");

	/**
	 * Intent extra key that onCreate reads to get the first URL to load.
	 */
	public static final String PARAM_URL = "url";
	/**
	 * Passed on by the loadUrl overloads that take no request code.
	 */
	static final int INVALID_REQUEST_CODE = -1;

	/**
	 * Result codes set by setFinishIntentResultValue when back leaves the activity: FINISHED once
	 * any onPageFinished has fired, NOT_FINISHED otherwise.
	 */
	public static final int RESULT_PAGE_LOAD_FINISHED = 0x0010;
	public static final int RESULT_PAGE_LOAD_NOT_FINISHED = 0x0011;

	/**
	 * Context menu item ids; menuClickListener switches on them.
	 */
	private static final int ID_SAVE_IMAGE = 1;
	private static final int ID_OPEN_LINK = 2;
	private static final int ID_COPY_IMAGE = 3;

	/**
	 * Loaded by releaseWebView just before the WebView is destroyed.
	 */
	private static final String BLANK_URL = "about:blank";

	/**
	 * shouldOverrideUrlLoading asks this handler to start an activity for a URL before the WebView
	 * loads it itself.
	 */
	private UrlHandler urlHandler = new UrlHandler(this);

	private WebView webView;

	private String initUrl;

	private View errorView;

	private TextView titleTv;

	private ProgressBar progressBar;

	/**
	 * Created in findWebView and set to null by releaseWebView, which is why pauseVideoView and
	 * resumeVideoView check for null.
	 */
	private FullscreenableChromeClient webChromeClient;

	/**
	 * The normal container holds the WebView, and the fullscreen container receives the page's
	 * custom video view; the chrome client switches which one is visible.
	 */
	private LinearLayout fullScreenVideoviewContainer;
	private LinearLayout normalWebviewContainer;

	private View forwardBtn;
	private View backwardBtn;

	/**
	 * Set on the first onPageFinished and never cleared, so it decides the result code for the
	 * rest of the activity's life.
	 */
	private boolean isPageLoadFinished;

	/**
	 * pauseWebView and resumeWebView check and flip isPaused while holding sync, so each state
	 * change happens once. Because it starts false, the first onResume does nothing to the
	 * WebView.
	 */
	private boolean isPaused = false;
	private Object sync = new Object();

	/**
	 * Static, so the icon-database setup in onCreate is skipped by later instances once it has
	 * been set. Volatile, so the write from the background thread is seen by other threads.
	 */
	static volatile boolean webIconDatabaseInited = false;

	public static void loadUrl(Activity owner, String url) {
		loadUrl(owner, url, INVALID_REQUEST_CODE, null);
	}

	public static void loadUrl(final Activity owner, final String url, final Runnable onFailed) {
		loadUrl(owner, url, INVALID_REQUEST_CODE, onFailed);
	}

	public static void loadUrl(final Activity owner, final String url, final int requestCode) {
		loadUrl(owner, url, requestCode, null);
	}

	/**
	 * ableToRunInAppBrowser runs off the UI thread inside SimpleProgressAsyncTask. onResult then
	 * opens the in-app or the external browser depending on that result, and onFailed runs only
	 * when the chosen opener returns false.
	 */
	public static void loadUrl(final Activity owner, final String url, final int requestCode, final Runnable onFailed) {
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				return CustomWebviewHelper.ableToRunInAppBrowser(owner);
			}

			@Override
			public void onResult(boolean result, Exception e) {
				boolean successOnTrigger;
				if (result) {
					successOnTrigger = CustomWebviewHelper.openAtInAppBrowser(owner, url, requestCode);
				} else {
					successOnTrigger = CustomWebviewHelper.openAtExternalBrowser(owner, url, requestCode);
				}

				if (!successOnTrigger && onFailed != null) {
					onFailed.run();
				}
			}
		});

		task.executeOnMultiThreaded();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campaign_webview);

		// The icon database is opened only on API 18 and lower, but the flag is set on every
		// version so the check is skipped afterwards.
		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!webIconDatabaseInited) {
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
					}
					webIconDatabaseInited = true;
				}
			}
		});

		// Must be read before findWebView, which loads it.
		initUrl = getIntent().getStringExtra(PARAM_URL);
		// findView has to run first because the WebView callbacks set up in findWebView use
		// titleTv, progressBar, errorView and the navigation buttons.
		findView();
		findWebView();

		// Enables the long-press menu that onCreateContextMenu builds for images.
		registerForContextMenu(webView);
	}

	private void findView() {

		titleTv = (TextView) findViewById(R.id.title_tv);

		errorView = findViewById(R.id.error_layout);
		// Hidden until onReceivedError shows it; reload hides it again.
		errorView.setVisibility(View.GONE);

		forwardBtn = findViewById(R.id.forward_btn);
		backwardBtn = findViewById(R.id.backward_btn);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		SkinHelper.updateProgressBar(progressBar);

		ResType.IMAGE.apply(StyleGuide.WEB_VIEW_BTN,
				backwardBtn,
				forwardBtn,
				findViewById(R.id.reload_btn),
				findViewById(R.id.share_btn));

		// Calls reload, which also makes the WebView visible again after an error.
		Button refreshBtn = (Button)findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
		ResType.BG.apply(StyleGuide.FG02_10, Option.DEFAULT, refreshBtn);

		ResType.IMAGE.apply(StyleGuide.FG05_01_40, (View) findViewById(R.id.error_image));

	}

	private void findWebView() {

		normalWebviewContainer = (LinearLayout) findViewById(R.id.non_video_webview_container);
		// The WebView container starts visible and the video container hidden; onShowCustomView
		// and onHideCustomView swap them.
		normalWebviewContainer.setVisibility(View.VISIBLE);

		fullScreenVideoviewContainer = (LinearLayout) findViewById(R.id.fullscreen_videoview_container);
		fullScreenVideoviewContainer.setVisibility(View.GONE);

		// This anonymous subclass adds popup windows, load progress and the page title on top of
		// the fullscreen video handling.
		webChromeClient = new FullscreenableChromeClient(this, normalWebviewContainer, fullScreenVideoviewContainer) {

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				// With multiple windows enabled in setWebViewSetting, a page that opens a new
				// window gets a fresh WebView through the transport message. Returning true
				// reports that the window was created. The new WebView is not added to any layout
				// here.
				WebView newWebView = new WebView(view.getContext());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// With a max of 100, progress 40 shows the bar at 40, and progress 100 hides it.
				if (newProgress >= progressBar.getMax()) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleTv.setText(title);
				super.onReceivedTitle(view, title);
			}
		};

		webView = (WebView) findViewById(R.id.webview);
		// Long clicks are needed for the image context menu.
		webView.setLongClickable(true);

		// Clients and settings are in place before loadUrl, so the first load already goes through
		// them.
		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(this.webChromeClient);

		WebSettings ws = webView.getSettings();
		setWebViewSetting(ws);

		webView.loadUrl(initUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewSetting(WebSettings ws) {
		// Appends the app's user-agent string to the WebView's default, separated by a space; it
		// is asserted non-null first.
		String original = ws.getUserAgentString();
		AssertException.assertNotNull(HandyHttpClientImpl.userAgent);
		ws.setUserAgentString(original + " " + HandyHttpClientImpl.userAgent);

		ws.setNeedInitialFocus(false);

		ws.setLoadWithOverviewMode(true);
		ws.setBuiltInZoomControls(true);

		ws.setSupportZoom(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setJavaScriptEnabled(true);

        ws.setDomStorageEnabled(true);

        // Supporting multiple windows is what sends window.open calls to onCreateWindow above.
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
        ws.setDisplayZoomControls(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resumeWebView acts only if pauseWebView ran earlier. resumeVideoView re-shows the custom
		// view if a callback is still held.
		resumeWebView();
		resumeVideoView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseWebView();
		// false keeps the video's playback alive so it can resume; onDestroy passes true to stop
		// it.
		pauseVideoView(false);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		unregisterForContextMenu(webView);
		// pauseVideoView must run before releaseWebView, because releaseWebView sets
		// webChromeClient to null and pauseVideoView then does nothing.
		pauseWebView();
		pauseVideoView(true);
		releaseWebView();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super so it is delivered when back finishes the activity.
		setFinishIntentResultValue();
		super.onBackPressed();
	}

	private void resumeWebView() {

		synchronized (sync) {

			if (!isPaused) {
				return;
			}

			// On API 11 and above the public WebView.onResume is used; older versions go through
			// reflection in toggleWebViewState.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onResume();
			} else {
				toggleWebViewState(true);
			}
			isPaused = false;
		}
	}

	/**
	 * Returns true only when this call did the pausing. It returns false if the WebView was
	 * already paused or an exception was logged; in the second case isPaused stays false, so a
	 * later call tries again.
	 */
	private boolean pauseWebView() {

		boolean paused = false;
		synchronized (sync) {

			if (isPaused) {
				return paused;
			}

			try {
				// Loading is stopped before the pause so no page keeps loading in the background.
				webView.stopLoading();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					webView.onPause();
				} else {
					toggleWebViewState(false);
				}
				isPaused = true;
				paused = true;

			} catch (Exception e) {
				LOG.warn(e);
			}

			return paused;
		}
	}

	private void releaseWebView() {
		if (webView != null) {
			try {
				webView.clearHistory();
				webView.clearFormData();
				webView.clearCache(true);
				// The blank page is loaded, then the view is detached and destroyed. An exception
				// at any step is logged and the rest of the steps are skipped.
				webView.loadUrl(BLANK_URL);
				ViewGroup parent = (ViewGroup)webView.getParent();
				if (parent != null) {
					parent.removeView(webView);
				}
				webView.removeAllViews();
				// Drops the chrome client's activity reference before the WebView is destroyed.
				webChromeClient.release();
				webChromeClient = null;
				webView.destroy();
				webView = null;
				LOG.debug("== releaseWebView");
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

	/**
	 * Pauses a playing video, stops playback as well when stop is true, leaves fullscreen and
	 * calls onCloseWindow. Returns true unless an exception was logged. goBack calls it with false
	 * just to leave fullscreen.
	 */
	private boolean pauseVideoView(boolean stop) {
		boolean paused = false;
		if (webChromeClient != null) {
			try {
				webChromeClient.pauseVideoView();
				if (stop) {
					webChromeClient.releaseVideoView();
				}
				webChromeClient.onHideCustomView();
				webChromeClient.onCloseWindow(webView);
				paused = true;
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
		return paused;
	}

	private void resumeVideoView() {
		if (webChromeClient != null) {
			try {
				webChromeClient.resumeVideoView(webView);
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

	private void setFinishIntentResultValue() {
		if (isPageLoadFinished) {
			setResult(RESULT_PAGE_LOAD_FINISHED);
		} else {
			setResult(RESULT_PAGE_LOAD_NOT_FINISHED);
		}
	}

	@SuppressWarnings("rawtypes")
	private void toggleWebViewState(boolean resume) {
	  if (webView != null) {
	    try {
	      Class c = Class.forName("android.webkit.WebView");
	      Method m = c.getMethod((resume ? "onResume" : "onPause"), (Class[]) null);
	      m.invoke(webView, (Object[]) null);
	    } catch (Exception e) {
	      LOG.error(e);
	    }
	  }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (outState != null) {
			// The WebView's state goes into the same bundle as the activity's own state.
			webView.saveState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			// Clearing history right after the restore empties the back list. Back then falls
			// through goBack to onBackPressed unless new pages have been visited since.
			webView.clearHistory();
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The hit test is read again at click time; for the image types that built the menu,
			// its extra is the image URL.
			WebView.HitTestResult result = webView.getHitTestResult();
			final String url = result.getExtra();
			switch (item.getItemId()) {
				case ID_SAVE_IMAGE:
					browserSaveImage(url);
					break;
				case ID_OPEN_LINK:
					browserOpenLink(url);
					break;
				case ID_COPY_IMAGE:
					browserCopyImageUrlToClipboard(url);
					break;
			}
			return true;
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		WebView.HitTestResult result = webView.getHitTestResult();
		// The menu is built only for image and image-link hits. The copy item is added only on API
		// 11 and above, to match the ClipboardManager API used when copying.
		if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			menu.setHeaderTitle(result.getExtra());
			menu.add(0, ID_SAVE_IMAGE, 0, R.string.browser_save_image).setOnMenuItemClickListener(menuClickListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menu.add(0, ID_COPY_IMAGE, 0, R.string.browser_copy_image).setOnMenuItemClickListener(menuClickListener);
			}
			menu.add(0, ID_OPEN_LINK, 0, R.string.browser_open_link).setOnMenuItemClickListener(menuClickListener);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	protected void browserOpenLink(final String url) {
	    LOG.debug("browserOpenLink-" + url);
		// Loads the URL into this same WebView, so it goes through shouldOverrideUrlLoading like
		// any other navigation.
		webView.loadUrl(url);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void browserCopyImageUrlToClipboard(final String url) {
	    LOG.debug("browserCopyImage-" + url);
	    // The URL is copied as plain text under the label "text".
	    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clipData = ClipData.newPlainText("text", url);

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        clipboard.setPrimaryClip(clipData);
	    }
	}

    protected void browserSaveImage(final String url) {
    	LOG.debug("browserSaveImage-" + url);
    	// The file is named by getDefaultName, not from the URL, and lands in CameraBitmapSaver's
    	// save directory.
    	final String fileName = getDefaultName();
		final String localFilePath = CameraBitmapSaver.getSaveDirectory() + "/" + fileName;
		// Download and album registration run on a one-off single-thread executor, off the UI
		// thread.
		ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				FileDownloader.downloadFile(url, localFilePath);
				CameraBitmapSaver.registerAlbum(getApplicationContext(), fileName, localFilePath, 0);
			}
		});
		// Shutting down right after execute still lets the submitted task finish; after that the
		// thread ends and the executor accepts no more work.
		executor.shutdown();
    }

    private String getFileName(String url) {
    	if (StringUtils.isEmpty(url)) {
    		return getDefaultName();
    	}
		int slashIndex = -1;
		for (int i = 0; i < url.length(); i++) {
			if (url.charAt(i) == '/') {
				slashIndex = i;
			}
		}
		if (slashIndex > 0) {
			return url.substring(slashIndex + 1);
		}
    	return getDefaultName();
    }

	private String getDefaultName() {
		Date today = new Date();
		// The pattern gives names of the form yyyy-MM-dd-HH-mm-ss_download.jpg. Locale.ENGLISH
		// keeps the digits the same whatever the device locale is.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		return date.format(today) + "_download.jpg";
	}

	public void onClickRefreshBtn(View v) {
		reload();
	}

	/**
	 * Undoes what onReceivedError did; if the reload fails again, onReceivedError hides the
	 * WebView again.
	 */
	private void reload() {
		if (webView != null) {
			webView.reload();
			webView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
		}
	}

	public void onClickShareBtn(View v) {
		// Shares the current URL and page title through a chooser; a failure to start it is
		// logged.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
		send.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
		try {
			startActivity(Intent.createChooser(send, getString(R.string.share)));
		} catch (Exception e) {
		    LOG.warn(e);
		}
	}

	public void onClickBackwardBtn(View v) {

		// Even with history available, goBack can still close the activity once the duplicate
		// count has run out.
		if (webView.canGoBack()) {
			goBack();
		}
	}

	/**
	 * urlGoBack holds the URL left on the last history step. urlGoBackDuplicateCount counts how
	 * many times in a row onPageFinished has landed back on that same URL.
	 */
	private String urlGoBack;
	private int urlGoBackDuplicateCount = 0;
	/**
	 * In fullscreen this only leaves the video; otherwise it steps back through history while the
	 * count is at most 2, and if not it closes the activity. Example: when every back press ends
	 * on the URL it left, the count goes 1, 2, 3, and on the fourth press 3 > 2 calls
	 * onBackPressed instead of looping.
	 */
	private void goBack() {
		if (webView != null) {
			if (webChromeClient.isFullScreenMode()) {
				LOG.debug("goBack - pause to play");
				pauseVideoView(false);
			} else if (webView.canGoBack() && (urlGoBackDuplicateCount <= 2)) {
				String url = webView.getUrl();
				// The count resets when the page being left differs from the previous one, so it
				// only tracks back presses that keep returning to the same page.
				if (urlGoBack != null && !urlGoBack.equals(url)) {
					urlGoBackDuplicateCount = 0;
				}
				urlGoBack = url;
				LOG.debug("goBack - on web history - url:" + urlGoBack);
				webView.goBack();
				// Buttons are updated right away; onPageStarted and onPageFinished update them
				// again once the history settles.
				refreshBtn();
			} else {
				LOG.debug("goBack - onBackPressed");
				onBackPressed();
			}
		}
	}

	public void onClickForwardBtn(View v) {

		if (webView.canGoForward()) {
			// Moving forward resets the count that guards back navigation.
			urlGoBackDuplicateCount = 0;
			webView.goForward();
			refreshBtn();
		}
	}

	private WebViewClient getWebViewClient() {

		return new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LOG.debug("== shouldOverrideUrlLoading :" + url);

				boolean handled = true;
				if (SchemeDispatcher.getInstance().isLineCameraScheme(url)) {
					SchemeDispatcher.getInstance().process(CustomWebviewActivity.this, url);
					finish();
				} else if (!urlHandler.startActivityForUrl(url)) {
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				return handled;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LOG.debug("== onPageStarted :" + url);
				refreshBtn();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On any load error the page is swapped for the error layout and a network warning
				// toast is shown.
				super.onReceivedError(view, errorCode, description, failingUrl);
				LOG.debug("== onReceivedError / desc:" + description + " at " + failingUrl);

				if (webView != null) {
					webView.setVisibility(View.GONE);
				}

				if (errorView != null) {
					errorView.setVisibility(View.VISIBLE);
				}

				CustomToastHelper.showWarn(CustomWebviewActivity.this, R.string.exception_network);
				refreshBtn();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Marks the load as finished for the result code and updates the duplicate count
				// before the buttons are refreshed.
				super.onPageFinished(view, url);
				LOG.debug("== onPageFinished :" + url + "/urlGoBack:" + urlGoBack + "/count:" + urlGoBackDuplicateCount);
				isPageLoadFinished = true;
				checkUrlGoBackDuplicate(url);
				refreshBtn();
			}

			private void checkUrlGoBackDuplicate(String url) {
				if (urlGoBack != null && urlGoBack.equals(url)) {
					urlGoBackDuplicateCount++;
				} else {
					urlGoBackDuplicateCount = 0;
				}
			}
		};
	}

	protected void refreshBtn() {
		if (webView != null) {
			// Each button is enabled only when the WebView has history in that direction.
			forwardBtn.setEnabled(webView.canGoForward());
			backwardBtn.setEnabled(webView.canGoBack());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consume = false;
		// The back key is always consumed while the WebView exists and is routed through goBack,
		// so onBackPressed is reached only through goBack's last branch.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
			goBack();
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}

		return consume;
	}

	/**
	 * Static nested, so it reaches the activity only through its activity field, which release
	 * clears. Custom views go into videoContentView while webContentView is hidden, with landscape
	 * forced and fullscreen window flags set; onHideCustomView reverses all of this and forces
	 * portrait. Below API 11 it also captures the VideoView and listens for its MediaPlayer
	 * events.
	 */
	public static class FullscreenableChromeClient extends WebChromeClient
		implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

        /**
         * MATCH_PARENT for both width and height, so the video covers the container.
         */
        private static final FrameLayout.LayoutParams COVER_SCREEN_FRAME_PARAMS = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		/**
		 * customView and customViewCallback are non-null while a custom view is shown, and
		 * onHideCustomView clears them. videoView is set only on the pre-API-11 path; mediaPlay is
		 * set in onPrepared.
		 */
		private View customView;
		private CustomViewCallback customViewCallback;
		private VideoView videoView;
		private MediaPlayer mediaPlay;
		private LinearLayout videoContentView;
		private LinearLayout webContentView;
		protected Activity activity = null;


		public FullscreenableChromeClient(Activity activity, LinearLayout normalWebview, LinearLayout fullscreenVideoView) {
			this.activity = activity;
			webContentView = normalWebview;
			videoContentView = fullscreenVideoView;
		}


		/**
		 * toggledFullscreen and the show and hide handlers dereference activity, so they need to
		 * run before this.
		 */
		public void release() {
			activity = null;
		}

		public void pauseVideoView() {
			// Pauses only a video that can pause and is playing, so it is safe to call repeatedly.
			if ((videoView != null) && videoView.canPause() && videoView.isPlaying()) {
				videoView.pause();
			}
		}

		public void releaseVideoView() {

			if (videoView != null) {
				videoView.stopPlayback();
			}
		}

		/**
		 * Re-enters the two-argument onShowCustomView when a callback is still held, then restarts
		 * the captured VideoView if there is one. An IllegalStateException from start falls back
		 * to resume.
		 */
		public void resumeVideoView(WebView webview) {
			if (customViewCallback != null) {
				onShowCustomView(webview, customViewCallback);
			}

			if (videoView != null) {
				try {
					videoView.start();
				} catch (IllegalStateException e) {
					videoView.resume();
				}
			}
		}

		/**
		 * True when the video container is visible with a custom view and callback held.
		 * Otherwise, if a MediaPlayer has been prepared, it is true only while that player is
		 * playing. In every other case it is false.
		 */
		public boolean isFullScreenMode() {
			boolean fullScreenMode = false;
			if (videoContentView != null &&
					videoContentView.getVisibility() == View.VISIBLE &&
					customView != null &&
					customViewCallback != null) {
				fullScreenMode = true;
			} else if (mediaPlay != null) {
				fullScreenMode = mediaPlay.isPlaying();
			}
			return fullScreenMode;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			LOG.debug("onPrepared - MediaPlayer:" + mp);
			// Kept so isFullScreenMode can ask whether playback is running; onHideCustomView
			// clears it.
			mediaPlay = mp;
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int progress) {
			LOG.debug("onBufferingUpdate - MediaPlayer:" + mp + "/progress:" + progress);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			LOG.debug("onError - MediaPlayer:" + mp + "/what:" + what + "/extra:" + extra);
			// Returning false reports the error as unhandled, so MediaPlayer goes on to call
			// onCompletion.
			return false;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			LOG.debug("onCompletion - MediaPlayer:" + mp);
			// When playback ends, the video is paused and fullscreen is left.
			pauseVideoView();
			onHideCustomView();
		}

		@Override
		public void onShowCustomView(View customview, int requestedOrientation, CustomViewCallback callback) {
			LOG.debug("onShowCustomView - called > customview:" + customview + "/requestedOrientation:" + requestedOrientation);
			// On API 11 and above, a second custom view arriving while one is already shown is
			// dismissed at once through its own callback and super is not called. Below API 11,
			// only super runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}

				customView = customview;
				customViewCallback = callback;

				webContentView.setVisibility(View.GONE);
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				customview.setLayoutParams(COVER_SCREEN_FRAME_PARAMS);
				videoContentView.addView(customview, COVER_SCREEN_FRAME_PARAMS);
				videoContentView.setVisibility(View.VISIBLE);
				videoContentView.bringToFront();

				toggledFullscreen(true);
			}

			super.onShowCustomView(customview, requestedOrientation, callback);
		}

		@Override
		public void onShowCustomView(View customview, CustomViewCallback callback) {
			// Unlike the three-argument version, there is no check here for a custom view that is
			// already shown.
			super.onShowCustomView(customview, callback);
			LOG.debug("onShowCustomView - called > customview:" + customview);

			customView = customview;
			customViewCallback = callback;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Below API 11 the video arrives as a FrameLayout whose focused child is a
				// VideoView. Registering this object as its listener feeds onPrepared,
				// onCompletion and onError.
				if (customview instanceof FrameLayout) {

					FrameLayout frame = (FrameLayout) customview;
					if (frame.getFocusedChild() instanceof VideoView) {
						VideoView video = (VideoView) frame.getFocusedChild();
						video.setOnPreparedListener(this);
						video.setOnCompletionListener(this);
						video.setOnErrorListener(this);
						videoView = video;
					}
				}
			}

			webContentView.setVisibility(View.GONE);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			videoContentView.addView(customview, COVER_SCREEN_FRAME_PARAMS);
			videoContentView.setVisibility(View.VISIBLE);
			videoContentView.bringToFront();

			toggledFullscreen(true);

			if (videoView != null) {
				videoView.start();
			}
		}

		@Override
		public void onHideCustomView() {
			LOG.debug("onHideCustomView");
			// Does nothing when no custom view is shown, so the repeated calls from pauseVideoView
			// and onCompletion are harmless.
			if (customView == null) {
				return;
			}

			toggledFullscreen(false);

			videoContentView.setVisibility(View.GONE);
			videoContentView.removeView(customView);

			if (customViewCallback != null) {
				if (!customViewCallback.getClass().getName().contains(".chromium.")) {
					// Chromium callbacks are not notified here
					customViewCallback.onCustomViewHidden();
				}
			}

			customViewCallback = null;
			customView = null;
			mediaPlay = null;

			// Portrait is forced here, not the orientation that was in place before fullscreen.
			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			webContentView.setVisibility(View.VISIBLE);
		}

		public void toggledFullscreen(boolean fullscreen) {
			// Reads, modifies and writes back the window attributes to set or clear fullscreen and
			// keep-screen-on together. On API 14 and above it also sets the decor view's system UI
			// visibility to match.
			Window window = activity.getWindow();
			if (fullscreen) {
				WindowManager.LayoutParams attrs = window.getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				window.setAttributes(attrs);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					window.getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
				}

			} else {
				WindowManager.LayoutParams attrs = window.getAttributes();
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				window.setAttributes(attrs);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
	}
}
