/*
 * Passes the attachment id of a start broadcast with ACTION to its listener; registering it for
 * that action is up to the caller.
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public class StartDownloadFileReceiver extends BroadcastReceiver {
    public static final String ACTION = "ru.pelraro.mrgservice.action.DOWNLOAD_START";
    public static final String EXTRA_ATTACHMENT_ID = "attachment_id";

    private final OnStartDownloadListener listener;

    public StartDownloadFileReceiver(@NonNull OnStartDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passed on as is; getStringExtra gives null when the intent lacks the extra.
        listener.onStartDownload(intent.getStringExtra(EXTRA_ATTACHMENT_ID));
    }

    public interface OnStartDownloadListener {
        void onStartDownload(@NonNull String attachmentId);
    }
}
