/*
 * Builds the same request as RollerAdsRequest for one test campaign id, under its own action.
 */
package ru.pelraro.mrgservice.showcase.internal.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.showcase.internal.history.WatchHistory;

public class RollerAdsTestRequest {

    public static MRGSMap newRequest(int campaignId, WatchHistory watchHistory) {
        return RollerAdsRequest.newRequest("iuas_test_campaign", new MRGSMap().addObject("campaign_id", campaignId), watchHistory);
    }
}
