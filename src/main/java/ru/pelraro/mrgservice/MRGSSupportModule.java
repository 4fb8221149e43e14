/*
 * Creates the shared MRGSMyComSupport on init and copies into it the string params found in the
 * module params under that support's SDK name. The support object lives in a static field, and
 * other code reaches it through getMyComSupport. That method logs an error and returns null before
 * init. All four lifecycle callbacks are empty.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSSupportModule implements MRGSModule
{
    private static MRGSMyComSupport myComSupport;

    MRGSSupportModule() {}

    @Override
    public boolean init(MRGService service, Bundle globalParams, Bundle moduleParams)
    {
        // The object is created before the params are checked, so isInitialized returns true even
        // when init returns false.
        myComSupport = new MRGSMyComSupport();
        return updateSdkOptions(moduleParams);
    }

    private boolean updateSdkOptions(Bundle sdkParams)
    {
        // A missing or empty module bundle, or a missing or empty nested bundle for the SDK name,
        // makes init return false after logging.
        if (sdkParams==null || sdkParams.isEmpty()) {
            MRGSLog.error("MRGSSupportModule updateSdkOptions sdkParams is null or empty");
            return false;
        }

        Bundle myComParams = sdkParams.getBundle(myComSupport.getSdkName());
        if (myComParams==null || myComParams.isEmpty()) {
            MRGSLog.error("MRGSSupportModule updateSdkOptions MyComSupport params is null or empty");
            return false;
        }

        for (String key : myComParams.keySet() ) {
            // Bundle.getString returns null for values that are not strings, so such entries are
            // set as null.
            myComSupport.setParam(key, myComParams.getString(key));
        }

        return true;
    }

    static boolean isInitialized() {
        return myComSupport != null;
    }

    static MRGSMyComSupport getMyComSupport() {
        if (myComSupport==null) {
            MRGSLog.error("MRGSMyComSupport getMyComSupport() called before init!!!");
        }
        return myComSupport;
    }

    @Override
    public String getName()
    {
        return "MRGSSupportModule";
    }

    @Override
    public String getVersionString()
    {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getVersion()
    {
        return MRGSSupportVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild()
    {
        return MRGSSupportVersion.FRAMEWORK_BUILD;
    }

    @Override public void onStart(Activity activity) {}

    @Override public void onStop(Activity activity) {}

    @Override public void onAppStart(Activity activity) {}

    @Override public void onAppStop(Activity activity) {}
}
