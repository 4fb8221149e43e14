/*
 * Runs the HTTP call and parsing of a subclass, which fills the params and parses the body into T.
 * execute starts a new thread, so every call sends the request again. Both outcomes go through
 * deliver, which posts to the UI thread and checks disposed there, just before the callback would
 * run.
 */
package ru.pelraro.mrgservice.support.internal.api.requests;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.Response;

/**
 * Sent on its own background thread; the result reaches the callback on the UI thread, unless the
 * request has been disposed by then.
 */
public abstract class Request<T> implements Disposable {
    private static final String TAG = Request.class.getSimpleName();

    private final String url;
    private final MRGSRestClient.RequestMethod method;
    /**
     * Subclasses fill these in their constructors, before execute reads them on the worker thread.
     */
    final MRGSMap getParams = new MRGSMap();
    final MRGSMap postParams = new MRGSMap();
    /**
     * volatile because dispose may run on one thread while the UI thread reads the flag.
     */
    private volatile boolean disposed;

    Request(String url, MRGSRestClient.RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    abstract T parseData(@NonNull String body);

    @NonNull
    public Disposable execute(@NonNull final Callback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network call and parsing share the try, so a parse error reaches onFailure
                    // too.
                    final Response<T> response = new Response<>(parseData(MRGSRestClient.execute(url, method, getParams, postParams)));
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    MRGSLog.error(TAG + " " + url, e);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
        // Returning the request lets the caller dispose it.
        return this;
    }

    private void deliver(@NonNull final Runnable result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is read at delivery, so disposing before the posted task runs stops the
                // callback, but not the HTTP call itself.
                if (!disposed) {
                    result.run();
                }
            }
        });
    }

    @Override
    public void dispose() {
        disposed = true;
    }
}
