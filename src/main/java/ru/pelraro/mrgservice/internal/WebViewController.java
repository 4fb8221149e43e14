/*
 * Subclasses build their address through buildUrl. The hosting view passes each navigation to
 * shouldOverrideUrlLoading, and dismiss reports a cancel. The finished flag lets only one result
 * per controller reach the caller, so a second redirect, or a cancel after a result, is dropped.
 * The host must be a Context or an android.app.Fragment.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Builds a web dialog's URL and turns the redirect back into one local broadcast to the caller:
 * ACTION_RESULT with the dialog type, the source and the redirect's parameters (RESULT), its
 * error (ERROR) or a cancel (CANCELLED).
 */
public abstract class WebViewController {

    public static final String ACTION_RESULT = "MRGSWebDialogResult";
    public static final String EXTRA_DIALOG_TYPE = "dialog_type";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_CANCELLED = "cancelled";
    // Keys of the caller's params bundle, beside the dialog type.
    public static final String APP_ID = "app_id";
    public static final String DIALOG_PARAMS = "dialog_params";

    private static final String TAG = "MRGSWebViewController";
    /**
     * Checked in this order, and the first key present becomes the error text; a redirect with
     * both error and error_description reports error_description.
     */
    private static final String[] ERROR_KEYS = {"error_message", "error_description", "error", "error_code"};

    private final WebViewInterface host;
    private final Bundle bundle;
    private final Context context;
    private final String dialogType;
    private final String source;
    private final String redirectUri;
    /**
     * Set by the first send; later sends do nothing.
     */
    private boolean finished;

    protected WebViewController(WebViewInterface host, String source, String dialogType, Bundle bundle) {
        this.host = host;
        this.bundle = bundle;
        this.dialogType = dialogType;
        this.source = source;
        // A host that is not a Context is cast to android.app.Fragment. A host that is neither
        // throws ClassCastException, and a detached fragment returns null and fails on the next
        // line.
        Context hostContext = host instanceof Context ? (Context) host : ((Fragment) host).getActivity();
        context = hostContext.getApplicationContext();
        // A WebView catches any address; a custom tab comes back through the intent filter of
        // CustomTabMainActivity.
        redirectUri = "CHROME_CUSTOM_TAB".equals(source)
                ? "fbconnect://cct." + context.getPackageName() : "fbconnect://success";
    }

    public abstract String getUrl();

    /**
     * Appends the app id under the given name, then redirect_uri and display=touch, then the extra
     * name/value pairs two at a time, then any dialog params. pairs must have even length or
     * pairs[i + 1] throws. For the login dialog this gives
     * oauth?client_id=<id>&redirect_uri=...&display=touch&response_type=token.
     */
    protected String buildUrl(String address, String appIdName, String... pairs) {
        Uri.Builder builder = Uri.parse(address).buildUpon()
                .appendQueryParameter(appIdName, bundle.getString(APP_ID))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("display", "touch");
        for (int i = 0; i < pairs.length; i += 2) {
            builder.appendQueryParameter(pairs[i], pairs[i + 1]);
        }
        Bundle params = bundle.getBundle(DIALOG_PARAMS);
        if (params != null) {
            for (String key : params.keySet()) {
                // getString returns null for a value that is not a String.
                builder.appendQueryParameter(key, params.getString(key));
            }
        }
        return builder.build().toString();
    }

    public boolean shouldOverrideUrlLoading(String url) {
        MRGSLog.vp(TAG + " shouldOverrideUrlLoading " + url);
        // Any URL other than the redirect is left for the WebView to load; false means not
        // handled.
        if (url == null || !url.startsWith(redirectUri)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Bundle result = new Bundle();
        putParameters(result, uri);
        // A redirect ending in ?state=1#access_token=t yields both state and access_token in
        // RESULT; a fragment key that repeats a query key overwrites it.
        if (uri.getEncodedFragment() != null) {
            // Login returns its token in the fragment.
            putParameters(result, Uri.parse("?" + uri.getEncodedFragment()));
        }
        Intent intent = new Intent(ACTION_RESULT);
        intent.putExtra(EXTRA_RESULT, result);
        for (String key : ERROR_KEYS) {
            if (result.containsKey(key)) {
                intent.putExtra(EXTRA_ERROR, result.getString(key));
                break;
            }
        }
        // The broadcast goes out before host.dismiss, so if that dismiss calls back into this
        // controller's dismiss, the cancel finds finished set and is dropped.
        send(intent);
        host.dismiss();
        // true tells the WebView not to load the redirect itself.
        return true;
    }

    public void dismiss() {
        MRGSLog.function();
        // A cancel carries no RESULT or ERROR, and it is ignored after a result has been sent.
        send(new Intent(ACTION_RESULT).putExtra(EXTRA_CANCELLED, true));
    }

    public void saveStateToBundle(Bundle outState) {
        // Copies every entry of the params bundle the controller was built with into outState.
        outState.putAll(bundle);
    }

    private static void putParameters(Bundle result, Uri uri) {
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter gives only the first value of a repeated name.
            result.putString(name, uri.getQueryParameter(name));
        }
    }

    private void send(Intent intent) {
        if (finished) {
            return;
        }
        finished = true;
        intent.putExtra(EXTRA_DIALOG_TYPE, dialogType).putExtra(EXTRA_SOURCE, source);
        MRGSLog.vp(TAG + " result " + intent.getExtras());
        // Local broadcast: only receivers registered in this process through LocalBroadcastManager
        // get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
