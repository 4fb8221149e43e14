/*
 * Downloads the files of every campaign in a RollerAds into a cache directory and tells the
 * listener once, when all campaigns are in or when the first one fails. preLoadContent puts all
 * campaign ids into a fresh set, stores it as pending and starts one loading task per campaign.
 * Every task reports through a shared delegate that takes ids out of that set. Because the
 * delegate compares pending with its own set, only the newest load can reach the listener. exists
 * and removeContent work directly on the files under the cache path and do not touch pending.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mrgservice.showcase.internal.utils.FileUtils;

public class CampaignLoader {

    public interface CampaignLoaderListener {
        void onContentLoaded(String rollerAdsId);

        void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status);
    }

    private final CampaignLoaderListener listener;

    // Campaigns of the current load whose files are not in yet; null after a campaign failed.
    private Set<String> pending = new HashSet<>();

    public CampaignLoader(CampaignLoaderListener listener) {
        this.listener = listener;
    }

    public void preLoadContent(final RollerAds rollerAds, File cachePath) {
        // Each call gets its own set, so the delegate below can tell its load from a later one by
        // identity alone.
        final Set<String> loading = new HashSet<>();
        pending = loading;
        for (Campaign campaign : rollerAds.getCampaigns()) {
            loading.add(campaign.getId());
        }
        // With no campaigns nothing gets started, so success is reported at once, before this
        // method returns.
        if (loading.isEmpty()) {
            listener.onContentLoaded(rollerAds.getId());
            return;
        }

        FileLoader.FileLoadingDelegate delegate = new FileLoader.FileLoadingDelegate() {
            @Override
            public void onContentLoaded(String campaignId) {
                // Results of a load that a newer one replaced, or that already failed, are dropped.
                if (pending != loading) {
                    return;
                }
                // Example: campaigns A and B give {A, B}; A loaded leaves {B}; B loaded leaves {},
                // and the listener then gets the roller id once.
                loading.remove(campaignId);
                if (loading.isEmpty()) {
                    listener.onContentLoaded(rollerAds.getId());
                }
            }

            @Override
            public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
                if (pending != loading) {
                    return;
                }
                // Clearing pending makes every later result of this load fail the identity check,
                // so only the first failure is reported, and isContentAvailable turns false.
                pending = null;
                listener.onContentLoadingFailed(campaignId, status);
            }
        };

        for (Campaign campaign : rollerAds.getCampaigns()) {
            List<FileLoader.Job> jobs = new ArrayList<>();
            for (Map.Entry<String, String> file : campaign.getFiles().entrySet()) {
                jobs.add(new FileLoader.Job(file.getKey(), campaign.getFile(cachePath, file.getKey()), file.getValue()));
            }
            // Tasks for all campaigns are started at once; their results may come back in any
            // order.
            new FileLoader.LoadingTask(campaign.getId(), jobs, delegate).execute();
        }
    }

    public boolean isContentAvailable() {
        // True only when the latest load finished every campaign without a failure.
        return pending != null && pending.isEmpty();
    }

    /**
     * True when every file of every campaign is on disk, and also for a roller with no campaigns
     * or no files.
     */
    public boolean exists(RollerAds rollerAds, File cachePath) {
        for (Campaign campaign : rollerAds.getCampaigns()) {
            for (String link : campaign.getFiles().keySet()) {
                if (!campaign.getFile(cachePath, link).exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void removeContent(Campaign campaign, File cachePath) {
        FileUtils.deleteDirectory(campaign.getDir(cachePath));
    }
}
