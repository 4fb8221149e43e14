/*
 * Opens a stored URL in a custom tab from the given activity. When a browser package is given, the
 * intent is tied to that browser; when it is null, the system picks the handler.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import ru.pelraro.mrgservice.MRGSLog;

public class CustomTab {

    private final String url;

    public CustomTab(String url) {
        this.url = url;
    }

    public void openCustomTab(Activity activity, String browserPackage) {
        MRGSLog.vp("MRGSCustomTab open " + url + " in " + browserPackage);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        if (browserPackage != null) {
            customTabsIntent.intent.setPackage(browserPackage);
        }
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }
}
