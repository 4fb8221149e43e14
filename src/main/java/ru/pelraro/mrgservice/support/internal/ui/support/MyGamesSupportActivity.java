/*
 * Hosts the support screen: it reads launch parameters from the intent, sets up the window, and
 * then decides which of two support fragments to show. A non-empty code forces the V2 fragment.
 * Otherwise the globally configured version is used, and AUTO hands the choice to the presenter,
 * which queries the repository and calls back onSupportVersionChanged with V1 or V2. Errors are
 * not thrown to the caller but sent as a local broadcast carrying the message, which outside
 * listeners can receive.
 */
package ru.pelraro.mrgservice.support.internal.ui.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.common.SupportVersion;
import ru.pelraro.mrgservice.support.internal.ui.support.data.MyGamesSupportRepository;
import ru.pelraro.mrgservice.support.internal.ui.support.v1.SupportFragmentV1;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.SupportFragmentV2;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.SupportPresenterV2;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

public class MyGamesSupportActivity extends AppCompatActivity implements MyGamesSupportContract.View {
    private static final String TAG = MyGamesSupportActivity.class.getSimpleName();

    private static final String PARAMS_KEY = "PARAMS";
    public static final String CALLBACK = "MRGSMyComSupportActivityCallback";
    public static final String ERROR = "ERROR_MESSAGE";

    private MyGamesSupportContract.Presenter presenter;
    private Repository repository;
    private MyComSupportParams params;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. The params
     * travel as a Parcelable extra that onCreate reads back under the same key.
     */
    public static void show(@NonNull Context context, @NonNull MyComSupportParams params) {
        Intent intent = new Intent(context, MyGamesSupportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PARAMS_KEY, params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        params = getIntent().getParcelableExtra(PARAMS_KEY);
        // Nothing below can run without params, so the error is broadcast and the activity closes
        // before any layout is set.
        if (null == params) {
            invokeListenerError(new IllegalArgumentException("Extra params is null."));
            finish();
            return;
        }

        // Window setup runs before setContentView because requestWindowFeature fails once content
        // has been added.
        settingWindow(params);
        setContentView(R.layout.mrgs_activity_support);

        repository = new MyGamesSupportRepository(MRGSDevice.instance(), params);
        // The presenter registers itself through setPresenter during construction, so the
        // presenter field is set before the AUTO branch below uses it.
        MyGamesSupportPresenter.newInstance(this, repository);

        if (MRGSStringUtils.isNotEmpty(params.getCode())) {
            onSupportVersionChanged(SupportVersion.V2);
        } else {
            onSupportVersionChanged(MRGSMyComSupport.getMyComSupport().getSupportVersion());
        }
    }

    private void settingWindow(@NonNull MyComSupportParams params) {
        MRGSLog.vp(TAG + " settingWindow()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (params.isFullscreen()) {
            // SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat on, so older devices get the same
            // hide flags without it.
            getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN :
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void setPresenter(MyGamesSupportContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSupportVersionChanged(@NonNull SupportVersion version) {
        // This is called directly from onCreate and again by the presenter after the version
        // check. The V2 branch builds its own presenter for the new fragment and gives it this
        // activity's repository and params.
        switch (version) {
            case AUTO:
                presenter.checkSupportVersion();
                break;
            case V1:
                SupportFragmentV1 fragment = SupportFragmentV1.newInstance(params);
                showSupportFragment(fragment);
                break;
            case V2:
                SupportFragmentV2 supportFragment = SupportFragmentV2.newInstance();
                SupportPresenterV2.newInstance(supportFragment, repository, params);
                showSupportFragment(supportFragment);
                break;
            default:
                throw new IllegalArgumentException("Unknown support version: " + version.name());
        }
    }

    private void showSupportFragment(@NonNull Fragment fragment) {
        // replace drops any fragment already in the container, so a later version switch shows
        // only the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, null).commit();
    }

    @Override
    public void onError(@NonNull String error) {
        invokeListenerError(new Exception(error));
    }

    /**
     * The message goes out as a local broadcast with action CALLBACK and extra ERROR. This method
     * does not finish the activity itself.
     */
    private void invokeListenerError(@NonNull Exception error) {
        MRGSLog.vp(TAG + " " + error.getMessage());
        Intent i = new Intent(CALLBACK);
        i.putExtra(ERROR, error.getMessage());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
