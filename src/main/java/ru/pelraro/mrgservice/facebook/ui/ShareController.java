/*
 * Share web dialog: a CustomTabMainActivity host selects the custom-tab source and any other host
 * the WebView source, which also sets the redirect address in WebViewController.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.os.Bundle;

import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class ShareController extends WebViewController {

    public ShareController(WebViewInterface host, Bundle bundle) {
        super(host, host instanceof CustomTabMainActivity ? "CHROME_CUSTOM_TAB" : "WEB_VIEW",
                WebViewFragment.SHARE_REQUEST_DIALOG, bundle);
    }

    @Override
    public String getUrl() {
        return buildUrl(WebViewFragment.WEB_DIALOG_BASE_URL + "share", "app_id");
    }
}
