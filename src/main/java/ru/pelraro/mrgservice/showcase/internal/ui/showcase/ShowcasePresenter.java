/*
 * Drives the showcase screen. loadContent registers this object as the showcase's load delegate.
 * onAdvertisingLoaded then builds the campaign adapter, starts the click delay and the skip timer,
 * records the roller show and the first slide, and hands the adapter to the view; empty or failed
 * loads ask the view for dialogs instead. The view reference is cleared on detach and set again on
 * attach, so every call into it is null-checked. Show and click events go through one AdsEvents
 * object per campaign id.
 */
package ru.pelraro.mrgservice.showcase.internal.ui.showcase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.MRGSShowcaseImpl;
import ru.pelraro.mrgservice.showcase.internal.common.ClickableRecyclerAdapter;
import ru.pelraro.mrgservice.showcase.internal.data.Campaign;
import ru.pelraro.mrgservice.showcase.internal.data.CampaignAdapter;
import ru.pelraro.mrgservice.showcase.internal.data.DataSource;
import ru.pelraro.mrgservice.showcase.internal.data.RollerAds;
import ru.pelraro.mrgservice.showcase.internal.history.HistoryManager;
import ru.pelraro.mrgservice.showcase.internal.metrics.AdsEvents;
import ru.pelraro.mrgservice.showcase.internal.requests.AdevertisingShowRollerRequest;
import ru.pelraro.mrgservice.showcase.internal.utils.AdsImageUtils;

public class ShowcasePresenter implements
        MRGSShowcaseImpl.LoadDelegate,
        ClickableRecyclerAdapter.OnItemClickListener,
        Contract.Presenter {

    private static final String TAG = ShowcasePresenter.class.getSimpleName();

    private Contract.View view;
    private MRGSShowcaseImpl showcase;
    /**
     * True after onResume; a banner click clears it, so at most one store link opens per resume.
     */
    private boolean bannerClickEnabled;
    /**
     * Wall-clock time before which banner clicks are ignored; it is set when ads load.
     */
    private long disableClicksUntil;
    private RollerAds rollerAds;
    private CampaignAdapter adapter;
    private CountDownTimer timer;

    /**
     * Positions whose in-slider show event was already sent, so each position is reported only
     * once.
     */
    private final SparseBooleanArray showed = new SparseBooleanArray();
    private final HashMap<String, AdsEvents> adsEvents = new HashMap<>();

    private ShowcasePresenter(Contract.View view, MRGSShowcaseImpl showcase) {
        this.view = view;
        this.showcase = showcase;

        // Links the view to this presenter as soon as the presenter is created.
        this.view.setPresenter(this);
    }

    public static Contract.Presenter newInstance(Contract.View view, MRGSShowcaseImpl showcase) {
        return new ShowcasePresenter(view, showcase);
    }

    @Override
    public void loadContent() {
        // Registered again on every load because onDetach removes it.
        showcase.setLoadDelegate(this);
        showcase.loadContent(true);
    }

    @Override
    public void onStart() {
        if (adapter != null) {
            adapter.onStart();
        }
    }

    @Override
    public void onResume() {
        bannerClickEnabled = true;
    }

    @Override
    public void onStop() {
        if (adapter != null) {
            adapter.onStop();
        }
    }

    @Override
    public void onAttach(Contract.View view) {
        this.view = view;
    }

    @Override
    public void onDetach() {
        // Load results that arrive while detached reach no delegate; the view calls loadContent
        // again when it is reattached.
        view = null;
        showcase.setLoadDelegate(null);
    }

    @Override
    public void onClose() {
        // Cancelled so the skip timer can't show the close button after the showcase has closed.
        if (timer != null) {
            timer.cancel();
        }

        // Оповещаем о завершении показа шоукейса
        Intent intent = new Intent(MRGSShowcase.ACTION_SHOW_COMPLETED);
        // Sent through LocalBroadcastManager, so only receivers inside this app process get it;
        // each call sends one broadcast.
        LocalBroadcastManager.getInstance(MRGService.getAppContext()).sendBroadcast(intent);

        if (view != null) {
            view.dismiss();
        }
    }

    private AdsEvents getAdsEvent(Campaign campaign) {
        // Created lazily and cached by campaign id, so repeated show and click events for a
        // campaign reuse the same object.
        AdsEvents adsEvents = this.adsEvents.get(campaign.getId());
        if (adsEvents == null) {
            adsEvents = new AdsEvents(campaign);
            this.adsEvents.put(campaign.getId(), adsEvents);
        }
        return adsEvents;
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    private void onShowSliderAtPosition(int position) {
        if (rollerAds == null) {
            return;
        }

        List<Campaign> campaigns = rollerAds.getCampaigns();
        // Positions at or beyond the campaign count are ignored and not marked as shown.
        if (!showed.get(position, false) && position < campaigns.size()) {
            showed.put(position, true);
            getAdsEvent(campaigns.get(position)).
                    sendShowCampaignInSliderEvent(rollerAds.getId());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (rollerAds == null) {
            return;
        }

        if (System.currentTimeMillis() < disableClicksUntil) {
            return;
        }

        // With getClickInSeconds 3, for example, clicks within 3000 ms of loading return above;
        // after that the first click opens the link and further clicks wait until onResume.
        if (bannerClickEnabled) {
            openStoreLink(rollerAds.getCampaigns().get(position));
            bannerClickEnabled = false;
        }
    }

    private void openStoreLink(Campaign campaign) {
        try {
            MRGSLog.vp(TAG + " openStoreLink: " + campaign.getLink());
            Context context = MRGService.getAppContext();
            // The click event is sent before the activity is started, so it is recorded even if no
            // app can open the link.
            getAdsEvent(campaign).sendAdvertisingClicked(context);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink()));
            // This flag is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MRGSLog.vp(TAG + " openStoreLink error: browser not found");
        }
    }

    @Override
    public void onAdvertisingLoaded(RollerAds rollerAds) {
        // With zero campaigns the previous rollerAds is kept and the empty dialog is shown.
        if (rollerAds.getCampaignsSize() == 0) {
            if (view != null) {
                view.onNoAds();
            }
        } else {
            // Stored before hideShowButtonIfNeeded is called, because that method returns early
            // without it.
            this.rollerAds = rollerAds;
            File cacheDir = AdsImageUtils.getCacheDir(MRGService.getAppContext());
            DataSource dataSource = new DataSource(this.rollerAds, cacheDir);

            adapter = new CampaignAdapter(MRGService.getAppContext(), dataSource, showcase.isDebugModeEnabled());
            adapter.setItemClickListener(this);
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(this.rollerAds.getClickInSeconds());

            hideShowButtonIfNeeded();

            sendSliderShowAction(this.rollerAds.getId());
            // Position 0 is recorded here directly; later positions are reported through
            // onSnapToPosition.
            onShowSliderAtPosition(0);

            if (view != null) {
                view.showContent(adapter);
            }
        }
    }

    private void hideShowButtonIfNeeded() {
        if (view == null) return;
        if (rollerAds == null) return;

        if (rollerAds.getSkipSeconds() > 0) {
            view.hideCloseButton();
            long futureTick = TimeUnit.SECONDS.toMillis(rollerAds.getSkipSeconds());
            // The tick interval equals the whole duration, so onFinish is the only callback that
            // matters: with getSkipSeconds 5 the button reappears after 5000 ms. If there is no
            // view at load time, no timer starts.
            timer = new CountDownTimer(futureTick, futureTick) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    if (view != null) {
                        view.showCloseButton();
                    }
                }
            }.start();
        }
    }

    private void sendSliderShowAction(String rollerID) {
        MRGSLog.function();
        // Отсылаем на сервер сведения о том, что реклама с таким rollerId была показана
        HistoryManager.getInstance().saveRoller(rollerID);
        // The roller id is also saved in HistoryManager, and the show request is queued in
        // MRGSTransferManager's sending buffer.
        MRGSTransferManager.addToSendingBuffer(AdevertisingShowRollerRequest.createRequest(rollerID));
    }

    @Override
    public void onAdvertisingLoadingError() {
        MRGSLog.vp(TAG + " onAdvertisingLoadingError, close showcase.");
        if (view != null) {
            view.onLoadFailedAds();
        }
    }
}
