package ru.pelraro.mrgservice.support.internal.ui;

import android.content.Context;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The host activity's back reaches onBackPressed first; when that returns false, back goes on to
 * the activity.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!onBackPressed()) {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        });
    }

    public boolean onBackPressed() {
        return false;
    }
}
