/*
 * Shows a bottom dialog for picking a playback speed from 50 to 200 percent in steps of 5, using a
 * seek bar and a row of presets every 25 percent. Progress and percent convert as percent =
 * progress * 5 + 50. Each change the user makes by dragging or by a preset goes to the caller's
 * listener at once. The value is saved only on dismiss, and only when it differs from the speed at
 * opening. Theme updates from the dialog re-tint the labels, presets and bar.
 */
package app.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.music.ui.LayoutIds;
import app.music.ui.ViewIds;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import app.util.AppPrefs;
import app.util.DensityUtils;

import app.notify.ToastHelper;
import app.dialog.AlertBuilder;
import player.AudioEffect;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ui.DSeekBar;

public abstract class PercentDialog {

    /**
     * Receives each percent the user picks while the dialog is open.
     */
    public interface PercentListener {
        void onPercentChanged(int percent);
    }

    /**
     * The preset's percent comes from the view tag, so 150 gives progress (150 - 50) / 5 = 20. The
     * listener is called here directly because the bar's change listener forwards only user-driven
     * changes.
     */
    private static void onPresetClick(final DSeekBar bar, final PercentListener listener, final View view) {
        final int percent = (int) view.getTag();
        final int progress = (percent - 50) / 5;
        bar.setProgress(progress);
        listener.onPercentChanged(percent);
    }

    /**
     * Runs on dismiss. The bar's final percent is compared with the speed at opening, and only a
     * different value is saved, together with the old one, followed by a toast and a log entry.
     */
    private static void applyPercent(final DSeekBar bar, final int old, final ActivityMain context) {
        final int percent = bar.getProgress() * 5 + 50;
        if (percent != old) {
            AppPrefs.setPbSteps(percent, old);
            ToastHelper.showToast(context, 16);
            AudioEffect.logSpeedChange(false, percent, old);
        }
    }

    private static void refreshPercent(final TextView[] pv, final TextView[] av, final DSeekBar bar,
                final ThemeColors colors, final int color, final int contrast) {

        ThemeTints.tintTextViewsByAttr(colors, color, 28, pv);
        ThemeTints.tintTextViewsByAttr(colors, color, 29, av);
        ThemeTints.applyRippleViews(colors, color, av);
        ThemeTints.applyToComponents(colors, 36, bar);
    }

    public static void showPercentDialog(final ActivityMain context, final PercentListener listener) {

        // Preset percents; the 100 entry gets bold, slightly larger text in the loop below.
        final int[] array = new int[]{50, 75, 100, 125, 150, 175, 200};
        final View w = LayoutInflater.from(context).inflate(LayoutIds.r, null);
        final TextView nv = w.findViewById(ViewIds.n4);
        final TextView pv = w.findViewById(ViewIds.i4);
        pv.setTextSize(14f);

        final DSeekBar bar = w.findViewById(ViewIds.S2);
        // 30 steps: progress 0 is 50 percent and 30 is 200 percent.
        bar.setMax((200 - 50) / 5);

        final LinearLayout nl = w.findViewById(ViewIds.G1);

        final View.OnClickListener clk = value -> onPresetClick(bar, listener, value);

        final TextView[] av = new TextView[array.length];

        for (int i = 0; i < array.length; i++) {
            final int range = array[i];
            final TextView item = (TextView) View.inflate(context, LayoutIds.c0, null);
            av[i] = item;
            item.setText(AudioEffect.formatSpeed(range));
            item.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            if (range == 100) {
                item.setTypeface(null, 1);
                item.setTextSize(14f);
            } else {
                item.setTextSize(13f);
            }
            // The tag carries the preset percent that onPresetClick reads back.
            item.setTag(range);
            item.setOnClickListener(clk);
            final int vm = DensityUtils.scaleInt(16);
            item.setPadding(0,vm,0,vm);
            // Width 0 with weight 1 shares the row equally among the seven presets.
            nl.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int i, boolean b) {
                // The label follows every change, but the listener hears only changes that carry
                // the user flag.
                final int percent = i * 5 + 50;
                pv.setText(AudioEffect.formatSpeed(percent));
                if (b) {
                    listener.onPercentChanged(percent);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar sb) {}
            @Override
            public void onStopTrackingTouch(SeekBar sb) {}
        });
        final int old = App.instance().getEventBus().getSpeedPercent();
        // Integer division rounds down speeds that fall between steps, so 123 gives 14, shown as
        // 120.
        final int progress = (old - 50) / 5;
        // Setting 1 first makes the next call a real change, so the label is filled even when the
        // target equals the bar's current progress.
        bar.setProgress(1);
        bar.setProgress(progress);

        // old is captured here, so applyPercent compares against the speed at opening.
        AlertBuilder.create(context)
            .setContentView(w, false)
            .setOnDismiss(() -> applyPercent(bar, old, context))
            .setOnUpdate((colors, color, contrast) ->
                refreshPercent(new TextView[]{nv, pv}, av, bar, colors, color, contrast)
            )
            .setGravity(Gravity.BOTTOM)
            .showAs('m');
    }
}
