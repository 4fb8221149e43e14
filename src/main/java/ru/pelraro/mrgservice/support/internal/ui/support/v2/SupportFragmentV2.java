/*
 * Shows the support web page in a WebView and connects it to the hosting activity and to file
 * downloads. The presenter is set through setPresenter and is asked to authenticate once the view
 * exists. It answers with onLogin, which sets a cookie and loads the page, or with onError and
 * finish. Downloads started by the page go to FileDownloaderActivity, and the start and completion
 * broadcasts received between onStart and onStop are passed back to the page as JavaScript events.
 * Closing by back press, a "#/close" URL or finish sends MyGamesSupportActivity.CALLBACK and
 * finishes the activity.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.common.CompleteDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.common.StartDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.ui.BaseFragment;
import ru.pelraro.mrgservice.support.internal.ui.support.MyGamesSupportActivity;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class SupportFragmentV2 extends BaseFragment implements DownloadListener, CompleteDownloadFileReceiver.OnCompleteDownloadListener,
        StartDownloadFileReceiver.OnStartDownloadListener, SupportContractV2.View, UploadFileChromeClient.OnUploadFileListener {

    public static final String TAG = "SupportFragmentV2";
    /**
     * Event name given as the first argument of dispatchMrgsEvent, for both the start and the
     * completion notifications.
     */
    private static final String EVENT_FILE_DOWNLOAD = "file_download";

    private WebView webView;
    private ProgressBar loaderView;
    private UploadFileChromeClient chromeClient;

    /**
     * Stays null until setPresenter is called, so every use below checks it first.
     */
    @Nullable
    private SupportContractV2.Presenter presenter;

    /**
     * Both receivers report to this fragment. They are registered in onStart and unregistered in
     * onStop.
     */
    private StartDownloadFileReceiver startDownloadFileReceiver = new StartDownloadFileReceiver(this);
    private CompleteDownloadFileReceiver completeDownloadFileReceiver = new CompleteDownloadFileReceiver(this);

    public static SupportFragmentV2 newInstance() {
        return new SupportFragmentV2();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        webView = v.findViewById(R.id.web_view);
        loaderView = v.findViewById(R.id.loader_view);


        setUpWebView();

        // Runs after setUpWebView because auth can call onLogin right away when a preset code
        // exists, and onLogin needs webView and loaderView.
        if (presenter != null) {
            presenter.auth();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Context context = getContext();
        // With no context nothing is registered; onStop makes the same check before unregistering.
        if (context == null) {
            return;
        }
        final IntentFilter startFilter = new IntentFilter(StartDownloadFileReceiver.ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(startDownloadFileReceiver, startFilter);
        // Download completion comes from the system DownloadManager, so this receiver goes on the
        // context, while the start event is an in-process local broadcast.
        final IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(completeDownloadFileReceiver, completeFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        final Context context = getContext();
        if (context == null) {
            return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(startDownloadFileReceiver);
        context.unregisterReceiver(completeDownloadFileReceiver);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Cookies are enabled before any page loads so the oprdev cookie from onLogin and the
        // site's own cookies are kept; third-party cookie acceptance exists only from API 21.
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        // Kept in a field because onActivityResult must hand chooser results back to this same
        // client.
        chromeClient = new UploadFileChromeClient(this);
        webView.setDownloadListener(this);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void setPresenter(@Nullable SupportContractV2.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLogin(@NonNull String url, @NonNull String oprdev) {
        if (MRGSStringUtils.isNotEmpty(oprdev)) {
            Uri uri = Uri.parse(url);
            final String cookieDomain = uri.getScheme() + "://" + uri.getHost();
            final String cookie = String.format("oprdev=%s; path=/", oprdev);
            CookieManager.getInstance().setCookie(cookieDomain, cookie);
        }
        webView.loadUrl(url);
        loaderView.setVisibility(View.GONE);
    }

    @Override
    public void onError(@NonNull String message) {
        MRGSLog.vp(TAG + " " + message);
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // The error callback carries ERROR. The close path sends the same action without
        // that extra.
        final Intent intent = new Intent(MyGamesSupportActivity.CALLBACK);
        // Comes before the close broadcast that finish sends when the presenter reports an error,
        // so receivers get the ERROR extra first.
        intent.putExtra(MyGamesSupportActivity.ERROR, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onUploadFile(@NonNull Intent chooserIntent, int requestCode) {
        // The chooser result comes back through onActivityResult, which passes it to chromeClient
        // with the same requestCode.
        startActivityForResult(chooserIntent, requestCode);
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true: the press is used either to go back in WebView history or to close
        // the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            invokeListenerClose();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        invokeListenerClose();
    }

    private void handleError(@NonNull final Exception ex) {
        // A detached fragment does nothing. The rest is posted to the UI thread because WebView
        // calls must run there.
        if (isDetached()) {
            return;
        }
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // The blank page replaces the failed page. A null exception message becomes
                // "unknown". Only the ERROR broadcast is sent here, then the activity finishes
                // directly.
                webView.loadUrl("about:blank");
                String message = ex.getMessage();
                if (message == null) {
                    message = "unknown";
                }
                onError(message);
                final Activity activity = SupportFragmentV2.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    private void invokeListenerClose() {
        // With no activity nothing is sent. The broadcast carries no ERROR extra, which is how
        // receivers tell a normal close from onError.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(MyGamesSupportActivity.CALLBACK);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }

    private class SupportWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The close URL is checked on both page start and finish, so it is seen even if only
            // one of the two callbacks reports it.
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load every navigation itself instead of passing it
            // elsewhere.
            return false;
        }

        // FIXME: устарело, но WebViewClient.onReceivedError(WebView view, WebResourceRequest request WebResourceError error) только с API 23
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Description and code are joined, e.g. "timeout" with code -8 gives "timeout (-8)",
            // which handleError reports before closing.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(@NonNull String url) {
            final boolean isDismissRequired = url.contains("#/close");
            if (isDismissRequired && !isDetached() && getActivity() != null) {
                invokeListenerClose();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // This clears the presenter's view and cancels any pending auth request, so no login
            // or error result reaches the destroyed view.
            presenter.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        final Context context = getContext();
        // The download is dropped without a context or a presenter, because the presenter supplies
        // the extra params that go with it.
        if (context == null || presenter == null) {
            return;
        }
        FileDownloaderActivity.startDownload(context, url, userAgent, contentDisposition, mimetype, presenter.getExtraParams());
    }

    @Override
    public void onStartDownload(@NonNull String attachmentId) {
        // webView stays null until onViewCreated, and script is injected only while the fragment
        // is added.
        boolean isReadyToLoadJs = isAdded() && webView != null;
        if (!isReadyToLoadJs) {
            return;
        }
        // attachmentId is placed into the JSON as is, e.g. 42 gives
        // javascript:dispatchMrgsEvent('file_download', {"type": "start", "attachment_id": 42}).
        String js = String.format("javascript:dispatchMrgsEvent('%s', %s)",
                EVENT_FILE_DOWNLOAD,
                String.format(
                        "{\"type\": \"start\", \"attachment_id\": %s}",
                        attachmentId
                )
        );
        webView.loadUrl(js);
    }

    @Override
    public void onCompleteDownload(boolean success, @NonNull String attachmentId) {
        boolean isReadyToLoadJs = isAdded() && webView != null;
        if (!isReadyToLoadJs) {
            return;
        }
        String js = String.format("javascript:dispatchMrgsEvent('%s', %s)",
                EVENT_FILE_DOWNLOAD,
                success ? String.format("{\"type\": \"success\", \"attachment_id\": %s}", attachmentId)
                        : String.format("{\"type\": \"fail\", \"attachment_id\": %s}", attachmentId)
        );
        webView.loadUrl(js);
    }

}
