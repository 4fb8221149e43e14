/*
 * Shows the showcase full screen, locked to the orientation of the screen that opened it, with one
 * fragment and its presenter. The orientation travels as an intent extra from start to onCreate.
 * The fragment is created only once, so a rotation reuses the one that survived.
 */
package ru.pelraro.mrgservice.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.MRGSShowcaseImpl;
import ru.pelraro.mrgservice.showcase.internal.utils.UiUtils;

public class ShowcaseActivity extends AppCompatActivity {

    private static final String EXTRA_ORIENTATION = "orientation";

    /**
     * orientation is a Configuration.ORIENTATION_* value, such as
     * activity.getResources().getConfiguration().orientation.
     */
    public static void start(Activity activity, int orientation) {
        Intent intent = new Intent(activity, ShowcaseActivity.class);
        intent.putExtra(EXTRA_ORIENTATION, orientation);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the orientation of the game's screen.
        int orientation = getIntent().getIntExtra(EXTRA_ORIENTATION, Configuration.ORIENTATION_UNDEFINED);
        // The sensor variants still allow a turn by 180 degrees; any other value leaves the
        // orientation unlocked.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Done on every create, rotations included, since the window is new each time.
        UiUtils.applyFullScreenMode(getWindow());

        // After a rotation the retained fragment comes back with its presenter.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Without this check a recreated activity would add a second fragment on top of the old
        // one.
        if (fragmentManager.findFragmentByTag(ShowcaseFragment.TAG) == null) {
            ShowcaseFragment fragment = ShowcaseFragment.newInstance();
            // The cast needs MRGSShowcase.getInstance() to be an MRGSShowcaseImpl, or it throws
            // ClassCastException.
            ShowcasePresenter.newInstance(fragment, (MRGSShowcaseImpl) MRGSShowcase.getInstance());
            // commit runs later on the main thread, not within this call.
            fragmentManager.beginTransaction().add(android.R.id.content, fragment, ShowcaseFragment.TAG).commit();
        }
    }
}
