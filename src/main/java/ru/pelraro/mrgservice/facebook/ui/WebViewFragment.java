/*
 * Shows a Facebook web dialog in a DialogFragment with an embedded WebView. On attach, the
 * fragment builds a controller from its arguments, chosen by dialog type. The view then loads the
 * controller's URL in a WebView with JavaScript, DOM storage and cookies enabled. Each navigation
 * asks the controller whether to override loading, and Back dismisses both the controller and the
 * dialog. Page console messages are written to the log.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class WebViewFragment extends DialogFragment implements WebViewInterface {

    // Constants
    public static final String AUTHORITY = "m.facebook.com";
    public static final String DIALOG_TYPE_KEY = "DIALOG_TYPE";
    public static final String LOGIN_DIALOG = "LOGIN";
    public static final String SHARE_REQUEST_DIALOG = "SHARE";
    public static final String GAME_REQUEST_DIALOG = "REQUEST";
    public static final String GRAPH_VERSION = "v6.0";
    public static final String URL_SCHEME = "https";
    public static final String DIALOGPATH = "dialog/";
    public static final String WEB_DIALOG_BASE_URL = URL_SCHEME + "://" + AUTHORITY + "/" + DIALOGPATH;

    private WebView webView;
    private WebViewController webViewController;

    public WebViewFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controller must exist before onCreateView reads its URL. The arguments must be set,
        // because createController reads the dialog type from them.
        webViewController = createController(getArguments());
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);

        webView = view.findViewById(R.id.webview);
        setupWebView();

        // setupWebView runs before loadUrl, so the client and settings already apply to the first
        // page.
        webView.loadUrl(webViewController.getUrl());
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                // Back goes to the controller and then closes the fragment, in place of the
                // dialog's default cancel.
                webViewController.dismiss();
                dismiss();
            }
        };
    }

    private WebViewController createController(Bundle bundle) {
        // The mapping matches the custom tab activity, but with WEB_VIEW as the mode name: LOGIN,
        // SHARE, and any other value becomes a game request.
        String action = bundle.getString(DIALOG_TYPE_KEY);
        if (LOGIN_DIALOG.equals(action)) {
            return new LoginController(this, "WEB_VIEW", bundle);
        }
        if (SHARE_REQUEST_DIALOG.equals(action)) {
            return new ShareController(this, bundle);
        }
        return new GameRequestController(this, "WEB_VIEW", bundle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // These two cookie settings apply to the whole app's CookieManager, so they affect every
        // WebView, not only this one.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // Third-party cookie control exists only from Lollipop (API 21) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 1 is the lowest allowed value, so the WebView enforces no larger minimum font size.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        // Safe Browsing control exists only from Oreo (API 26) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private class LoginWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL, so the controller decides
            // which URLs the WebView may load.
            return webViewController.shouldOverrideUrlLoading(url);
        }
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("MRGSFacebookLogin Console " +
                    String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));

            // Calling super keeps the default handling of the message after it is logged.
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
