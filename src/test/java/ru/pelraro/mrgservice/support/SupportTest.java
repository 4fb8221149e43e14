/*
 * Robolectric tests open the support screen through MyGamesSupportActivity.show and check which of
 * two page versions it picks, the URLs it loads, how it closes, and how it handles downloads and
 * uploads. start puts project, version and branch into the SDK settings and sets the current user.
 * show builds the started activity and waits until it either finishes or holds a page fragment.
 * Results come back as local broadcasts, which the receiver collects into callbacks for
 * assertClosed to check. Server traffic is read back from the calls the stub server records.
 */
package ru.pelraro.mrgservice.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.Sdk;
import ru.pelraro.mrgservice.stubs.StubServer;
import ru.pelraro.mrgservice.support.internal.ui.support.MyGamesSupportActivity;
import ru.pelraro.mrgservice.support.internal.ui.support.v1.SupportFragmentV1;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.FileDownloaderActivity;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.SupportFragmentV2;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * Prefix of the login URL the V2 page loads; a code and an encoded redirect follow it.
     */
    private static final String AUTH = "https://mobile.support.my.games/api/auth?code=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback broadcasts in arrival order; assertClosed expects exactly one pending and removes
     * it, so each closing in a test must send exactly one.
     */
    private final List<Intent> callbacks = new ArrayList<>();
    private ActivityController<MyGamesSupportActivity> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callbacks.add(intent);
        }
    };

    @Before
    public void listen() {
        // Registering here and unregistering after each test keeps the receiver tied to a single
        // test.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(MyGamesSupportActivity.CALLBACK));
    }

    @After
    public void unlisten() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * A null version is stored as a null extra; the tests expect that to make the screen ask the
     * server which version to use. The branch is fixed to dev1, which the V2 tests later find as
     * the oprdev cookie. Calling start again inside a test changes the setup for later show calls.
     */
    private static void start(String project, String version, String user) {
        Bundle settings = new Bundle();
        settings.putString("project_id", project);
        settings.putString("support_version", version);
        settings.putString("support_branch", "dev1");
        Sdk.start(settings);
        MRGSUsers.instance().setCurrentUserId(user);
    }

    private MyGamesSupportActivity show(String code) {
        MyComSupportParams params = new MyComSupportParams();
        params.setCode(code);
        // Without a code the page opens on a category; the V1 and V2 URL checks expect it.
        params.setCategory(code == null ? "faq" : null);
        // show is handed the application; the intent it started is taken from the app's shadow and
        // built into an activity, so its extras pass through onCreate.
        MyGamesSupportActivity.show(app, params);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(MyGamesSupportActivity.class, intent).setup();
        MyGamesSupportActivity activity = controller.get();
        // The activity either closes, as on setup errors, or attaches a fragment to the container.
        // Without this wait, page could still read null.
        Sdk.waitFor(() -> activity.isFinishing() || page(activity) != null);
        return activity;
    }

    private static Fragment page(MyGamesSupportActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private static StubServer.Call call(String path) {
        // get throws NoSuchElementException when no recorded call has that path, which fails the
        // test.
        return Sdk.server().calls().stream().filter(c -> c.path.equals(path)).findFirst().get();
    }

    private void assertClosed(Activity activity, String error) {
        // A null error means the screen closed without an error.
        Sdk.waitFor(() -> activity.isFinishing() && callbacks.size() == 1);
        assertEquals(error, callbacks.remove(0).getStringExtra(MyGamesSupportActivity.ERROR));
    }

    @Test
    public void autoCheckOpensV2() {
        // No version in the settings, so the screen must ask /api/supports, sending project and
        // user; the test expects V2 for this project.
        start("v2-project", null, "u1");
        assertTrue(page(show(null)) instanceof SupportFragmentV2);
        StubServer.Call check = call("/api/supports");
        assertEquals("v2-project", check.params.get("project_id"));
        assertEquals("u1", check.params.get("user_id"));
    }

    @Test
    public void versionFromCodeSettingsOrCheck() {
        start("v1-project", "V1", "u1");
        // The settings say V1, but a code still opens V2, which goes straight to the auth URL with
        // that code and the root redirect encoded as %2F.
        MyGamesSupportActivity v2 = show("abc");
        assertTrue(page(v2) instanceof SupportFragmentV2);
        assertEquals(AUTH + "abc&redirect=%2F", shadowOf(webView(v2)).getLastLoadedUrl());

        // Without a code the V1 setting holds; the widget URL carries project, user and the faq
        // category that show sets.
        MyGamesSupportActivity v1 = show(null);
        assertTrue(page(v1) instanceof SupportFragmentV1);
        assertEquals("https://widget.support.my.games/?project_id=v1-project&user_id=u1&category=faq", shadowOf(webView(v1)).getLastLoadedUrl());
        // With page history, back goes back in the page instead of closing. Without history, back
        // closes and reports no error.
        shadowOf(webView(v1)).setCanGoBack(true);
        v1.onBackPressed();
        assertEquals(1, shadowOf(webView(v1)).getGoBackInvocations());
        shadowOf(webView(v1)).setCanGoBack(false);
        v1.onBackPressed();
        assertClosed(v1, null);

        // With no version set, the check decides, and v1-project is expected to get V1.
        start("v1-project", null, "u1");
        assertTrue(page(show(null)) instanceof SupportFragmentV1);
    }

    @Test
    public void missingSetupOrFailedCheckReportsError() {
        // An intent with no params closes the screen with this error.
        MyGamesSupportActivity noParams = Robolectric.buildActivity(MyGamesSupportActivity.class,
                new Intent(app, MyGamesSupportActivity.class)).setup().get();
        assertClosed(noParams, "Extra params is null.");

        // A null user fails both when the version is checked and when it is fixed.
        for (String version : new String[]{null, "V1"}) {
            start("v2-project", version, null);
            assertClosed(show(null), "userId cannot be null or empty");
        }

        start("v2-project", null, "u1");
        // The key is a path, which the stub uses when no override matches the request's action, so
        // the version check answers 500.
        Sdk.server().override("/api/supports", 500, null, null);
        assertClosed(show(null), "HTTP 500");
    }

    @Test
    public void v2LogsInThroughAuthRequest() {
        start("v2-project", "V2", "u1");
        MyGamesSupportActivity activity = show(null);
        ShadowWebView web = shadowOf(webView(activity));
        Sdk.waitFor(() -> web.getLastLoadedUrl() != null);

        // The auth request must carry project, user and a non-empty device id.
        StubServer.Call auth = call("/api/auth");
        assertEquals("v2-project", auth.params.get("project_id"));
        assertEquals("u1", auth.params.get("user_id"));
        assertFalse(auth.params.get("device_id").isEmpty());
        // The stub numbers auth codes one after another, so the pattern accepts any number; the
        // redirect is /faq, encoded as %2Ffaq, from the category that show set.
        assertTrue(web.getLastLoadedUrl().matches("\\Q" + AUTH + "\\Ecode-\\d+&redirect=%2Ffaq"));
        // The dev1 branch from start is set as the oprdev cookie on the support host.
        assertEquals("oprdev=dev1", CookieManager.getInstance().getCookie("https://mobile.support.my.games/x"));

        // After a rotation one page logs in again.
        controller.recreate();
        // Exactly one fragment after recreate, so no second page is added over the restored one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        Sdk.waitFor(() -> shadowOf(webView(controller.get())).getLastLoadedUrl() != null);
    }

    @Test
    public void v2PageClosesOnMarkerErrorAndBack() {
        start("v2-project", "V2", "u1");
        MyGamesSupportActivity activity = show("abc");
        WebView webView = webView(activity);
        // A finished page whose URL ends in the #/close marker closes the screen with no error.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://widget.support.my.games/#/close");
        assertClosed(activity, null);

        activity = show("abc");
        webView = webView(activity);
        // As in V1, back first goes back in the page while history exists, and closes only once
        // there is none.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertClosed(activity, null);

        activity = show("abc");
        webView = webView(activity);
        // A load error closes the screen with its description and code, here "timeout (-8)", and
        // the page is blanked with about:blank.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -8, "timeout", "https://x");
        assertClosed(activity, "timeout (-8)");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void v2DownloadsReportStartAndCompletion() {
        start("v2-project", "V2", "u1");
        MyGamesSupportActivity activity = show("abc");
        ShadowWebView web = shadowOf(webView(activity));
        String url = "https://mobile.support.my.games/files/a.txt?attachment_id=42";
        // The page starts a download of attachment 42, with a content disposition naming a.txt and
        // a length of 3.
        web.getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"a.txt\"", "text/plain", 3);

        // The download goes through FileDownloaderActivity, which must finish right after setup,
        // having queued exactly one request.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDownloaderActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(FileDownloaderActivity.class, started).setup().get().isFinishing());
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals("a.txt", shadowOf(request).getTitle());
        // The request carries the page's user agent and the same oprdev cookie as the page.
        assertEquals("[Pair{User-Agent UA}, Pair{Cookie oprdev=dev1}]", shadowOf(request).getRequestHeaders().toString());
        Sdk.waitFor(() -> web.getLastLoadedUrl().startsWith("javascript:"));
        // The page hears of the start through a javascript: URL that calls dispatchMrgsEvent with
        // the attachment id taken from the download URL.
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"start\", \"attachment_id\": 42})", web.getLastLoadedUrl());

        // Download 7 is not this screen's, so the page hears nothing of it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 7 leaves the last URL at the start event. The test expects id 0 to be the request
        // queued above, so that broadcast brings the success event.
        for (long id : new long[]{7, 0}) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id == 7, web.getLastLoadedUrl().contains("start"));
        }
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"success\", \"attachment_id\": 42})", web.getLastLoadedUrl());
    }

    @Test
    public void v2UploadHandsPickedFileOrNothingToPage() {
        start("v2-project", "V2", "u1");
        MyGamesSupportActivity activity = show("abc");
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Minimal chooser parameters whose intent asks for any file type.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> results = new ArrayList<>();
        Uri file = Uri.parse("content://files/1");
        // Each round opens the chooser, checks it was started for a result wrapped in
        // ACTION_CHOOSER, and answers it, first with OK and then with cancel, both carrying the
        // same file URI.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(chrome.onShowFileChooser(webView, results::add, params));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(file));
        }
        // OK hands the page a one-element array with the file. Cancel hands null even though the
        // result still held a URI, so the page's callback is answered in both cases.
        assertEquals(2, results.size());
        assertEquals(file, results.get(0)[0]);
        assertNull(results.get(1));
    }
}
