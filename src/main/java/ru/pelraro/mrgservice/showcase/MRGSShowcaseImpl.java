package ru.pelraro.mrgservice.showcase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.showcase.internal.data.Campaign;
import ru.pelraro.mrgservice.showcase.internal.data.CampaignLoader;
import ru.pelraro.mrgservice.showcase.internal.data.FileLoader;
import ru.pelraro.mrgservice.showcase.internal.data.RollerAds;
import ru.pelraro.mrgservice.showcase.internal.data.ShowcaseStorage;
import ru.pelraro.mrgservice.showcase.internal.history.HistoryManager;
import ru.pelraro.mrgservice.showcase.internal.history.WatchHistory;
import ru.pelraro.mrgservice.showcase.internal.metrics.AdsMetrics;
import ru.pelraro.mrgservice.showcase.internal.requests.RollerAdsRequest;
import ru.pelraro.mrgservice.showcase.internal.requests.RollerAdsTestRequest;
import ru.pelraro.mrgservice.showcase.internal.ui.showcase.ShowcaseActivity;
import ru.pelraro.mrgservice.showcase.internal.utils.AdsImageUtils;
import ru.pelraro.mrgservice.showcase.internal.utils.FileUtils;
import ru.pelraro.mrgservice.showcase.internal.utils.UserAgentUtils;

public class MRGSShowcaseImpl extends MRGSShowcase implements CampaignLoader.CampaignLoaderListener {

    /**
     * Cached data older than 6 h (21,600,000 ms) triggers a new server request.
     */
    private static final long ADS_UPDATE_TIMEOUT = TimeUnit.HOURS.toMillis(6L);

    private Context context;
    private LoadDelegate loadDelegate;
    private ShowcaseStorage storage;
    private RollerAds rollerAds;
    private CampaignLoader loader;

    //определяет выполняется ли запрос на сервер
    private boolean isDownloadRun = false;

    // запрошена ли принудительная загрузка с сервера
    private boolean isForceDownloading = false;

    private int newContents = 0;
    private boolean hasNewContent;

    /**
     * Обработчик обновления контента
     */
    private OnNewContentListener newContentListener;

    public interface LoadDelegate {
        void onAdvertisingLoaded(RollerAds rollerAds);

        void onAdvertisingLoadingError();
    }

    MRGSShowcaseImpl(Context context) {
        this.context = context;
        storage = new ShowcaseStorage(context);

        // при первом запуске объект может быть не инициализирован
        rollerAds = storage.readRollerAds();
        loader = new CampaignLoader(this);
    }

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        this.loadDelegate = loadDelegate;
    }

    @Override
    public void setNewContentListener(OnNewContentListener listener) {
        newContentListener = listener;

        // A listener set after a count was held back receives it at once, on the caller's thread,
        // and the pending flag is then consumed.
        if(hasNewContent && newContentListener != null) {
            newContentListener.onNewContent(newContents);
            hasNewContent = false;
        }
    }

    /**
     * Обработчик завершения показа витрины
     */
    private OnShowListener showListener;

    @Override
    public void setShowListener(OnShowListener listener) {
        showListener = listener;
    }

    public void loadContent(boolean isForced) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().showcaseLoadContentCalled();

        // A second call while a request is pending is dropped, even a forced one. The flag is
        // cleared by processContentCheck, onRequestFailure, or the cached branch of
        // loadContentIfNeed.
        if (isDownloadRun) {
            return;
        }
        isDownloadRun = true;
        // Remembered so notifyHasNewContent stays silent for data coming from this load.
        isForceDownloading = isForced;

        // ничего не делаем при выполнении запроса, иначе создаем его,
        // а так же учитываем что системы не инициализированы
        if (rollerAds != null && !isForced) {
            loadContentIfNeed(rollerAds);
        } else {
            loadContentForce();
        }
    }

    private void loadContentIfNeed(RollerAds rollerAds) {
        //если был запрошен тестовый ролик - форсим его загрузку с сервера
        if (testRollerAdsId > -1 && !String.valueOf(testRollerAdsId).equals(rollerAds.getId())) {
            loadContentForce();
            return;
        }

        long timestamp = storage.readTimestamp();
        long diff = System.currentTimeMillis() - timestamp;

        // Example: data stored 7 h ago gives diff 25,200,000 ms, which is at least the 21,600,000
        // ms timeout, so a request is sent.
        if (diff >= ADS_UPDATE_TIMEOUT) {
            loadContentForce();
            return;
        }

        // все данные в актуальном состоянии - забираем готовый объект
        MRGSLog.vp(TAG + " content already loaded");
        // Only this cached branch clears the flag here. The forced branches keep it set until the
        // server reply or a failure arrives.
        isDownloadRun = false;

        // изображения уже в кеше - отдаем слайдер
        if (canShowContent()) {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoaded(rollerAds);
            }
        } else {

            // данные загрузятся в фоновом режиме,
            File cachePath = AdsImageUtils.getCacheDir(context);
            // With images missing, the delegate is reached later from onContentLoaded or
            // onContentLoadingFailed instead of here.
            loader.preLoadContent(rollerAds, cachePath);
        }

        // если контент закэширован - проверим нужно ли показать пользователю, что есть новые данные
        notifyHasNewContent();
    }

    private void loadContentForce() {
        // Every request carries the history of adverts already shown. The test request sends the
        // campaign id instead of a user agent.
        WatchHistory watchHistory = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts());

        if (testRollerAdsId > -1) {
            MRGSLog.vp(TAG + " loadContent with campaignId: " + testRollerAdsId);
            MRGSTransferManager.addToSendingBuffer(RollerAdsTestRequest.newRequest(testRollerAdsId, watchHistory));
        } else {
            MRGSLog.vp(TAG + " loadContent");
            // An empty user agent is sent when none can be obtained.
            String userAgent = UserAgentUtils.getUserAgent(context).orElse("");
            MRGSTransferManager.addToSendingBuffer(RollerAdsRequest.newRequest(userAgent, watchHistory));
        }
    }

    @Override
    public boolean canShowContent() {
        MRGSLog.function();

        if (context == null) {
            return false;
        }

        // проверка на загруженность всех слайдов
        if (loader.isContentAvailable()) {
            // слайдер может еще не загрузиться
            if (rollerAds == null) {
                return false;
            }

            // The loader can report content available while files are still absent. In that case
            // every campaign's files are deleted and false is returned, so this check has a side
            // effect.
            File cachePath = AdsImageUtils.getCacheDir(context);
            if (loader.exists(rollerAds, cachePath)) {
                return true;
            }

            // найдем проблему и удалим ее
            deleteSliderResources(rollerAds);
        }

        return false;
    }

    @Override
    public void showContent() {
        MRGSLog.function();

        // The receiver is unregistered first so repeated shows never register it twice. It stays
        // registered even when no activity is current.
        registerReceiver();

        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity != null) {
            showContent(activity);
        }
    }

    private int testRollerAdsId = -1;

    /**
     * The test id stays in effect for later loads until clearLoadedData resets it.
     */
    public void showContent(int testRollerAdsId) {
        this.testRollerAdsId = testRollerAdsId;
        showContent();
    }

    private void showContent(Activity activity) {
        // The slider marked as shown is the baseline that notifyHasNewContent compares later data
        // against.
        storage.saveShownRollerAds(rollerAds);
        MRGSIntegrationCheck.getInstance().showcaseShowContentCalled();
        ShowcaseActivity.start(activity, activity.getResources().getConfiguration().orientation);
    }

    @Override
    public void onContentLoaded(String rollerAdsId) {
        MRGSLog.vp(TAG + " content loaded");
        // слайдера нет или загружены не все изображения
        if (rollerAds == null || !loader.isContentAvailable()) {
            return;
        }

        // вызовем обратно в ui треде,
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    // Handing the slider to the delegate also records it as shown.
                    storage.saveShownRollerAds(rollerAds);

                    loadDelegate.onAdvertisingLoaded(rollerAds);
                }
            }
        });
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        MRGSLog.error(TAG + " can not load content " + status);
        // вызовем обратно в ui треде чтобы все работало в методе вызвавшем loadContent
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    //todo коды ошибок
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    private void registerReceiver() {
        if(context == null) {
            return;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        IntentFilter filter = new IntentFilter(ACTION_SHOW_COMPLETED);
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    private void unRegisterReceiver() {
        if(context == null) {
            return;
        }

        // удаляем слушатель
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && ACTION_SHOW_COMPLETED.equals(intent.getAction())) {

                if(rollerAds != null) {
                    AdsMetrics.appWasClosed(rollerAds.getId());
                }

                // вызываем обработчик на закрытие окна с рекламой
                if (showListener != null) {
                    showListener.onShowFinished();
                }
            }

            // Unregisters after any delivered intent, so one show yields at most one
            // onShowFinished.
            unRegisterReceiver();
        }
    };

    /**
     * Обработка данных пришедших с сервера, проверка итементов на показ
     */
    public void processContentCheck(MRGSMap response) {
        // The server reply ends the pending request, which allows the next loadContent call.
        isDownloadRun = false;

        RollerAds newRollerAds = RollerAds.fromMRGSMap(response);
        processSlider(newRollerAds);

        notifyHasNewContent();
    }

    private void processSlider(final RollerAds newRollerAds) {

        // проверим нужно ли очистить текущие данные преведущих компаний
        clearCacheIfNeed(newRollerAds, rollerAds);
        // The field is replaced only after clearCacheIfNeed has run. That step needs the old
        // slider, and sliderComplete reads and then nulls this same field.
        rollerAds = newRollerAds;

        MRGSLog.vp(TAG + " processContent for slider id: " + newRollerAds.getId());

        // сохраняем слайдер
        storage.saveRollerAds(newRollerAds);

        if (context != null) {
            File cachePath = AdsImageUtils.getCacheDir(context);
            loader.preLoadContent(newRollerAds, cachePath);
        }
    }

    /**
     * A different slider id drops the stored slider and all of its files. The same id deletes only
     * files of campaigns missing from the new list. Example: old {a,b,c}, new {b,c,d} deletes only
     * a.
     */
    private void clearCacheIfNeed(RollerAds updatedAds, RollerAds currentAds) {

        // кеш был пуст;
        // закэшированный слайдер уже завершил работу
        if(currentAds == null) {
            return;
        }

        // закэшированный слайдер не является активным
        if(!currentAds.getId().equals(updatedAds.getId())) {
            storage.clearRollerAds();
            sliderComplete();
            return;
        }

        // новый слайдер содержит кампании с набором id
        // получим эти id
        Set<String> campaignIds = new HashSet<>();
        for (Campaign updatedCampaign : updatedAds.getCampaigns()) {
            campaignIds.add(updatedCampaign.getId());
        }

        // проверяем какой из кампаний нет в списке новых кампаний
        List<Campaign> campaignsForClear = new ArrayList<>();
        for (Campaign currentCampaign : currentAds.getCampaigns()) {
            if (!campaignIds.contains(currentCampaign.getId())) {
                campaignsForClear.add(currentCampaign);
            }
        }

        // удаляем кеш
        for (Campaign campaign : campaignsForClear) {
            deleteCampaignResources(campaign);
        }
    }


    /**
     * Метод завершает текущий слайдер: удаляет его закэшированные ресурсы и сбрасывает ссылку на него.
     */
    private void sliderComplete() {
        MRGSLog.function();
        if (rollerAds == null) {
            return;
        }
        MRGSLog.vp(TAG + " sliderComplete id: " + rollerAds.getId());

        // удаляем ресурсы слайдера
        deleteSliderResources(rollerAds);
        rollerAds = null;
    }

    /**
     * The parameter shadows the field of the same name.
     */
    private void deleteSliderResources(final RollerAds rollerAds) {
        for (Campaign campaign : rollerAds.getCampaigns()) {
            deleteCampaignResources(campaign);
        }
    }

    private void deleteCampaignResources(Campaign campaign) {
        if (context != null) {
            File cachePath = AdsImageUtils.getCacheDir(context);
            loader.removeContent(campaign, cachePath);
        }
    }

    /**
     * Сравнивает текущий и новый контент (упрощенно, просто количество новых кампаний)
     *
     * @return количество новых кампаний
     */
    private int compareContent(RollerAds newContent, RollerAds currentContent) {
        // With no shown slider, or a different slider id, this returns the number of distinct
        // recipient ids. Example: recipients 1,1,2 give 2. With the same id, it counts campaigns
        // whose recipient id was not shown, once per campaign. Example: shown {1,2}, new 2,3,3
        // give 2.
        int actualContents = 0;

        if (newContent == null) {
            return 0;
        }

        Set<Long> uniqueRecipientIds = new HashSet<>();

        for (Campaign campaign : newContent.getCampaigns()) {
            uniqueRecipientIds.add(campaign.getRecipientId());
        }

        if (currentContent == null) {
            return uniqueRecipientIds.size();
        }

        if (!newContent.getId().equals(currentContent.getId())) {
            return uniqueRecipientIds.size();
        }

        //сохраняем просмотренные кампании
        Map<Long, Campaign> shownCampaigns = new TreeMap<>();

        for (Campaign campaign : currentContent.getCampaigns()) {
            shownCampaigns.put(campaign.getRecipientId(), campaign);
        }

        //сверяем кампании с теми, которые получили с сервера
        for (Campaign campaign : newContent.getCampaigns()) {
            Campaign shownCampaign = shownCampaigns.get(campaign.getRecipientId());
            if (shownCampaign == null) {
                actualContents++;
            }
        }

        return actualContents;
    }

    public void onRequestFailure(MRGSMap request, String cause, MRGSMap response) {
        MRGSLog.vp(TAG + " onRequestFailure, cause: " + cause);
        isDownloadRun = false;

        // вызовем обратно в ui треде,чтобы все работало в методе вызвавшем loadContent
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    //todo причина ошибки
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    /**
     * Назначенный обработчик получит количество новых кампаний относительно показанного слайдера.
     * При принудительной загрузке уведомление не отправляется.
     */
    private void notifyHasNewContent() {

        if(isForceDownloading) {
            return;
        }

        RollerAds shownRollerAds = storage.readShownRollerAds();
        // Compares against the last slider marked as shown, not the previously cached one.
        newContents = compareContent(rollerAds, shownRollerAds);

        //сообщить о том, что появился новый контент
        if (newContents > 0) {
            // вызовем обратно в ui треде,чтобы все работало в методе вызвавшем loadContent
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newContentListener != null) {
                        // newContents is read when the runnable runs, so a later notify may
                        // already have changed it.
                        newContentListener.onNewContent(newContents);
                    }else {

                        //если обработчик попросили зарегистрировать после получения нового контента,
                        //то проверяем количество новых, если они есть, то сообщаем об этом обработчику
                        hasNewContent = true;
                    }
                }
            });
        }
    }

    private boolean isDebugModeEnabled = false;

    public void setDebugModeEnabled(boolean isEnabled) {
        isDebugModeEnabled = isEnabled;
    }

    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }

    @Override
    public void clearLoadedData() {
        // Resetting the test id makes later loads send the normal request.
        testRollerAdsId = -1;
        rollerAds = null;
        storage.reset();
        clearCache();
    }

    @Override
    public void clearCache() {
        // Deletes the whole image cache directory. The in-memory slider and the stored data are
        // left in place.
        File cachePath = AdsImageUtils.getCacheDir(context);
        FileUtils.deleteDirectory(cachePath);
    }
}
