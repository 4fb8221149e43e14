/*
 * Runs one download without a screen of its own. startDownload packs the URL, user agent, content
 * disposition and MIME type into extras and starts this activity. onCreate builds a
 * DownloadManager request from them, enqueues it and finishes in the same call. The enqueued id is
 * registered with CompleteDownloadFileReceiver against the attachment id read from the URL, and a
 * StartDownloadFileReceiver broadcast carries that same attachment id.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.support.internal.common.CompleteDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.common.StartDownloadFileReceiver;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * Hands one page download to DownloadManager, announces its start with the attachment id and
 * finishes at once.
 */
public class FileDownloaderActivity extends Activity {
    private static final String TAG = FileDownloaderActivity.class.getSimpleName();

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_USER_AGENT = "user_agent";
    private static final String EXTRA_CONTENT_DISPOSITION = "content_disposition";
    private static final String EXTRA_MIMETYPE = "mimetype";
    private static final String ATTACHMENT_ID_PARAM = "attachment_id";

    // The params are part of the call but nothing in the download depends on them.
    public static void startDownload(@NonNull Context context, String url, String userAgent, String contentDisposition,
                                     String mimetype, @NonNull MyComSupportParams params) {
        Intent intent = new Intent(context, FileDownloaderActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_USER_AGENT, userAgent);
        intent.putExtra(EXTRA_CONTENT_DISPOSITION, contentDisposition);
        intent.putExtra(EXTRA_MIMETYPE, mimetype);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        String mimetype = intent.getStringExtra(EXTRA_MIMETYPE);
        // A file name from the Content-Disposition header wins over one taken from the URL path,
        // and the MIME type can supply the extension.
        String fileName = URLUtil.guessFileName(url, intent.getStringExtra(EXTRA_CONTENT_DISPOSITION), mimetype);
        MRGSLog.vp(TAG + " download " + url + " as " + fileName);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        // The page's user agent and the WebView cookies for this URL go with the request, so the
        // download is made with the session the page had.
        request.addRequestHeader("User-Agent", intent.getStringExtra(EXTRA_USER_AGENT));
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setTitle(fileName);
        // The system notification stays visible during the download and remains after it
        // completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // enqueue returns at once with the download's id; the transfer continues in the system
        // service after this activity finishes.
        long downloadId = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

        // String.valueOf turns a missing attachment_id into the text "null", so the id passed on
        // is never a null reference; "...?attachment_id=57" gives "57".
        String attachmentId = String.valueOf(Uri.parse(url).getQueryParameter(ATTACHMENT_ID_PARAM));
        // The download id is paired with the attachment id before the start broadcast goes out, so
        // the pairing exists by the time anyone hears of the start.
        CompleteDownloadFileReceiver.addDownload(downloadId, attachmentId);
        Intent started = new Intent(StartDownloadFileReceiver.ACTION);
        started.putExtra(StartDownloadFileReceiver.EXTRA_ATTACHMENT_ID, attachmentId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(started);
        finish();
    }
}
