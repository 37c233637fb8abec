/*
 * Static helpers that build several dialogs with AlertBuilder. They cover a dialog listing the
 * settings' reports in critical and non-critical sections, a two-block modes chooser, and plain
 * info, confirm and notice dialogs. The report dialog is kept in the static dialog field, so a
 * repeat call in the same context while it is open does nothing, and its dismiss callback clears
 * the field. The modes dialog keeps its choices in one SelectionState shared by its click lambdas.
 * A ToggleListener highlights the chosen button of each pair and enables the apply button once
 * both pairs have a choice. Both apply paths end in applyModes.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.music.ui.LayoutIds;
import app.music.ui.ResourceIds;
import app.music.ui.ViewIds;

import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import app.security.SecurityMonitor;

import app.util.AppLogger;
import app.util.DensityUtils;
import app.util.LocaleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;

public abstract class PlaybackDialogs {

    /**
     * Report dialog currently tracked. showPlaylistDialog sets it, and clearDialog resets it to
     * null from the dialog's dismiss callback.
     */
    private static AlertDialogHolder dialog;

    /**
     * Opens a separate plain dialog with a fixed title, message and one negative button; the view
     * argument only lets it fit a click lambda.
     */
    private static void showInfoDialog(final ActivityMain context, final View v) {
        AlertBuilder.create(context)
            .setTitle(ResourceIds.n2)
            .setMessage(ResourceIds.m2)
            .setNegative(ResourceIds.p0)
            .show()
        ;
    }

    private static void resetPlayback(final View v) {
        App.instance().getSettings().reset();
    }

    /**
     * Positive-button action of the report dialog. The dialog closes before act runs, and settings
     * are reset afterwards only when the default text was used (res true).
     */
    private static void confirmAndRun(final AlertDialogHolder dialog, final Runnable act, final boolean res, final View v) {
        dialog.dismiss();
        act.run();
        if (res) {
            App.instance().getSettings().reset();
        }
    }

    private static void clearDialog() {
        dialog = null;
    }

    /**
     * Theme update callback. It tints the fixed header, texts, lines and button, then walks the
     * views collected by addPlaylistRows: each TextView gets a text colour, each ViewGroup a
     * ripple background, and views of other types are skipped.
     */
    private static void updateRows(final TextView head, final TextView text, final TextView t4, final TextView t5, final TextView m2,
                               final View line1, final View line2, final View line3, final Button sup, final List<View> list,
                               final ThemeColors colors, final int color, final int contrast) {

        ThemeTints.setTextColorIfEnabled(colors, color, 11, head );
        ThemeTints.tintTextViewsByAttr(colors, color, 29, text, t4, t5, m2 );
        ThemeTints.tintView(colors, color, line1);
        ThemeTints.tintViewsFromConfig(colors, 33, line2, line3);
        ThemeTints.styleButtons(colors, color, sup);

        for (final View v : list) {
            if (v instanceof TextView) {
                ThemeTints.setTextColorIfEnabled(colors, color, 29, (TextView) v);
            } else if (v instanceof ViewGroup) {
                ThemeTints.applySecondaryRippleBackground(colors, color, v);
            }
        }
    }

    /**
     * Only makes views visible: with on true the first pair appears, otherwise the second. Hiding
     * is done beforehand in updateRepeatViews.
     */
    private static void setButtonsVisible(final boolean on,
            final Button p1, final Button p2, final Button a1, final Button a2) {
        if (on) {
            p1.setVisibility(View.VISIBLE);
            p2.setVisibility(View.VISIBLE);
        } else {
            a1.setVisibility(View.VISIBLE);
            a2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps between the sm and ck panels. The selection and the four choice highlights are cleared
     * and cnt is disabled, so a stale choice can't be applied after the swap. sm's visibility is
     * read into on before sm is changed, and on fixes the direction.
     */
    private static void updateRepeatViews(final SelectionState selection,
            final Button rp, final Button rs, final Button ra, final Button ro,
            final Button cnt, final ViewGroup sm, final Button cle, final Button ord, final Button set, final ViewGroup ck,
            final View v) {

        selection.reset();
        tintButton(rp, false);
        tintButton(rs, false);
        tintButton(ra, false);
        tintButton(ro, false);
        cnt.setEnabled(false);

        final boolean on = sm.getVisibility() == View.VISIBLE;
        if (on) {
            // Going to ck: the outgoing buttons leave the layout (GONE), while the incoming pair
            // keeps its space hidden (INVISIBLE) until the delayed step shows it.
            cle.setVisibility(View.GONE);
            ord.setVisibility(View.GONE);
            cnt.setVisibility(View.INVISIBLE);
            set.setVisibility(View.INVISIBLE);
        } else {
            // Going back to sm: the mirror case, with the incoming buttons kept INVISIBLE and the
            // outgoing ones removed.
            cle.setVisibility(View.INVISIBLE);
            ord.setVisibility(View.INVISIBLE);
            cnt.setVisibility(View.GONE);
            set.setVisibility(View.GONE);
        }

        //noinspection Convert2Lambda
        ord.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 555 ms later, after the panel swap below has taken effect. on was captured
                // at the start and still gives the direction.
                setButtonsVisible(on, cnt, set, cle, ord);
            }
        }, 555);
        if (on) {
            sm.setVisibility(View.GONE);
            ck.setVisibility(View.VISIBLE);
        } else {
            ck.setVisibility(View.GONE);
            sm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ToggleListener body: one button of the pair is highlighted, shuffleOn when on is true and
     * sequenceOn otherwise. The set button (cnt in showModesDialog) is enabled only once both
     * blocks have a choice, so index 1 with mode -1 keeps it disabled.
     */
    private static void updateShuffleButtons(final Button set,
            final SelectionState selection,
            final Button shuffleOn, final Button sequenceOn, final boolean on) {

        tintButton(shuffleOn, on);
        tintButton(sequenceOn, ! on);
        set.setEnabled(selection.isSet());
    }

    /**
     * Click on "On" for first block
     */
    private static void setFirstOn(final SelectionState selection, final ToggleListener listener,
            final Button shuffleOn, final Button sequenceOn, final View v) {

        // Only index changes, so the second block's choice survives.
        selection.index = 1;
        listener.applyToggle(shuffleOn, sequenceOn, true);
    }

    /**
     * Click on "Off" for first block
     */
    private static void setFirstOff(final SelectionState selection, final ToggleListener listener,
            final Button shuffleOn, final Button sequenceOn, final View v) {

        selection.index = 0;
        listener.applyToggle(shuffleOn, sequenceOn, false);
    }

    /**
     * Click on "On" for second block
     */
    private static void setSecondOn(final SelectionState selection, final ToggleListener listener,
            final Button sequenceOn, final Button sequenceOff, final View v) {

        // Records the second block's choice; index from the first block is kept, and isSet needs
        // both.
        selection.mode = 1;
        listener.applyToggle(sequenceOn, sequenceOff, true);
    }

    /**
     * Click on "Off" for second block
     */
    private static void setSecondOff(final SelectionState selection, final ToggleListener listener,
            final Button sequenceOn, final Button sequenceOff, final View v) {

        selection.mode = 0;
        listener.applyToggle(sequenceOn, sequenceOff, false);
    }

    /**
     * Confirm path: ignores the selection and applies both modes as true.
     */
    private static void dismissAndConfirm(final AlertDialogHolder dialog, final ActivityMain activity, final Runnable act, final View v) {
        dialog.dismiss();
        applyModes(activity, true, true, act);
    }

    private static void dismissAndApply(final AlertDialogHolder dialog, final ActivityMain activity, final SelectionState selection,
                                       final Runnable act, final View v) {
        dialog.dismiss();
        // 1 means on; 0 and -1 both end up as false.
        applyModes(activity,
                    selection.index == 1,
                        selection.mode == 1, act);
    }

    /**
     * Null-safe run used by the confirm dialog's dismiss callback.
     */
    private static void runIfSet(final Runnable act) {
        if (null != act) {
            act.run();
        }
    }

    /**
     * A caller-supplied act always runs, whether or not setModes reported a change. Only without
     * act does a real change lead to the activity's exit dialog.
     */
    private static void applyModes(ActivityMain activity, boolean shuffle, boolean repeat, final Runnable act) {
        final boolean changed = App.instance().getTrackLoader().setModes(shuffle, repeat);
        if (null != act) {
            act.run();
        } else if (changed) {
            activity.showExitDialog();
        }
    }

    /**
     * mutate() gives this button its own drawable state, so the filter does not spread to other
     * views sharing the same background; a null filter removes the highlight.
     */
    private static void tintButton(Button button, boolean on) {
        button.getBackground().mutate().setColorFilter(
            on ? new PorterDuffColorFilter(0xFF2196F3, PorterDuff.Mode.SRC_IN) : null
        );
    }

    /**
     * Public entry for the panel swap; passes every argument unchanged to updateRepeatViews.
     */
    public static void updateRepeat(final SelectionState selection,
            final Button rp, final Button rs, final Button ra, final Button ro,
            final Button cnt, final ViewGroup sm, final Button cle, final Button ord, final Button set, final ViewGroup ck,
            final View v) {

        updateRepeatViews(selection, rp, rs, ra, ro, cnt, sm, cle, ord, set, ck, v);
    }

    /**
     * Adds one row per report whose critical flag matches the argument, so calling it with false
     * and then true splits the reports into two sections. Each row, head and body goes into sups
     * for theme tinting.
     */
    private static void addPlaylistRows(final ActivityMain context, AlertDialogHolder dialog, ViewGroup list, List<View> sups,
            final List<SecurityMonitor.Report> items,
            boolean critical, final Runnable cancel) {

        int count = 0;
        for (final SecurityMonitor.Report info : items) {
            if (info.critical != critical) {
                continue;
            }
            final View row = LayoutInflater.from(context).inflate(LayoutIds.X, null);
            final TextView head = row.findViewById(ViewIds.Q3);
            final TextView body = row.findViewById(ViewIds.R3);

            // Critical rows lead with the period text in small plain type and put the details in
            // large bold type; non-critical rows swap the two.
            if (info.critical) {
                setTextStyled(head, formatPeriod(context, info.source, true), 14, 0);
                setTextStyled(body, info.details, 18, Typeface.BOLD);
            } else {
                setTextStyled(head, info.details, 18, Typeface.BOLD);
                setTextStyled(body, formatPeriod(context, info.source, false), 14, 0);
            }

            list.addView(row);

            // Layout params are read after addView because a view inflated with a null parent gets
            // them only when the container adds it. The cast expects margin-capable params from
            // the container.
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
            lp.setMargins(DensityUtils.scaleInt(4),0,DensityUtils.scaleInt(4),DensityUtils.scaleInt(6));
            // A row click runs cancel (the caller's allow runnable), closes this dialog and opens
            // the report's own message.
            row.setOnClickListener(clk -> onRowClick(cancel, dialog, context, info, clk));
            sups.add(row);
            sups.add(head);
            sups.add(body);
            count++;
        }

        // With no critical row and unsupported settings, a view inside the list container is shown
        // instead and added to sups, so it is tinted too.
        if (count <= 0 && critical && ! App.instance().getSettings().isSupported()) {
            final View magic = list.findViewById(ViewIds.z2);
            if (null != magic) {
                magic.setVisibility(View.VISIBLE);
                sups.add(magic);
            }
        }
    }

    /**
     * Only P1M and P1Y map to localized strings, with end choosing between the two variants of
     * each. Any other period is returned as given.
     */
    private static String formatPeriod(Context context, String period, boolean end) {
        if (period.equals("P1M")) {
            return LocaleHelper.getString(context, end ? ResourceIds.a1: ResourceIds.P1);
        } else if (period.equals("P1Y")) {
            return LocaleHelper.getString(context, end ? ResourceIds.b1 : ResourceIds.Q1);
        }
        return period;
    }

    /**
     * Choices of the modes dialog: -1 means not chosen, 0 off and 1 on, for the first (index) and
     * second (mode) block.
     */
    static class SelectionState {
        public int index;
        public int mode;
        SelectionState() {
            reset();
        }
        void reset() {
            index = -1;
            mode = -1;
        }
        boolean isSet() {
            return index != -1 && mode != -1;
        }
    }

    /**
     * Called after a choice with the pair's two buttons and whether the first one is now active.
     */
    interface ToggleListener {
        void applyToggle(Button on, Button off, boolean active);
    }

    /**
     * A size or module of zero or less leaves the current text size or style unchanged. module is
     * applied as a Typeface style on the current typeface.
     */
    private static void setTextStyled(TextView tv, String text, int size, int module) {
        tv.setVisibility(View.VISIBLE);
        tv.setText(text);
        if (size > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        if (module > 0) {
            tv.setTypeface(tv.getTypeface(), module);
        }
    }

    /**
     * A dialog already shown in this context and not dismissed is left as is. Otherwise any old
     * dialog is dismissed and replaced.
     */
    public static void showPlaylistDialog(final ActivityMain context, final Runnable allow, final Runnable deny) {
        // Only one report dialog is kept. An open one in the same context wins; one from another
        // context, or one already dismissed, is dismissed and dropped before a new one is built.
        if (null != dialog) {
            if (dialog.isShownIn(context) && ! dialog.isDismissed()) {
                return;
            }
            dialog.dismiss();
            dialog = null;
        }
        final AlertDialogHolder holder = AlertBuilder.create(context);
        // Stored before the content is built, so the field points at the newest holder.
        dialog = holder;
        final View v = LayoutInflater.from(context).inflate(LayoutIds.Y, null);
        final TextView tv0 = v.findViewById(ViewIds.u2);

        String text = null;
        boolean reset = false;
        List<View> list = new ArrayList<>();
        final byte flags = App.instance().getSettings().getFlags();
        // Flag value 2 shows a single formatted line. Otherwise the reports are tried first, then
        // the stored label, then a default string.
        if (flags == 2) {
            text = LocaleHelper.getFormattedString(context, ResourceIds.L, "-1");
        } else {
            final List<SecurityMonitor.Report> items = App.instance().getSettings().getItems();
            if (! items.isEmpty()) {
                // Reports are sorted by ascending timestamp, so each section keeps that order.
                Collections.sort(items, (firstInfo, secondInfo) -> firstInfo.timestamp > secondInfo.timestamp ? 1 : -1);

                final ViewGroup rv = v.findViewById(ViewIds.y2);
                final ViewGroup tv = v.findViewById(ViewIds.x2);
                rv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
                final ViewGroup cr = v.findViewById(ViewIds.w2);
                final ViewGroup ct = v.findViewById(ViewIds.v2);
                addPlaylistRows(context, holder, cr, list, items, false, allow);
                addPlaylistRows(context, holder, ct, list, items, true, allow);
            } else {
                text = App.instance().getSettings().getLabel();
                // With no stored label the default string is used, and reset marks that the
                // positive action should also reset the settings.
                if (null == text) {
                    text = LocaleHelper.getString(context, ResourceIds.G1);
                    reset = true;
                }
            }
        }

        // text stays null only when report rows are shown, so the header line appears only in the
        // other cases.
        if (null != text) {
            tv0.setText(LocaleHelper.getString(context, ResourceIds.o2) + "\n" + text);
            tv0.setVisibility(View.VISIBLE);
        }

        final Button ot = v.findViewById(ViewIds.I);
        ot.setOnClickListener(v1 -> showInfoDialog(context, v1));
        // Flag value 3 gives a button whose only action is a settings reset, and only after the
        // default text. In other cases the button dismisses, runs deny and resets when needed, and
        // its label becomes s0 when rows are shown.
        if (flags == 3) {
            holder.setPositive(ResourceIds.e0, reset ? v1 -> resetPlayback(v1) : null);
        } else {
            // reset is reassigned above, so the lambda needs a final copy.
            final boolean resetAfter = reset;
            holder.setPositive(null == text ? ResourceIds.s0 : ResourceIds.e0, v1 -> confirmAndRun(holder, deny, resetAfter, v1));
        }

        final View ln2 = v.findViewById(ViewIds.t0);
        final TextView vw0 = (TextView) v.findViewById(ViewIds.a4);
        final TextView vw1 = (TextView) v.findViewById(ViewIds.w4);
        final TextView vw2 = (TextView) v.findViewById(ViewIds.r4);
        final TextView vw3 = (TextView) v.findViewById(ViewIds.z2);
        final View ln0 = v.findViewById(ViewIds.x0);
        final View ln1 = v.findViewById(ViewIds.y0);
        // The dismiss callback clears the static field, which lets the next call build a fresh
        // dialog.
        holder
                .setCancelable(true)
                .setView(v, false, false)
                .setOnDismiss(() -> clearDialog())
                .setOnUpdate((colors, color, contrast) -> updateRows(vw0, tv0, vw1, vw2, vw3, ln2, ln0, ln1, ot, list, colors, color, contrast))
                .showAs('m');
    }

    /**
     * save runs before the dismiss. The report's title and message then go to the settings dialog,
     * and a selection event is logged with a suffix that tells critical from non-critical.
     */
    private static void onRowClick(Runnable save, AlertDialogHolder dialog, ActivityMain context, SecurityMonitor.Report info, View v) {
        if (null != save) {
            save.run();
        }
        dialog.dismiss();
        App.instance().getSettings().showDialog(context, info.title, info.message);
        AppLogger.log(AppLogger.EVENT_SELECT, "_" + (info.critical ? "p" : "s"));
    }

    /**
     * Wires the modes dialog: rs/rv form the first block and ra/ro the second, sharing one
     * SelectionState. rp and set confirm with both modes on, cnt applies the current selection,
     * and cle's listener receives the views for the panel swap.
     */
    public static void showModesDialog(final ActivityMain context, final Runnable act) {
        final AlertDialogHolder dialog = AlertBuilder.create(context);
        final View v = LayoutInflater.from(context).inflate(LayoutIds.e, null);
        final Button rp = v.findViewById(ViewIds.Q);
        final Button cnt = v.findViewById(ViewIds.P);
        final Button set = v.findViewById(ViewIds.O); // on click confirm
        final Button cle = v.findViewById(ViewIds.Y);
        final ViewGroup sm = v.findViewById(ViewIds.t3);
        final ViewGroup ck = v.findViewById(ViewIds.u3);
        final Button rs = v.findViewById(ViewIds.F);
        final Button rv = v.findViewById(ViewIds.D);
        final Button ra = v.findViewById(ViewIds.E);
        final Button ro = v.findViewById(ViewIds.C);
        final TextView tv0 = v.findViewById(ViewIds.s0);
        final TextView tv1 = v.findViewById(ViewIds.r0);
        tv0.setMovementMethod(LinkMovementMethod.getInstance());
        tv1.setMovementMethod(LinkMovementMethod.getInstance());

        final SelectionState selection = new SelectionState();
        cle.setOnClickListener(new ButtonsClickListener(selection,rv,rs,ro,ra,cnt,sm,rp,cle,set,ck));
        // cnt fills the set slot, so cnt is the button enabled once both blocks have a choice.
        final ToggleListener listener = (o, f, b) -> updateShuffleButtons(cnt,selection, o,f, b);
        rs.setOnClickListener(v1 -> setFirstOn(selection, listener,rs,rv,v1));
        rv.setOnClickListener(v1 -> setFirstOff(selection, listener,rs,rv,v1));
        ra.setOnClickListener(v1 -> setSecondOn(selection, listener,ra,ro,v1));
        ro.setOnClickListener(v1 -> setSecondOff(selection, listener,ra,ro,v1));

        final View.OnClickListener yes = v1 -> dismissAndConfirm(dialog, context, act, v1);
        rp.setOnClickListener(yes);
        set.setOnClickListener(yes);
        cnt.setOnClickListener(v1 -> dismissAndApply(dialog, context, selection, act, v1));

        dialog
            .setCancelable(true)
            .setView(v, false, false)
            .showAs('m');
    }

    /**
     * act runs from the dismiss callback, so it fires however the dialog closes, including cancel;
     * a null act is skipped.
     */
    public static void showConfirmDialog(final Context context, final Runnable act) {
        AlertBuilder.create(context)
            .setCancelable(true)
            .setTitle(ResourceIds.E)
            .setMessage(ResourceIds.D)
            .setNegative(ResourceIds.p0)
            .setOnDismiss(() -> runIfSet(act))
            .show()
        ;
    }

    /**
     * Cancelable notice with its buttons hidden, so cancelling is the way to close it.
     */
    public static void showNoticeDialog(final Context context) {
        AlertBuilder.create(context)
            .setCancelable(true)
            .setTitle(ResourceIds.o4)
            .setMessage(ResourceIds.n4)
            .setNegative(ResourceIds.p0)
            .hideButtons()
            .show()
        ;
    }
}
