/*
 * Keeps two RollerAds as JSON strings in private shared preferences: the latest received roller
 * together with the time it was saved, and the roller last shown. Reading turns the JSON back into
 * a RollerAds through fromMRGSMap.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSJson;

public class ShowcaseStorage {

    private static final String PREFERENCES = "mrgs_showcase";
    private static final String KEY_ROLLER_ADS = "roller_ads";
    private static final String KEY_TIMESTAMP = "roller_ads_timestamp";
    private static final String KEY_SHOWN_ROLLER_ADS = "shown_roller_ads";

    private final SharedPreferences preferences;

    public ShowcaseStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public RollerAds readRollerAds() {
        return read(KEY_ROLLER_ADS);
    }

    public long readTimestamp() {
        // 0 when nothing was saved yet or after clearRollerAds.
        return preferences.getLong(KEY_TIMESTAMP, 0);
    }

    public void saveRollerAds(RollerAds rollerAds) {
        // The timestamp is the local time of saving, not of the server reply; apply updates the
        // in-memory values at once and writes to disk later.
        preferences.edit()
                .putString(KEY_ROLLER_ADS, MRGSJson.stringWithMap(rollerAds.toMRGSMap()))
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply();
    }

    public RollerAds readShownRollerAds() {
        return read(KEY_SHOWN_ROLLER_ADS);
    }

    public void saveShownRollerAds(RollerAds rollerAds) {
        // null removes the key: nothing was shown
        preferences.edit()
                .putString(KEY_SHOWN_ROLLER_ADS, rollerAds != null ? MRGSJson.stringWithMap(rollerAds.toMRGSMap()) : null)
                .apply();
    }

    public void clearRollerAds() {
        // Removes the received roller and its time only; the shown roller stays.
        preferences.edit().remove(KEY_ROLLER_ADS).remove(KEY_TIMESTAMP).apply();
    }

    public void reset() {
        // Removes every key of this file, the shown roller included.
        preferences.edit().clear().apply();
    }

    private RollerAds read(String key) {
        String json = preferences.getString(key, null);
        // null when the key is absent.
        return json != null ? RollerAds.fromMRGSMap(MRGSJson.mapWithString(json)) : null;
    }
}
