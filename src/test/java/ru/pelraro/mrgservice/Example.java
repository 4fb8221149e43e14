/*
 * Walks through three SDK features in one run against a local StubServer: the showcase, the
 * support screen and the login web dialog. It configures the SDK through a host bundle and a
 * per-module bundle and sets the current user. For each feature it builds the screen from the
 * intent Robolectric recorded, waits with Sdk.waitFor until the feature reports something, and
 * prints that. The current user must be set before the support screen opens, since the V1 page
 * closes without one. The result receiver is registered before the login redirect is simulated.
 */
package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.facebook.ui.WebViewFragment;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.R;
import ru.pelraro.mrgservice.showcase.internal.ui.showcase.ShowcaseActivity;
import ru.pelraro.mrgservice.stubs.StubServer;
import ru.pelraro.mrgservice.support.internal.ui.support.MyGamesSupportActivity;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * Plays a game's part: starts the SDK against the stand-in server and prints what each part returns.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        StubServer server = StubServer.start();
        server.routeHttps();
        Application app = RuntimeEnvironment.getApplication();

        Bundle global = new Bundle();
        // Points every SDK request at the local server instead of the real host.
        global.putString(MRGService.HOST, server.url());
        Bundle support = new Bundle();
        // Support settings sit in their own bundle, filed in the next bundle under the module name
        // "MRGSMyComSupport".
        support.putString("project_id", "v2-project");
        support.putString("support_version", "AUTO");
        Bundle sdk = new Bundle();
        sdk.putBundle("MRGSMyComSupport", support);
        MRGService.service(app, global, sdk);
        // Set after the service starts but before the support screen, which reads the current user
        // when its page opens.
        MRGSUsers.instance().setCurrentUserId("user-1");

        MRGSShowcase showcase = MRGSShowcase.getInstance();
        // One-element arrays let the lambdas store results; -1 means the new-content callback has
        // not fired yet.
        int[] newContent = {-1};
        showcase.setNewContentListener(count -> newContent[0] = count);
        boolean[] finished = {false};
        showcase.setShowListener(() -> finished[0] = true);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // Waits for both the new-content count and the ready state, since either can come first.
        Sdk.waitFor(() -> newContent[0] >= 0 && showcase.canShowContent());
        System.out.println("new content: " + newContent[0]);
        System.out.println("canShowContent: " + showcase.canShowContent());

        showcase.showContent();
        // showContent only asks for the screen; Robolectric records the start intent, and building
        // from it creates the activity a device would launch.
        ShowcaseActivity screen = Robolectric.buildActivity(ShowcaseActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView cards = screen.findViewById(R.id.recycler_view);
        // Waits past placeholder adapters, told apart by their class name prefix, until real cards
        // are shown.
        Sdk.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0
                && !cards.getAdapter().getClass().getSimpleName().startsWith("Placeholder"));
        System.out.println("showcase cards: " + cards.getAdapter().getItemCount());
        // Back goes through the dispatcher as a real press would, and the show listener reports
        // the screen finished.
        screen.getOnBackPressedDispatcher().onBackPressed();
        Sdk.waitFor(() -> finished[0]);
        System.out.println("onShowFinished: " + finished[0]);

        MyGamesSupportActivity.show(game, new MyComSupportParams());
        MyGamesSupportActivity supportScreen = Robolectric.buildActivity(MyGamesSupportActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The WebView is looked up on every check, since the layout may not exist yet; the wait
        // ends when a URL has been loaded.
        Sdk.waitFor(() -> {
            WebView page = supportScreen.findViewById(ru.pelraro.mrgservice.support.R.id.web_view);
            return page != null && shadowOf(page).getLastLoadedUrl() != null;
        });
        WebView page = supportScreen.findViewById(ru.pelraro.mrgservice.support.R.id.web_view);
        System.out.println("support opens: " + shadowOf(page).getLastLoadedUrl());

        Bundle[] result = {null};
        // Registered before the redirect is simulated; a broadcast sent earlier would not be seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getExtras();
            }
        }, new IntentFilter(WebViewController.ACTION_RESULT));
        Bundle login = new Bundle();
        login.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.LOGIN_DIALOG);
        login.putString(WebViewController.APP_ID, "42");
        WebViewFragment dialog = new WebViewFragment();
        dialog.setArguments(login);
        // Shown through the game activity's platform FragmentManager.
        dialog.show(game.getFragmentManager(), "login");
        Sdk.waitFor(() -> dialog.getDialog() != null);
        WebView loginPage = dialog.getDialog().findViewById(ru.pelraro.mrgservice.authentication.R.id.webview);
        System.out.println("login dialog opens: " + shadowOf(loginPage).getLastLoadedUrl());
        // Simulates the page redirecting to the success URL, with the token and lifetime in the
        // fragment part.
        shadowOf(loginPage).getWebViewClient().shouldOverrideUrlLoading(loginPage,
                "fbconnect://success#access_token=example-token&expires_in=3600");
        // Local broadcasts are delivered through the main looper, which waitFor keeps idling until
        // the result arrives.
        Sdk.waitFor(() -> result[0] != null);
        System.out.println("login result: " + result[0].getBundle(WebViewController.EXTRA_RESULT));
        server.stop();
    }
}
