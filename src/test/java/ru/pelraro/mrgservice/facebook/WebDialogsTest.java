/*
 * Drives the Facebook web dialogs both as a WebView dialog fragment and through a custom tab
 * activity. Each outcome is read from the ACTION_RESULT local broadcasts that the receiver set up
 * in setUp collects. WebView cases feed redirect URLs to the page's WebViewClient. Custom tab
 * cases start the activity, check the tab intent it launches, then deliver the return URL as a new
 * intent. Results carry the dialog type, the source, an error, a cancel flag or a result bundle
 * parsed from the redirect's query or fragment.
 */
package ru.pelraro.mrgservice.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.facebook.ui.WebViewFragment.*;
import static ru.pelraro.mrgservice.internal.WebViewController.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.facebook.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.facebook.ui.WebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class WebDialogsTest {

    /**
     * The custom tab return address the tests expect as the tab's redirect_uri and send back to
     * finish the flow.
     */
    private static final String CCT = "fbconnect://cct.ru.pelraro.mrgservice";
    /**
     * Every result broadcast, in the order received; last reads the newest.
     */
    private final List<Intent> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before any dialog opens, so no result is missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(ACTION_RESULT));
    }

    /**
     * Builds dialog arguments: the type, app id "42", an inner bundle with one dialog parameter,
     * and the browser package the custom tab should use.
     */
    private static Bundle params(String type, String key, String value) {
        Bundle dialog = new Bundle();
        dialog.putString(key, value);
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TYPE_KEY, type);
        bundle.putString(APP_ID, "42");
        bundle.putBundle(DIALOG_PARAMS, dialog);
        bundle.putString(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, "com.android.chrome");
        return bundle;
    }

    private WebViewFragment show(Bundle bundle) {
        var fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        fragment.show(activity.getFragmentManager(), "dialog");
        // Idling lets the fragment create its dialog and WebView before the test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static WebView webView(WebViewFragment fragment) {
        return fragment.getDialog().findViewById(R.id.webview);
    }

    private Intent redirect(WebViewFragment fragment, String url) {
        var webView = webView(fragment);
        // The redirect must be handled (true), and the dialog must then be gone before the
        // broadcast is read.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        assertNull(fragment.getDialog());
        return last();
    }

    private Intent last() {
        // Idling delivers pending broadcasts; with none received, reading the last entry throws.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    private static String result(Intent intent, String key) {
        return intent.getBundleExtra(EXTRA_RESULT).getString(key);
    }

    @Test
    public void webViewLoginLoadsDialogAndReturnsToken() {
        var fragment = show(params(LOGIN_DIALOG, "scope", "email"));
        var webView = webView(fragment);
        // The exact login URL: the app id becomes client_id, the redirect is percent-encoded, and
        // the scope from the dialog params comes last.
        assertEquals("https://m.facebook.com/v6.0/dialog/oauth?client_id=42&redirect_uri=fbconnect%3A%2F%2Fsuccess"
                + "&display=touch&response_type=token&scope=email", shadowOf(webView).getLastLoadedUrl());
        // A page URL that is not the redirect is not intercepted, so the WebView loads it itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://m.facebook.com/x"));

        // The token in the redirect's fragment becomes access_token in the result, and exactly one
        // broadcast is sent.
        var intent = redirect(fragment, "fbconnect://success#access_token=T1&expires_in=60");
        assertEquals(1, results.size());
        assertEquals(LOGIN_DIALOG, intent.getStringExtra(EXTRA_DIALOG_TYPE));
        assertEquals("WEB_VIEW", intent.getStringExtra(EXTRA_SOURCE));
        assertEquals("T1", result(intent, "access_token"));
    }

    @Test
    public void webViewErrorCancelShareAndGameRequest() {
        // An error in the redirect's query is reported through EXTRA_ERROR, using
        // error_description as the text.
        var error = redirect(show(params(LOGIN_DIALOG, "scope", "email")),
                "fbconnect://success?error=access_denied&error_description=Denied");
        assertEquals("Denied", error.getStringExtra(EXTRA_ERROR));

        var back = show(params(LOGIN_DIALOG, "scope", "email"));
        // Back on the dialog sends a cancelled result and dismisses it.
        back.getDialog().onBackPressed();
        assertTrue(last().getBooleanExtra(EXTRA_CANCELLED, false));
        assertNull(back.getDialog());

        var share = show(params(SHARE_REQUEST_DIALOG, "href", "https://game"));
        assertTrue(shadowOf(webView(share)).getLastLoadedUrl().startsWith(WEB_DIALOG_BASE_URL + "share?app_id=42"));
        var shared = redirect(share, "fbconnect://success?post_id=P7");
        assertEquals("P7", result(shared, "post_id"));

        // A null dialog type opens apprequests and is reported as GAME_REQUEST_DIALOG.
        var request = show(params(null, "message", "Play"));
        assertTrue(shadowOf(webView(request)).getLastLoadedUrl().startsWith(WEB_DIALOG_BASE_URL + "apprequests?app_id=42"));
        // "to%5B0%5D" decodes to "to[0]", so each indexed recipient becomes its own key in the
        // result.
        var sent = redirect(request, "fbconnect://success?request=R9&to%5B0%5D=11&to%5B1%5D=12");
        assertEquals(GAME_REQUEST_DIALOG, sent.getStringExtra(EXTRA_DIALOG_TYPE));
        assertEquals("R9", result(sent, "request"));
        assertEquals("11", result(sent, "to[0]"));
        assertEquals("12", result(sent, "to[1]"));
    }

    private ActivityController<CustomTabMainActivity> customTab(Bundle bundle) {
        // The dialog arguments reach the activity under EXTRA_PARAMS.
        var intent = new Intent(activity, CustomTabMainActivity.class).putExtra(CustomTabMainActivity.EXTRA_PARAMS, bundle);
        return Robolectric.buildActivity(CustomTabMainActivity.class, intent).setup();
    }

    private Intent back(ActivityController<CustomTabMainActivity> controller, String url) {
        // The return URL arrives as a new intent, as when the browser hands back, and the activity
        // must then be finishing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertTrue(controller.get().isFinishing());
        return last();
    }

    @Test
    public void customTabLoginOpensTabAndReturnsToken() {
        var controller = customTab(params(LOGIN_DIALOG, "scope", "email"));
        var tab = shadowOf(controller.get()).getNextStartedActivity();
        // The tab intent targets the browser package given in the params, opens the oauth path and
        // carries the custom tab return address.
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("/v6.0/dialog/oauth", tab.getData().getPath());
        assertEquals(CCT, tab.getData().getQueryParameter("redirect_uri"));

        var intent = back(controller, CCT + "#access_token=T2");
        assertEquals("CHROME_CUSTOM_TAB", intent.getStringExtra(EXTRA_SOURCE));
        assertEquals("T2", result(intent, "access_token"));
    }

    @Test
    public void customTabRecreateAndCancelOnReturn() {
        var controller = customTab(params(SHARE_REQUEST_DIALOG, "href", "https://game"));
        assertEquals("/dialog/share", shadowOf(controller.get()).getNextStartedActivity().getData().getPath());
        // Recreating the activity must not open the tab a second time, yet the return afterward is
        // still handled.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        var shared = back(controller, CCT + "?post_id=P8");
        assertEquals(SHARE_REQUEST_DIALOG, shared.getStringExtra(EXTRA_DIALOG_TYPE));
        assertEquals("CHROME_CUSTOM_TAB", shared.getStringExtra(EXTRA_SOURCE));
        assertEquals("P8", result(shared, "post_id"));

        var cancelled = customTab(params(LOGIN_DIALOG, "scope", "email"));
        // Pausing and resuming with no return URL in between counts as coming back from the tab,
        // so a cancel is sent and the activity finishes.
        cancelled.pause().resume();
        assertTrue(last().getBooleanExtra(EXTRA_CANCELLED, false));
        assertTrue(cancelled.get().isFinishing());
        // Two results in all: the share and the cancel.
        assertEquals(2, results.size());
    }
}
