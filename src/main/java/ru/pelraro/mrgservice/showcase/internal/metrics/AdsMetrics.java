/*
 * Queues showcase analytics in the MRGSTransferManager sending buffer, each event wrapped as a GET
 * map holding the action and a POST map holding its data.
 */
package ru.pelraro.mrgservice.showcase.internal.metrics;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;

public class AdsMetrics {

    public static void appWasClosed(String rollerId) {
        send("showcase_closed", new MRGSMap().addObject("roller_id", rollerId));
    }

    public static void hashCheckingError(String campaignId) {
        send("showcase_hash_error", new MRGSMap().addObject("campaign_id", campaignId));
    }

    /**
     * Package-private so AdsEvents can use the same envelope.
     */
    static void send(String action, MRGSMap post) {
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", action))
                .addObject("POST", post));
    }
}
