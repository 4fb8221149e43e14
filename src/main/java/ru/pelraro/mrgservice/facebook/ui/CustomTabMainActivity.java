/*
 * Runs a Facebook web dialog in a Chrome Custom Tab. On first creation it builds a controller from
 * the intent's params bundle and opens the controller's URL in a custom tab. After recreation it
 * rebuilds the controller from saved state and does not reopen the tab. For ACTION_VIEW intents,
 * from launch or onNewIntent, the data URL goes to the controller. Any resume after the first one
 * dismisses the controller and finishes the activity.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.CustomTab;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class CustomTabMainActivity extends Activity implements WebViewInterface {

    /**
     * Each key is prefixed with the simple class name, for example
     * "CustomTabMainActivity.extra_params".
     */
    public static final String EXTRA_ACTION = CustomTabMainActivity.class.getSimpleName() + ".extra_action";
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public static final String EXTRA_CHROME_PACKAGE = CustomTabMainActivity.class.getSimpleName() + ".extra_chromePackage";
    public static final String EXTRA_URL = CustomTabMainActivity.class.getSimpleName() + ".extra_url";
    public static final String REFRESH_ACTION = CustomTabMainActivity.class.getSimpleName() + ".action_refresh";

    private WebViewController webViewController;

    private boolean shouldCloseCustomTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // The flag is reset on every creation, so the first onResume afterwards only arms it.
        shouldCloseCustomTab = false;
        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra(EXTRA_PARAMS);
            webViewController = createController(bundle);

            // The Chrome package is read from the params bundle, not from the intent's top-level
            // extras.
            String chromePackage = bundle.getString(EXTRA_CHROME_PACKAGE);
            CustomTab customTab = new CustomTab(webViewController.getUrl());
            customTab.openCustomTab(this, chromePackage);
        }

        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
        super.onNewIntent(intent);

        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String dataString = intent.getDataString();
            MRGSLog.vp("MRGSFacebook CustomTabMainActivity tryHandleLogin " + dataString);
            webViewController.shouldOverrideUrlLoading(dataString);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewController.dismiss();
    }

    private WebViewController createController(Bundle bundle) {
        // The dialog type picks the controller: LOGIN gives login and SHARE gives share. Any other
        // value, including a missing one, falls back to a game request controller.
        String action = bundle.getString(WebViewFragment.DIALOG_TYPE_KEY);
        if (WebViewFragment.LOGIN_DIALOG.equals(action)) {
            return new LoginController(this, "CHROME_CUSTOM_TAB", bundle);
        }
        if (WebViewFragment.SHARE_REQUEST_DIALOG.equals(action)) {
            return new ShareController(this, bundle);
        }
        return new GameRequestController(this, "CHROME_CUSTOM_TAB", bundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this controller state back through createController after the activity is
        // recreated.
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onResume " + shouldCloseCustomTab);
        // The first resume after creation only sets the flag. A later resume, such as coming back
        // to this activity from the tab, dismisses the controller and closes the activity.
        if (shouldCloseCustomTab) {
            webViewController.dismiss();
            dismiss();
        }
        shouldCloseCustomTab = true;
    }

    @Override
    public void dismiss() {
        // The guard stops finish from being called again when dismiss runs more than once.
        if (!isFinishing()) {
            finish();
        }
    }
}
