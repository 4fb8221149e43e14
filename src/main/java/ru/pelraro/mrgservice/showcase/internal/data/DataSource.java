/*
 * Gives a list adapter positional access to the campaigns of one RollerAds and to the cached image
 * of each one, resolved under the given cache directory.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import java.io.File;

public class DataSource {

    private final RollerAds rollerAds;
    private final File cacheDir;

    public DataSource(RollerAds rollerAds, File cacheDir) {
        this.rollerAds = rollerAds;
        this.cacheDir = cacheDir;
    }

    int getCount() {
        return rollerAds.getCampaignsSize();
    }

    Campaign getCampaign(int position) {
        return rollerAds.getCampaigns().get(position);
    }

    // A card shows the first file of its campaign.
    File getImage(int position) {
        Campaign campaign = getCampaign(position);
        // The first key in the map's iteration order is used; a campaign with no files makes
        // next() throw NoSuchElementException.
        return campaign.getFile(cacheDir, campaign.getFiles().keySet().iterator().next());
    }
}
