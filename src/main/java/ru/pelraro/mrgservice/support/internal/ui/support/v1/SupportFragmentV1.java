/*
 * Shows the V1 support page. newInstance stores the params as a parcelable argument, and
 * onViewCreated sets up the WebView and loads a URL built from the project id, the current user id
 * and those params. A loader covers the page until a page finishes loading. Without a user id, the
 * screen closes with an error broadcast instead of loading. Back walks the WebView history first,
 * and at its start closes with a plain broadcast and finishes the activity.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.ui.BaseFragment;
import ru.pelraro.mrgservice.support.internal.ui.support.MyGamesSupportActivity;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * The V1 support page in a WebView, opened for the project and the current user.
 */
public class SupportFragmentV1 extends BaseFragment {
    private static final String TAG = "SupportFragmentV1";
    /**
     * Key under which newInstance stores the params and onViewCreated reads them back.
     */
    private static final String PARAMS_KEY = "PARAMS";

    /**
     * Set in onViewCreated and read by onBackPressed to walk the page history.
     */
    private WebView webView;

    public static SupportFragmentV1 newInstance(@NonNull MyComSupportParams params) {
        SupportFragmentV1 fragment = new SupportFragmentV1();
        Bundle args = new Bundle();
        // Params go into the arguments as a Parcelable, and fragment arguments are kept when the
        // fragment is recreated.
        args.putParcelable(PARAMS_KEY, params);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final View loaderView = v.findViewById(R.id.loader_view);
        webView = v.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load; after the first it hides an already hidden loader,
                // so the loader disappears once.
                loaderView.setVisibility(View.GONE);
            }
        });

        // The user id is read when the view is created, not in newInstance, so it is whoever is
        // current when the page opens; null and "" both count as missing.
        String userId = MRGSUsers.instance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            close("userId cannot be null or empty");
            return;
        }
        // requireArguments throws when the fragment has no arguments, so the fragment must come
        // from newInstance.
        MyComSupportParams params = requireArguments().getParcelable(PARAMS_KEY);
        webView.loadUrl(buildUrl(MRGSMyComSupport.getMyComSupport().getProjectId(), userId, params));
    }

    /**
     * SUPPORT_URL ends with "?", so the encoded pairs follow it directly; empty params are left out.
     */
    @NonNull
    private static String buildUrl(String projectId, String userId, @NonNull MyComSupportParams params) {
        // Example: project "p1", user "u 1", category "bug", no language gives
        // "project_id=p1&user_id=u%201&category=bug" after SUPPORT_URL; the space is
        // percent-encoded by the builder.
        Uri.Builder query = new Uri.Builder()
                .appendQueryParameter("project_id", projectId)
                .appendQueryParameter("user_id", userId);
        // A null or empty category adds no parameter at all, rather than an empty "category=".
        if (MRGSStringUtils.isNotEmpty(params.getCategory())) {
            query.appendQueryParameter("category", params.getCategory());
        }
        if (MRGSStringUtils.isNotEmpty(params.getLocalizationLanguage())) {
            query.appendQueryParameter("lang", params.getLocalizationLanguage());
        }
        return MyGamesSupportApi.SUPPORT_URL + query.build().getEncodedQuery();
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so BaseFragment never passes this back press to the activity;
        // leaving goes through close, which finishes the activity itself.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            close(null);
        }
        return true;
    }

    /**
     * Sends the callback broadcast, with ERROR_MESSAGE when there is an error, and finishes.
     */
    private void close(@Nullable String error) {
        // requireActivity throws when the fragment is detached, so close must run while it is
        // attached.
        final Activity activity = requireActivity();
        final Intent intent = new Intent(MyGamesSupportActivity.CALLBACK);
        // A null error means a normal close, so the broadcast then carries no ERROR extra at all
        // and listeners can tell the two cases apart.
        if (error != null) {
            MRGSLog.error(TAG + " " + error);
            intent.putExtra(MyGamesSupportActivity.ERROR, error);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }
}
