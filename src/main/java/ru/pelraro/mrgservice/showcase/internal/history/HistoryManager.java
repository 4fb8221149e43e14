/*
 * Counts how often each roller id was shown, as one JSON object string in its own shared
 * preferences file. A single lazily created instance is used. saveRoller reads the whole map,
 * raises one count and writes the whole map back.
 */
package ru.pelraro.mrgservice.showcase.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;

/**
 * How many times each slider was shown, kept in the preferences: roller id -> count.
 */
public class HistoryManager {

    private static final String PREFERENCES = "mrgs_showcase_history";
    private static final String KEY_SHOWED = "showed_adverts";

    private static HistoryManager instance;

    /**
     * synchronized keeps two threads from making two instances.
     */
    public static synchronized HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }

    public void saveRoller(String rollerId) {
        MRGSMap showed = getShowedAdverts();
        // A new id reads as 0 and is saved as 1; the next call for it saves 2.
        showed.addObject(rollerId, ((Number) showed.get(rollerId, 0)).intValue() + 1);
        preferences().edit().putString(KEY_SHOWED, MRGSJson.stringWithMap(showed)).apply();
    }

    public MRGSMap getShowedAdverts() {
        // The "{}" default gives an empty map before anything was saved.
        return MRGSJson.mapWithString(preferences().getString(KEY_SHOWED, "{}"));
    }

    private SharedPreferences preferences() {
        // Looked up on every call through the application context held by MRGService.
        return MRGService.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
