/*
 * Gives the showcase's folder inside the app cache directory; the folder is not created here.
 */
package ru.pelraro.mrgservice.showcase.internal.utils;

import android.content.Context;

import java.io.File;

public class AdsImageUtils {

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "mrgs_showcase");
    }
}
