/*
 * Sends analytic events for one campaign. Each event starts from the campaign's id and recipient
 * id, adds its own field and is queued through AdsMetrics.send.
 */
package ru.pelraro.mrgservice.showcase.internal.metrics;

import android.content.Context;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.showcase.internal.data.Campaign;
import ru.pelraro.mrgservice.showcase.internal.utils.UserAgentUtils;

/**
 * Events of one campaign in the slider.
 */
public class AdsEvents {

    private final Campaign campaign;

    public AdsEvents(Campaign campaign) {
        this.campaign = campaign;
    }

    public void sendShowCampaignInSliderEvent(String rollerId) {
        // The roller id tells which roller the campaign was shown in.
        AdsMetrics.send("showcase_campaign_show", campaignParams().addObject("roller_id", rollerId));
    }

    public void sendAdvertisingClicked(Context context) {
        // An empty string is sent when no user agent can be read.
        AdsMetrics.send("showcase_campaign_click",
                campaignParams().addObject("user_agent", UserAgentUtils.getUserAgent(context).orElse("")));
    }

    /**
     * A new map on every call, so fields added for one event never show up in another.
     */
    private MRGSMap campaignParams() {
        return new MRGSMap()
                .addObject("campaign_id", campaign.getId())
                .addObject("recipient_id", campaign.getRecipientId());
    }
}
