/*
 * Registered ids live in one static map for all instances, so an id added before any receiver
 * exists is still matched later. On a completion broadcast the id is removed, the download's
 * status is queried and the listener hears whether it succeeded.
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DownloadManager reports every download of the app; only those added here (download id ->
 * attachment id) reach the listener, each once.
 */
public class CompleteDownloadFileReceiver extends BroadcastReceiver {
    private static final Map<Long, String> downloads = new ConcurrentHashMap<>();

    private final OnCompleteDownloadListener listener;

    public CompleteDownloadFileReceiver(@NonNull OnCompleteDownloadListener listener) {
        this.listener = listener;
    }

    public static void addDownload(long downloadId, @NonNull String attachmentId) {
        downloads.put(downloadId, attachmentId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the extra is missing, which matches no registered id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // remove makes each id report only once; with two receivers registered, only the first to
        // run gets it.
        String attachmentId = downloads.remove(downloadId);
        if (attachmentId == null) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean success = false;
        // try-with-resources closes the cursor even if reading throws.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // No row, as for a download removed in the meantime, counts as a failure.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                success = status == DownloadManager.STATUS_SUCCESSFUL;
            }
        }
        listener.onCompleteDownload(success, attachmentId);
    }

    public interface OnCompleteDownloadListener {
        void onCompleteDownload(boolean success, @NonNull String attachmentId);
    }
}
