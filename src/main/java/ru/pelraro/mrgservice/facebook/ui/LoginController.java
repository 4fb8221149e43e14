/*
 * Login web dialog: builds the oauth address under the versioned dialog path and passes the app id
 * as "client_id" instead of "app_id".
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.os.Bundle;

import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class LoginController extends WebViewController {

    public LoginController(WebViewInterface host, String source, Bundle bundle) {
        super(host, source, WebViewFragment.LOGIN_DIALOG, bundle);
    }

    @Override
    public String getUrl() {
        // The login dialog is the versioned one.
        String address = WebViewFragment.WEB_DIALOG_BASE_URL.replace(WebViewFragment.DIALOGPATH,
                WebViewFragment.GRAPH_VERSION + "/" + WebViewFragment.DIALOGPATH) + "oauth";
        // The extra pair adds response_type=token to the query after the app id, redirect and
        // display parameters.
        return buildUrl(address, "client_id", "response_type", "token");
    }
}
