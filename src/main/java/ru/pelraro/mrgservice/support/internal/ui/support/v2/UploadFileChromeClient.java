package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Turns the page's file chooser into a chooser intent for the listener; the activity result then
 * hands the picked files, or null when nothing was picked, back to the page.
 */
public class UploadFileChromeClient extends WebChromeClient {
    private static final int REQUEST_CODE_UPLOAD = 1001;

    private final OnUploadFileListener listener;
    @Nullable
    private ValueCallback<Uri[]> filePathCallback;

    public UploadFileChromeClient(@NonNull OnUploadFileListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The page waits for an answer to every chooser, so an unanswered one gets null.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        listener.onUploadFile(Intent.createChooser(fileChooserParams.createIntent(), null), REQUEST_CODE_UPLOAD);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_CODE_UPLOAD || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
        }
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public interface OnUploadFileListener {
        void onUploadFile(@NonNull Intent chooserIntent, int requestCode);
    }
}
