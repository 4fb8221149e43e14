/*
 * Reads one roller of ads from a map: its id, two timings in seconds and the list of campaigns,
 * each built from its own map. The map it was given is kept, so storing the roller writes back the
 * server's fields exactly as they arrived.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;

public class RollerAds {

    private final MRGSMap source;
    private final String id;
    private final int clickInSeconds;
    private final int skipSeconds;
    private final List<Campaign> campaigns = new ArrayList<>();

    private RollerAds(MRGSMap map) {
        source = map;
        // A missing id becomes the string "null".
        id = String.valueOf(map.get("id"));
        // A missing key gives 0; a value that is not a Number throws ClassCastException.
        clickInSeconds = ((Number) map.get("click_in_seconds", 0)).intValue();
        skipSeconds = ((Number) map.get("skip_seconds", 0)).intValue();
        Object campaigns = map.get("campaigns");
        // Any value other than a List leaves the roller with no campaigns; each element must be an
        // MRGSMap, or the cast throws.
        if (campaigns instanceof List) {
            for (Object campaign : (List<?>) campaigns) {
                this.campaigns.add(new Campaign((MRGSMap) campaign));
            }
        }
    }

    public static RollerAds fromMRGSMap(MRGSMap map) {
        return new RollerAds(map);
    }

    /**
     * Returns the map given to the constructor, not one rebuilt from the fields.
     */
    MRGSMap toMRGSMap() {
        return source;
    }

    public String getId() {
        return id;
    }

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public int getCampaignsSize() {
        return campaigns.size();
    }

    public int getClickInSeconds() {
        return clickInSeconds;
    }

    public int getSkipSeconds() {
        return skipSeconds;
    }
}
