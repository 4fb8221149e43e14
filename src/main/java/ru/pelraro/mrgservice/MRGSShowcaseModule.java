/*
 * Connects the shared showcase to the service. init takes the showcase instance and registers this
 * module as the transfer delegate for two campaign request names. The first onAppStart after init
 * starts one content load, and later calls do nothing. Upload callbacks reach the showcase only
 * for requests whose sending params hold a showcase entry under SENDING_PARAMS. A reply's response
 * map goes to processContentCheck, and a reply with no response key is routed into uploadFailed.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.MRGSShowcaseImpl;

public class MRGSShowcaseModule extends MRGSAdapterModule implements MRGSTransferManager.MRGSTransferManagerDelegate
{
    public MRGSShowcaseModule() {}

    private static MRGSShowcaseModule self;

    private MRGSShowcaseImpl showcase;
    private boolean onAppStartCalled = false;

    @Override
    public boolean init(MRGService service, Bundle globalParams, Bundle moduleParams)
    {
        // The static field holds the most recently initialized instance, and each init call
        // overwrites it.
        self = this;

        MRGSIntegrationCheck.getInstance().showcaseEnabled();

        // The cast needs the shared instance to be the implementation type; any other type makes
        // init throw ClassCastException.
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();

        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    /// MRGSModule:
    @Override
    public String getName()
    {
        return "MRGSShowcaseModule";
    }

    @Override
    public String getVersionString()
    {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getVersion()
    {
        return MRGSShowcaseVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild()
    {
        return MRGSShowcaseVersion.FRAMEWORK_BUILD;
    }

    @Override public void onAppStart(Activity activity)
    {
        // If this runs before init, showcase is null and the flag stays false, so a later call
        // still loads. After one load, any further call is skipped.
        if (showcase != null && !onAppStartCalled)
        {
            showcase.loadContent(false);
            onAppStartCalled = true;
        }
    }

    /// MRGSTransferManager.MRGSTransferManagerDelegate
    @Override public void uploadFinished(String json, MRGSMap sendingParams)
    {
        if (!isShowcaseRequest(sendingParams))
        {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(json);

        // A body that does not parse, or one with no "response" key, is treated as a failure. A
        // response that exists but is not a map is dropped with no callback.
        if (map != null && map.containsKey("response"))
        {
            if (showcase != null)
            {
                Object response = map.get("response");

                if (response instanceof MRGSMap)
                {
                    showcase.processContentCheck((MRGSMap) response);
                }
            }
        }
        else
        {
            uploadFailed(null, "Response is null", sendingParams);
        }
    }

    @Override public void uploadFailed(MRGSMap response, String error, MRGSMap sendingParams)
    {
        if (!isShowcaseRequest(sendingParams))
        {
            return;
        }

        if (showcase != null)
        {
            showcase.onRequestFailure(response, error, sendingParams);
        }
    }

    private boolean isShowcaseRequest(MRGSMap sendingParams)
    {
        // Both callbacks use this check, so replies to requests without a non-null
        // SENDING_PARAMS/showcase value are ignored.
        return sendingParams != null && sendingParams.getFromPath("SENDING_PARAMS", "showcase") != null;
    }
}
