/*
 * Shows the showcase as a horizontal carousel with a close button and passes every decision to a
 * Contract.Presenter supplied through setPresenter. The fragment instance is retained across
 * configuration changes, so the presenter field survives and each new view reattaches it and
 * reloads content. The view starts with a placeholder adapter; the presenter later supplies the
 * real adapter through showContent, toggles the close button, and asks for empty or error dialogs.
 * Lifecycle callbacks are forwarded to the presenter, and dismiss finishes the host activity.
 */
package ru.pelraro.mrgservice.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.showcase.R;
import ru.pelraro.mrgservice.showcase.internal.data.PlaceholderAdapter;
import ru.pelraro.mrgservice.showcase.internal.ui.view.BoundsOffsetDecoration;
import ru.pelraro.mrgservice.showcase.internal.ui.view.HorizontalSpacingDecoration;
import ru.pelraro.mrgservice.showcase.internal.ui.view.MrgsPageIndicatorView;
import ru.pelraro.mrgservice.showcase.internal.utils.UiUtils;

public class ShowcaseFragment extends Fragment implements Contract.View {

    public static final String TAG = ShowcaseFragment.class.getSimpleName();

    /**
     * Set from outside before the view is built. Every use is null-checked, so without a presenter
     * the screen shows placeholders and the buttons do nothing.
     */
    private Contract.Presenter presenter;
    private RecyclerView recyclerView;
    private MrgsPageIndicatorView indicatorView;
    private ImageButton closeButton;

    public static ShowcaseFragment newInstance() {
        return new ShowcaseFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the presenter, when the activity is recreated; only the
        // view is rebuilt.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_showcase, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);
        indicatorView = view.findViewById(R.id.pager_indicator);
        closeButton = view.findViewById(R.id.close_button);

        // The findViewById calls must come first because the setup methods use these fields;
        // setupRecyclerView also attaches the indicator, so it needs indicatorView.
        setupCloseButton();
        setupRecyclerView();
        setupIndicatorView();
        setupOnBackPressed();

        // Reattaches and loads on every view creation, including after a rotation.
        if (presenter != null) {
            presenter.onAttach(this);
            presenter.loadContent();
        }
    }

    private void setupCloseButton() {
        VectorDrawableCompat closeDrawable = VectorDrawableCompat.create(getResources(), R.drawable.mrgs_ic_banner_close, null);
        closeButton.setBackground(closeDrawable);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // With no item animator, adapter swaps and updates appear without change animations.
        recyclerView.setItemAnimator(null);

        // The snap helper gets the presenter held at this moment; a presenter set later is not
        // passed to it.
        new ShowcaseSnapHelper(presenter).attachToRecyclerView(recyclerView);
        // A placeholder adapter fills the carousel until showContent supplies the campaign
        // adapter.
        recyclerView.setAdapter(new PlaceholderAdapter());

        // Spacing between items comes from a dimension resource, and a second decoration adds
        // offsets at the list bounds.
        int spacingBetweenItems = getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
        recyclerView.addItemDecoration(new HorizontalSpacingDecoration(spacingBetweenItems));
        recyclerView.addItemDecoration(new BoundsOffsetDecoration());

        indicatorView.attachToRecyclerView(recyclerView);
    }

    private void setupIndicatorView() {
        Resources res = getResources();
        // Tablet layouts drop the carousel's bottom margin and show the page indicator; on other
        // devices both stay as the layout declares them.
        boolean isTablet = res.getBoolean(R.bool.mrgs_isTablet);
        if (isTablet) {
            // The layout params are changed in place and set back, then a layout pass is requested
            // so the new margin takes effect.
            ViewGroup.MarginLayoutParams recyclerMarginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            recyclerMarginLayoutParams.bottomMargin = 0;
            recyclerView.setLayoutParams(recyclerMarginLayoutParams);
            recyclerView.requestLayout();

            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    private void setupOnBackPressed() {
        // The callback is enabled from the start and tied to this fragment's lifecycle through
        // addCallback(this, ...), so it is removed when the fragment is destroyed.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // It is disabled before the back press is dispatched again; otherwise the
                // onBackPressed call below would route back into this same callback.
                setEnabled(false);

                if (presenter != null) {
                    presenter.onClose();
                }

                requireActivity().onBackPressed();
            }
        };

        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        // The presenter is stopped before the fragment's own onStop runs; onResume likewise tells
        // the presenter before calling super.
        if (presenter != null) {
            presenter.onStop();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        if (presenter != null) {
            presenter.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detaching clears the presenter's view reference, so no later load result or timer
            // reaches views that are being destroyed.
            presenter.onDetach();
        }
        super.onDestroyView();
    }

    @Override
    public void setPresenter(Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showContent(RecyclerView.Adapter<?> adapter) {
        // Replaces the placeholder adapter; the indicator is reattached after the swap so it
        // follows the new adapter.
        recyclerView.setAdapter(adapter);
        indicatorView.reattach();
    }

    @Override
    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCloseButton() {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        closeButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onNoAds() {
        // The dialog can't be cancelled, so the only way out is OK, which closes the showcase
        // through the presenter.
        AlertDialog.Builder dlg = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        dlg.setTitle(R.string.mrgs_showcase_collections_empty_title);
        dlg.setMessage(R.string.mrgs_showcase_collections_empty_desc);
        dlg.setCancelable(false);
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });
        AlertDialog alert = dlg.create();
        Window w = alert.getWindow();
        if (w != null) {
            // The dialog window is made non-focusable and set to full-screen mode before it is
            // shown; if getWindow returns null, the dialog appears with default window settings.
            w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            UiUtils.applyFullScreenMode(w);
        }
        alert.show();
    }

    @Override
    public void onLoadFailedAds() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        dlg.setTitle(R.string.mrgs_showcase_collections_error_title);
        dlg.setMessage(R.string.mrgs_showcase_collections_error_desc);
        dlg.setCancelable(false);
        // Retry reloads through the presenter and dismisses the dialog; Cancel closes the
        // showcase, and the presenter's onClose then calls dismiss to finish the activity.
        dlg.setPositiveButton(R.string.mrgs_showcase_collections_error_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.loadContent();
                }
                dialog.dismiss();
            }
        });
        dlg.setNegativeButton(R.string.mrgs_showcase_collections_error_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });
        AlertDialog alert = dlg.create();
        Window window = alert.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            UiUtils.applyFullScreenMode(window);
        }
        alert.show();
    }

    @Override
    public void dismiss() {
        // getActivity is null once the fragment is detached, so nothing is finished in that case.
        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            hostActivity.finish();
        }
    }
}
