/*
 * Downloads a campaign's files in the background and checks each one by its MD5 hash. A
 * LoadingTask walks its Job list in order. A file already on disk is checked with a HEAD request
 * and kept if its hash matches the server ETag or the job's expected hash; otherwise it is fetched
 * with GET and the hash is checked again. The ETag hash lives in one field that each response
 * overwrites. The first failing job ends the task, and the delegate gets a single result on the
 * main thread, keyed by the campaign id.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.showcase.internal.metrics.AdsMetrics;
import ru.pelraro.mrgservice.showcase.internal.utils.LinkUtils;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public class FileLoader {

    /**
     * Outcome of a whole LoadingTask: OK only when every job passed, otherwise the status of the
     * first job that failed.
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS, // параметры не переданы
        STORAGE_ERROR, // ошибка файловой системы
        NO_CONNECTION, // нет интернета или соединение потеряно при скачивании
        INVALID_REQUEST, // некорректный запрос
        SERVER_ERROR, // ошибка сервера
        BROKEN_FILE, // файл рекламы отсутствует или его хеш не совпадает с ожидаемым
        INVALID_LINK // неправильный линк
    }

    /**
     * One file to fetch: the link, the local file it is saved to, and the expected hash that the
     * file may match instead of the ETag hash.
     */
    public static class Job {
        final String link;
        final File data;
        final String hash;

        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

    public interface FileLoadingDelegate {
        void onContentLoaded(String contentID); // реклама успешно загружена
        void onContentLoadingFailed(String contentID, LoadingStatus status); // реклама не загружена
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {
        protected final List<Job> _data;
        private final FileLoadingDelegate _delegate;
        private static final String TAG = LoadingTask.class.getSimpleName();
        private static final String E_TAG = "ETag";
        /**
         * Normalized hash from the last ETag read by extractHash; it is empty when the header was
         * missing or was not 32 or 64 hex digits.
         */
        protected String hashFromETag = "";
        protected final String _campaignId;

        public LoadingTask(String campaignId, List<Job> jobs, FileLoadingDelegate delegate) {
            _data = jobs;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // An empty job list returns OK at once.
            LoadingStatus status = LoadingStatus.OK;
            for (Job job : _data) {
                // A non-OK check result, including network errors and INVALID_REQUEST, is not
                // returned; it only leads to a fresh download below.
                status = exists(job.link, job.data, job.hash);
                if (status == LoadingStatus.OK) {
                    continue;
                }
                if ((status = downloadFile(job.link, job.data)) != LoadingStatus.OK) {
                    return status;
                }
                // The hash is computed after the download. The file passes if it matches either
                // the ETag hash that downloadFile just read or the job's expected hash.
                String realHash = MRGS.md5File(job.data.getAbsolutePath());
                if (!realHash.equals(hashFromETag) && !realHash.equals(job.hash)) {
                    AdsMetrics.hashCheckingError(_campaignId);
                    MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                    return LoadingStatus.BROKEN_FILE;
                }
            }
            return status;
        }

        private HttpURLConnection openConnection(String link) throws IOException {
            // A link accepted by LinkUtils.validateLink is used as is; any other link is appended
            // to the MRGS host string.
            URL url = LinkUtils.validateLink(link) ? new URL(link) : new URL(MRGService.getMRGSHost().getMRGSHost() + link);
            return (HttpURLConnection) url.openConnection();
        }

        /**
         * Decides whether a cached file can be kept. A missing file reports BROKEN_FILE without
         * any request; an existing file is checked against a HEAD response, so only headers are
         * fetched.
         */
        private LoadingStatus exists(String link, File output, String hash) {
            try {
                if (!output.exists()) {
                    MRGSLog.vp(TAG + " advert not exist for link: " + link + " at path " + output.getAbsolutePath());
                    return LoadingStatus.BROKEN_FILE;
                }
                HttpURLConnection connection = openConnection(link);
                connection.setRequestMethod("HEAD");
                MRGSLog.vp(TAG + " request hash by url: " + connection.getURL());
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    extractHash(connection);
                    String realHash = MRGS.md5File(output.getAbsolutePath());
                    if (!realHash.equals(hashFromETag) && !realHash.equals(hash)) {
                        AdsMetrics.hashCheckingError(_campaignId);
                        MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                        return LoadingStatus.BROKEN_FILE;
                    }
                    MRGSLog.vp(TAG + " skip download advert cause it's already downloaded and hash file equals");
                    return LoadingStatus.OK;
                } else {
                    MRGSLog.vp(TAG + " cannot download hash cause: " + connection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * GETs the link and writes the body to output, replacing the file. It refreshes
         * hashFromETag from this response before saving, so doInBackground compares against the
         * ETag of this download.
         */
        protected LoadingStatus downloadFile(String link, File output) {
            try {
                MRGSLog.vp(TAG + " saving content from url: " + link + " at path " + output.getAbsolutePath());
                HttpURLConnection connection = openConnection(link);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    extractHash(connection);
                    extractFile(connection, output);
                    MRGSLog.vp(TAG + " saved content from url: " + connection.getURL() + " at path " + output.getAbsolutePath());
                    return LoadingStatus.OK;
                } else {
                    MRGSLog.vp(TAG + " cannot download file cause: " + connection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        protected void extractHash(HttpURLConnection connection) {
            String hash = connection.getHeaderField(E_TAG);
            if (hash != null) {
                MRGSLog.vp(TAG + " " + E_TAG + ": " + hash);
                // Keeps only hex digits. A quoted ETag of 32 hex digits keeps its 32 digits; a
                // value like W/"abc" leaves "abc", whose length of 3 makes it dropped.
                String checkHash = hash.replaceAll("[^a-fA-F0-9]", "");
                hashFromETag = checkHash.length() == 32 || checkHash.length() == 64 ? checkHash : "";
                MRGSLog.vp(TAG + " hash from " + E_TAG + ": " + hashFromETag);
            } else {
                // Cleared here as well, so a hash from an earlier response is not reused.
                hashFromETag = "";
                MRGSLog.vp(TAG + " cannot extract hash cause " + E_TAG + " is null");
            }
        }

        private void extractFile(HttpURLConnection connection, File output) throws IOException {
            // Creates missing parent directories. If they can't be created, the FileOutputStream
            // constructor throws FileNotFoundException, which the callers map to STORAGE_ERROR.
            output.getParentFile().mkdirs();
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(output));
                 InputStream is = connection.getInputStream()) {
                MRGSStreamUtils.copy(is, os);
                // Flushes the buffer before try-with-resources closes both streams, the input
                // first and then the output.
                os.flush();
            }
        }

        @Override
        protected void onPostExecute(LoadingStatus status) {
            // Runs on the main thread; with no delegate the result is dropped.
            if (_delegate == null) return;
            if (status == LoadingStatus.OK) {
                _delegate.onContentLoaded(_campaignId);
            } else {
                _delegate.onContentLoadingFailed(_campaignId, status);
            }
        }
    }
}
