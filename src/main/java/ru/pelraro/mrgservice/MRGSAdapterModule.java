/*
 * Gives every module empty lifecycle hooks, so a subclass only has to write init, the name and
 * version getters, and whichever hooks it uses.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;

public abstract class MRGSAdapterModule implements MRGSModule
{
    @Override public void onStart(Activity activity) {}

    @Override public void onStop(Activity activity) {}

    @Override public void onAppStart(Activity activity) {}

    @Override public void onAppStop(Activity activity) {}
}
