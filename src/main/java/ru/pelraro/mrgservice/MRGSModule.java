/*
 * Contract for each SDK module: MRGService calls init once at setup, then the per-activity hooks
 * and the app-wide hooks.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

public interface MRGSModule
{
    boolean init(MRGService service, Bundle globalParams, Bundle moduleParams);

    String getName();

    String getVersionString();

    String getVersion();

    String getBuild();

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);
}
