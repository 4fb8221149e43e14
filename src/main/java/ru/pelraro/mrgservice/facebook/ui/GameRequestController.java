/*
 * Web dialog for game requests: opens the apprequests dialog with the app id passed as "app_id"
 * and reports under the GAME_REQUEST_DIALOG type.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.os.Bundle;

import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class GameRequestController extends WebViewController {

    public GameRequestController(WebViewInterface host, String source, Bundle bundle) {
        super(host, source, WebViewFragment.GAME_REQUEST_DIALOG, bundle);
    }

    @Override
    public String getUrl() {
        return buildUrl(WebViewFragment.WEB_DIALOG_BASE_URL + "apprequests", "app_id");
    }
}
