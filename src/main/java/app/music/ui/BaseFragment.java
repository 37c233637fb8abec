/*
 * Base fragment that inflates a layout chosen by the subclass and binds its optional progress bar,
 * container, title and action button. It tracks a "ready" state, which is true only while the
 * value observed from the host activity's playing state is true and the fragment is resumed.
 * Subclass state is kept in a process-wide static map keyed per class. That state is saved in
 * onSaveInstanceState while started, or else in onStop, and is restored in onViewStateRestored,
 * which then posts onBeforeReady and onReady. Theme changes restyle the shared views and are then
 * forwarded to onWaveformProgress.
 */
package app.music.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.diff.ThemeColors;
import app.diff.ThemeManager;
import app.diff.ThemeTints;
import app.util.AppLogger;

import java.util.HashMap;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;

public class BaseFragment extends Fragment implements View.OnClickListener, ThemeManager.ThemeListener {
    /**
     * Shared by every instance in the process and outlives each one. It maps getStateKey() to the
     * last non-empty Bundle saved, and entries are only added or replaced, so a key keeps its last
     * state until overwritten.
     */
    private static final HashMap savedStates = new HashMap();
    /**
     * Subclasses must set this through setLayoutId before onCreateView runs; the -1 default is not
     * a layout.
     */
    private int layoutId = -1;
    private boolean viewCreated = false;
    /**
     * Stays false when the host is not ActivityMain, so isReady is then never true.
     */
    private boolean visibleToUser = false;
    /**
     * Holds the last value passed to onReadyChanged, so only transitions are reported.
     */
    private boolean readyState = false;
    /**
     * True from onStart until onStop, and gates onSaveInstanceState.
     */
    private boolean resumed = false;
    private boolean stateSaved = false;
    protected ProgressBar progressBar;
    protected ViewGroup container;
    protected TextView titleView;
    protected Button actionButton;

    /**
     * The incoming bundle is ignored and state comes from savedStates, so a fresh instance of the
     * same class also gets the last saved state. When nothing is stored, onReady is not called
     * from here.
     */
    private void restoreState(Bundle viewState) {
        Bundle savedState = (Bundle) savedStates.get(getStateKey());

        if (savedState != null) {
            onRestoreState(savedState);
            View view = getView();
            if (view != null) {
                // The 1 ms delay runs onBeforeReady and onReady from the view's message queue
                // after this restore callback has returned, not inside it.
                view.postDelayed(this::initContent, 1);
            } else {
                AppLogger.logException(new IllegalStateException("F.getView() is null after state restored"));
            }
        }
    }

    private void saveState(Bundle outState) {
        onSaveState(outState);
        // An empty bundle means the subclass had nothing to keep; skipping it leaves any earlier
        // entry in place instead of wiping it.
        if (!outState.isEmpty()) {
            savedStates.put(getStateKey(), outState);
        }
    }

    private void updateReadyState() {
        boolean currentReady = isReady();

        // Edge-triggered: a pause that leaves readiness false fires nothing, while a resume with
        // visibility true flips it and fires onReadyChanged(true).
        if (currentReady != readyState) {
            readyState = currentReady;
            onReadyChanged(currentReady);
        }
    }

    private void initContent() {
        onBeforeReady();
        onReady();
    }

    private void setVisible(Boolean newVisible) {
        if (newVisible != visibleToUser) {
            visibleToUser = newVisible;
            updateReadyState();
        }
    }

    /**
     * Undoes onCreateView by unregistering the listener added there and dropping the view
     * references. An override that skips super leaves this fragment registered.
     */
    protected void releaseViews() {
        App.instance().getAppState().removeListener(this);
        progressBar = null;
        container = null;
        titleView = null;
        actionButton = null;
    }

    protected void setLayoutId(int id) {
        layoutId = id;
    }

    protected void onRestoreState(Bundle savedState) {

    }

    protected void onSaveState(Bundle outState) {

    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityMain activity = getMainActivity();

        if (activity != null) {
            // Each emitted value is cast to Boolean and becomes visibleToUser, which can change
            // readiness.
            activity.getPlayingState().observe(this, value -> this.setVisible((Boolean) value));
        } else {
            AppLogger.logException(new IllegalStateException("A is null in F.onCreate()"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId must already be set, and attachToRoot is false because the fragment manager
        // adds the returned view itself.
        final View view = inflater.inflate(layoutId, container, false);

        // Each lookup returns null when the layout lacks that id.
        this.progressBar = view.findViewById(ViewIds.progressBar);
        this.container = view.findViewById(ViewIds.container);
        this.titleView = view.findViewById(ViewIds.title);
        this.actionButton = view.findViewById(ViewIds.actionButton);

        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }

        // The subclass hook runs after the shared views are bound but before listener registration
        // and before viewCreated turns true.
        onViewInflated(view);

        App.instance().getAppState().addListener(this);
        viewCreated = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        releaseViews();

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateReadyState();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateReadyState();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // super runs first, so the system's own view state is already in outState before subclass
        // state is added and the bundle is stored in savedStates.
        super.onSaveInstanceState(outState);

        // Calls outside the onStart–onStop window are ignored, which leaves onStop or an earlier
        // save as the source.
        if (!resumed) {
            return;
        }

        stateSaved = true;
        saveState(outState);
    }

    @Override
    public void onStart() {
        // Reset at each start, so the next onStop saves unless onSaveInstanceState does so first.
        stateSaved = false;
        resumed = true;

        super.onStart();
    }

    @Override
    public void onStop() {
        // Save here unless the state was already saved while resumed
        if (!stateSaved) {
            // A fresh bundle holds only what onSaveState writes, so this path keeps subclass state
            // without the system's view state.
            saveState(new Bundle());
        }

        resumed = false;
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        restoreState(savedState);
    }

    protected void onReady() {

    }

    protected void onBeforeReady() {

    }

    @Override
    public final void onClick(View v) {
        // Only the shared action button is handled here: it opens the equalizer dialog when hosted
        // by ActivityMain. Any other id goes to onOtherClick.
        if (v.getId() == ViewIds.actionButton) {
            ActivityMain activity = getMainActivity();

            if (activity != null) {
                activity.showEqualizerDialog();
            }
        } else {
            onOtherClick(v.getId());
        }
    }

    protected void onViewInflated(View view) {
    }

    protected void removeProgressBar() {
        if (progressBar != null) {
            // The field is cleared before removal so a repeat call does nothing. The bar must
            // still be attached to a parent ViewGroup.
            View progress = this.progressBar;
            this.progressBar = null;
            ((ViewGroup) progress.getParent()).removeView(progress);
        }
    }

    final ActivityMain getMainActivity() {
        // Returns null while detached or when the host is a different activity type.
        final FragmentActivity activity = getActivity();

        if (activity instanceof ActivityMain) {
            return (ActivityMain) activity;
        }
        return null;
    }

    public void onOtherClick(int id) {
    }

    protected String getStateKey() {
        // All instances of a subclass share one saved entry unless this is overridden. Anonymous
        // and local classes have a null canonical name, which HashMap accepts as one shared key.
        return getClass().getCanonicalName();
    }

    public boolean isReady() {
        return visibleToUser && isResumed();
    }

    public void onWaveformProgress(ThemeColors themeColors, int themeId, int value) {
    }

    public void onReadyChanged(boolean ready) {
    }

    @Override
    public final void onThemeChanged(ThemeColors themeColors, int themeId, int value) {
        // A true light flag styles the views even when not ready and even if the container is
        // hidden; otherwise a fragment that is not ready skips all styling.
        boolean styleAll = themeColors.getLightFlag();

        if (!styleAll && !isReady()) {
            return;
        }

        if (progressBar != null) {
            ThemeTints.tintProgressBars(themeColors, themeId, progressBar);
        }

        // Title and button are styled only when the layout has a container.
        if (container != null && (styleAll || container.getVisibility() == View.VISIBLE)) {
            ThemeTints.setTextColorIfEnabled(themeColors, themeId, 46, titleView);
            ThemeTints.styleButtons(themeColors, themeId, actionButton);
        }

        onWaveformProgress(themeColors, themeId, value);
    }
}
