/*
 * Maps the system night-mode setting to the support widget's theme.
 */
package ru.pelraro.mrgservice.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSMyComSupport;

public final class ThemeUtils {
    private ThemeUtils() {}

    @NonNull
    public static MRGSMyComSupport.WidgetTheme getCurrentOsTheme(@NonNull Context context) {
        // Masking uiMode keeps only the night bits; NO and UNDEFINED both give LIGHT, so only an
        // explicit night setting yields DARK.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? MRGSMyComSupport.WidgetTheme.DARK : MRGSMyComSupport.WidgetTheme.LIGHT;
    }
}
