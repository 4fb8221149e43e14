/*
 * Requests go through a single-thread executor, so they are sent one at a time in the order
 * queued. Each request map carries "GET" and "POST" sub-maps, and the "action" in the GET part
 * picks the delegate. The delegate's callback is posted to the main thread. The service and host
 * are read when a request is queued, so MRGService.service must have run before
 * addToSendingBuffer.
 */
package ru.pelraro.mrgservice;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends queued requests one by one in the background and hands each reply to the delegate registered for
 * its action.
 */
public class MRGSTransferManager
{
    public interface MRGSTransferManagerDelegate
    {
        void uploadFinished(String json, MRGSMap sendingParams);

        void uploadFailed(MRGSMap response, String error, MRGSMap sendingParams);
    }

    /**
     * One worker thread: a slow request delays every request queued after it.
     */
    private static final ExecutorService sendingBuffer = Executors.newSingleThreadExecutor();

    public static void addToSendingBuffer(final MRGSMap request)
    {
        final MRGService service = MRGService.instance();
        final String host = MRGService.getMRGSHost().getMRGSHost();
        sendingBuffer.execute(new Runnable()
        {
            @Override
            public void run()
            {
                send(service, host, request);
            }
        });
    }

    private static void send(MRGService service, String host, final MRGSMap request)
    {
        // A request with no GET or POST entry is sent with empty params; a value there that is not
        // an MRGSMap throws ClassCastException.
        MRGSMap getParams = (MRGSMap) request.get("GET", new MRGSMap());
        MRGSMap postParams = (MRGSMap) request.get("POST", new MRGSMap());
        // The delegate is looked up before sending, so one registered while the request is in
        // flight is not used.
        final MRGSTransferManagerDelegate delegate = service.getTransferManagerDelegate((String) getParams.get("action"));
        String body = null;
        String error = null;
        try
        {
            // Every request is a POST to the host with "/" appended, with the GET params in the
            // query string.
            body = MRGSRestClient.execute(host + "/", MRGSRestClient.RequestMethod.POST, getParams, postParams);
        }
        catch (IOException e)
        {
            MRGSLog.error("MRGSTransferManager send failed", e);
            // String.valueOf keeps cause non-null even when the exception has no message, so the
            // failure branch below still runs.
            error = String.valueOf(e.getMessage());
        }
        if (delegate == null)
        {
            // Without a delegate, the result is dropped; only a failure has been logged.
            return;
        }
        final String reply = body;
        final String cause = error;
        MRGSThreadUtil.invokeInUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (cause == null)
                {
                    delegate.uploadFinished(reply, request);
                }
                else
                {
                    // On failure the response map is null; the delegate gets only the error text
                    // and the original request.
                    delegate.uploadFailed(null, cause, request);
                }
            }
        });
    }
}
