package ru.pelraro.mrgservice.showcase;

import ru.pelraro.mrgservice.MRGService;

/**
 * Public entry point to the showcase. The only implementation shown is MRGSShowcaseImpl, which
 * getInstance creates.
 */
public abstract class MRGSShowcase {

    public static final String TAG = "MRGSShowcase";

    /**
     * Обработчик нового контента. Назначается через {@link #setNewContentListener(OnNewContentListener)},
     * в обработчике доступно количество новых рекламных акций.
     */
    public interface OnNewContentListener {

        /**
         * Normally called on the UI thread. It may instead run directly inside
         * setNewContentListener when a count arrived before any listener was set.
         */
        void onNewContent(int countNewAdvertising);
    }

    /**
     * Обработчик закрытия окна витрины. Назначается через {@link #setShowListener(OnShowListener)}.
     */
    public interface OnShowListener {

        /**
         * Витрина закрыта, процесс показа завершен
         */
        void onShowFinished();
    }

    /**
     * Действие локального широковещательного сообщения о завершении показа витрины.
     */
    public static final String ACTION_SHOW_COMPLETED = "ru.pelraro.mrgservice.showcase.action.SHOW_COMPLETED";

    /**
     * Lazily creates a single MRGSShowcaseImpl with MRGService's application context. Later calls
     * return that same object.
     */
    public static MRGSShowcase getInstance() {
        if (instance == null) {
            synchronized (MRGSShowcase.class) {
                if (instance == null) {
                    instance = new MRGSShowcaseImpl(MRGService.getAppContext());
                }
            }
        }

        return instance;
    }

    private static volatile MRGSShowcase instance;

    /**
     * Показ витрины
     */
    public abstract void showContent();

    /**
     * Установка обработчика новых данных витрины {@link MRGSShowcase.OnNewContentListener}
     */
    public abstract void setNewContentListener(OnNewContentListener listener);

    /**
     * Установка обработчика завершения показа витрины {@link MRGSShowcase.OnShowListener}
     */
    public abstract void setShowListener(OnShowListener listener);

    /**
     * Проверка на возможность показа витрины
     *
     * @return true - контент готов к показу
     */
    public abstract boolean canShowContent();

    /**
     * Очистка локального кеша. Удаляет все ранее полученные данные.
     */
    public abstract void clearLoadedData();

    /**
     * Удаляет закэшированные изображения и файлы.
     */
    public abstract void clearCache();
}
