/*
 * Builds the request for a roller of campaigns: the action, a POST body carrying the watch
 * history, and a flag in SENDING_PARAMS.
 */
package ru.pelraro.mrgservice.showcase.internal.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.showcase.internal.history.WatchHistory;

public class RollerAdsRequest {

    public static MRGSMap newRequest(String userAgent, WatchHistory watchHistory) {
        return newRequest("iuas_check_campaign", new MRGSMap().addObject("user_agent", userAgent), watchHistory);
    }

    // The reply reaches MRGSShowcaseModule through SENDING_PARAMS -> showcase.
    static MRGSMap newRequest(String action, MRGSMap post, WatchHistory watchHistory) {
        // addObject writes watch_history into the map the caller passed in; both callers pass a
        // fresh map.
        return new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", action))
                .addObject("POST", post.addObject("watch_history", watchHistory.getItems()))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("showcase", true));
    }
}
