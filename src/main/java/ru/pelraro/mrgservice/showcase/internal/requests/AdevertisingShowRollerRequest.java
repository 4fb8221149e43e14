/*
 * Builds the request map that reports one roller id under the action advertising_show_roller.
 */
package ru.pelraro.mrgservice.showcase.internal.requests;

import ru.pelraro.mrgservice.MRGSMap;

public class AdevertisingShowRollerRequest {

    public static MRGSMap createRequest(String rollerId) {
        return new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "advertising_show_roller"))
                .addObject("POST", new MRGSMap().addObject("roller_id", rollerId));
    }
}
