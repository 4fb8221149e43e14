/*
 * Asks the supports endpoint by GET whether a project and user should get the newer support
 * screen, and reads the answer as a boolean.
 */
package ru.pelraro.mrgservice.support.internal.api.requests;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;

public class SupportVersionRequest extends Request<Boolean> {
    private static final String TAG = SupportVersionRequest.class.getSimpleName();
    private static final String J_PROJECT_ID = "project_id";
    private static final String J_USER_ID = "user_id";
    private static final String J_RESPONSE = "response";

    SupportVersionRequest(String projectId, String userId) {
        super(MyGamesSupportApi.SUPPORTS_URL, MRGSRestClient.RequestMethod.GET);
        getParams.addObject(J_PROJECT_ID, projectId);
        getParams.addObject(J_USER_ID, userId);
    }

    public static Request<Boolean> newRequest(String projectId, String userId) {
        return new SupportVersionRequest(projectId, userId);
    }

    @Override
    Boolean parseData(@NonNull String body) {
        try {
            // A missing response key gives the default false. A body that fails to parse, or a
            // value that is not a Boolean, throws; the error is logged below and the method
            // returns false, so parsing errors never reach the caller.
            return (Boolean) MRGSJson.mapWithString(body).get(J_RESPONSE, false);
        } catch (Throwable e) {
            MRGSLog.error(TAG, e);
            return false;
        }
    }
}
