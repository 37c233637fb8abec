/*
 * Builds and drives a searchable multi-select dialog in which a loaded string list, a row of chips
 * for chosen entries and a text filter are kept in step through one ChipSelectionModel. Tapping a
 * row selects it in the model, resets the list from the model's visible items and adds a chip;
 * long-pressing a chip reverses this, and typing reapplies the filter. Loading takes two hops:
 * beginLoad disables the buttons and runs the loader in the background, then finishLoad on the
 * main thread reveals the list and re-enables input. On OK the selected values are joined into one
 * string for the caller's callback.
 */
package app.picker;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.ui.LayoutIds;
import app.music.ui.ResourceIds;
import app.music.ui.ViewIds;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;

import java.util.List;

import loader.ArrayLoader;

import mr.dzianis.music_player.ui.DFlowLayout;
import mr.dzianis.music_player.ui.DRVFSr;

import app.diff.ThemeTints;

import app.util.UiUtils;
import app.util.DensityUtils;
import util.InputLayoutHelper;
import app.util.ViewUtils;

public abstract class TrackPickerDialog {

    /**
     * The list stays empty and the search field disabled until finishLoad runs. SearchBinder, set
     * as the on-show action, receives the same arguments that startLoading takes. filt and del
     * reach the model at load time, while iDel is used only when joining the result.
     */
    public static void showPicker(Activity activity, String s, ArrayLoader arrayLoader, String filt, char[] del, char iDel, AlertDialogHolder.ResultCallback resultCallback) {
        AlertDialogHolder alert = AlertBuilder.create(activity);
        Button ok = alert.getPositiveButton();
        Button cancel = alert.getNegativeButton();

        ViewGroup vg = (ViewGroup) LayoutInflater.from(activity).inflate(LayoutIds.pickerDialog, null);
        ProgressBar pb = vg.findViewById(ViewIds.loadingProgress);
        RecyclerView rv = vg.findViewById(ViewIds.itemList);
        ViewGroup rvContainer = vg.findViewById(ViewIds.listContainer);
        TextView hint = vg.findViewById(ViewIds.chipHint);
        DFlowLayout chipLayout = vg.findViewById(ViewIds.chipFlow);
        TextInputLayout inputLayout = vg.findViewById(ViewIds.searchInputLayout);
        TextInputEditText edit = vg.findViewById(ViewIds.searchEdit);
        ImageButton clearBtn = vg.findViewById(ViewIds.clearSearch);

        // The clear button is attached as a corner of the input layout only when a shared
        // InputLayoutHelper exists; otherwise it keeps its inflated placement. Its size is 48
        // scaled by DensityUtils, and the helper derives the top margin from that size and the
        // edit field.
        InputLayoutHelper ilh = InputLayoutHelper.holder.get();
        if (ilh != null) {
            int srcSize = DensityUtils.scaleInt(48);
            int topMargin = ilh.computeOffset(srcSize, edit);
            FrameLayout.LayoutParams lpc = new FrameLayout.LayoutParams(srcSize, topMargin, Gravity.END | Gravity.CENTER_VERTICAL);
            ilh.attachCorner(inputLayout, clearBtn, lpc);
        }

        // Both start hidden: the hint becomes visible only on chip taps, and the clear button only
        // once the trimmed text is non-empty.
        hint.setVisibility(View.GONE);
        clearBtn.setVisibility(View.GONE);
        clearBtn.setOnClickListener(v -> clearTextOnTap(clearBtn, edit, v));

        ChipSelectionModel model = new ChipSelectionModel();
        ChipFlowController chips = new ChipFlowController();

        // One Runnable instance is kept so that onChipClick can cancel a pending hide with
        // removeCallbacks before posting a new one.
        Runnable hideHint = () -> hideHint(rvContainer, hint);

        DRVFSr fs = DRVFSr.findAndAttach(vg, rv, null, ViewIds.fastScroller);

        rv.setLayoutManager(new LinearLayoutManager(activity));

        TagListAdapter listAdapter = new TagListAdapter();

        listAdapter.setSelectable(true);

        listAdapter.setListener(new TagListAdapter.ItemListener() {
            @Override
            public void onItemClick(ListItem li) {
                // The model is updated first, so the list then shows whatever visibleItems holds
                // after the selection, and the chip is added for the same item.
                model.setSelected(li, true);
                listAdapter.setItems(model.visibleItems);
                chips.addChip(li);
            }

            @Override
            public boolean onItemLongClick(ListItem li) {
                // Returning true consumes the long press without changing the selection.
                return true;
            }
        });

        rv.setAdapter(listAdapter);

        RecyclerView.RecycledViewPool rvp = rv.getRecycledViewPool();
        // Caps the recycled-view pool for view type 0 at 45 holders.
        int mvt = 45;
        rvp.setMaxRecycledViews(0, mvt);

        ChipFlowController.ChipListener chipListener = new ChipFlowController.ChipListener() {
            @Override
            public void onChipClick(int vid) {
                // Cancelling the pending hide first lets repeated taps restart the 1234 ms
                // countdown, and the container transition runs only when the hint was not already
                // visible.
                hint.removeCallbacks(hideHint);
                if (hint.getVisibility() != View.VISIBLE) {
                    ViewUtils.applyTransition(rvContainer, 0);
                    hint.setVisibility(View.VISIBLE);
                }
                hint.postDelayed(hideHint, 1234);
            }

            @Override
            public void onChipLongClick(int vid) {
                // An id with no matching item is ignored. Otherwise this mirrors onItemClick: the
                // item is deselected, the list is refreshed and its chip is removed.
                ListItem li = model.findById(vid);
                if (li != null) {
                    model.setSelected(li, false);
                    listAdapter.setItems(model.visibleItems);
                    chips.removeChip(li);
                }
            }
        };

        chips.attach(chipLayout, chipListener);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed text drives both the clear button and the filter, so whitespace-only
                // input counts as empty; for example, "  ab " filters by "ab".
                String ns = editable.toString().trim();
                clearBtn.setVisibility(ns.isEmpty() ? View.GONE : View.VISIBLE);
                model.setFilter(ns);
                listAdapter.setItems(model.visibleItems);
            }
        };

        edit.addTextChangedListener(textWatcher);
        // Stays disabled until finishLoad re-enables it together with the OK and Cancel buttons.
        edit.setEnabled(false);

        SearchBinder searchBinder = new SearchBinder(ok, cancel, arrayLoader, model, filt, del, pb, rv, fs, chips, listAdapter, edit);

        alert
                .setCancelable(true)
                .setTitle(s)
                .setView(vg, false, false)
                .setPositiveButton(ResourceIds.actionOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder sb = new StringBuilder();
                        // Each value after the first is preceded by iDel and a space: with iDel
                        // ';' and values "rock" and "jazz" the result is "rock; jazz", and an
                        // empty selection gives "". Values must be Strings, because each one is
                        // cast.
                        for (ListItem li : (List<ListItem>) model.selectedItems) {
                            if (sb.length() > 0) {
                                sb.append(iDel);
                                sb.append(' ');
                            }
                            sb.append((String) li.value);
                        }
                        resultCallback.onResult(sb.toString());
                    }
                })
                .setNegativeButton(ResourceIds.actionCancel)
                .setThemeListener((h, col, divCol) -> {
                    // Reapplies the theme colours to the dialog's views and re-binds the existing
                    // chips each time the listener fires.
                    ThemeTints.tintProgressBars(h, col, pb);
                    ThemeTints.tintRecyclerView(h, col, rv);
                    listAdapter.applyTheme(h, col, divCol);
                    ThemeTints.tintViewBackgrounds(h, col, 27, rvContainer);
                    ThemeTints.setTextColorIfEnabled(h, col, 29, hint);
                    chips.rebindChips(h, col);
                    ThemeTints.styleTextInputLayout(h, inputLayout, 5);
                    ThemeTints.tintImages(h, col, 34, clearBtn);
                })
                .setOnShowAction(searchBinder)
                .setContentPadding(DensityUtils.scaleInt(32), DensityUtils.scaleInt(52));
    }

    /**
     * Public entry to the loading sequence; it forwards to beginLoad, which returns at once while
     * the load runs in the background.
     */
    public static void startLoading(Button ok, Button cancel, ArrayLoader arrayLoader, ChipSelectionModel model, String filt, char[] del, ProgressBar pb, RecyclerView rv, DRVFSr fs, ChipFlowController chips, TagListAdapter listAdapter, TextInputEditText edit) {
        beginLoad(ok, cancel, arrayLoader, model, filt, del, pb, rv, fs, chips, listAdapter, edit);
    }

    private static void clearText(TextInputEditText edit) {
        edit.setText("");
    }

    /**
     * The clear is posted 111 ms later instead of being done at once. Setting empty text then
     * triggers afterTextChanged, which hides this button and resets the filter to empty.
     */
    private static void clearTextOnTap(ImageButton clearBtn, TextInputEditText edit, View ignored) {
        clearBtn.postDelayed(() -> clearText(edit), 111);
    }

    /**
     * Runs the same container transition that onChipClick uses before hiding the hint.
     */
    private static void hideHint(ViewGroup rvContainer, TextView hint) {
        ViewUtils.applyTransition(rvContainer, 0);
        hint.setVisibility(View.GONE);
    }

    /**
     * Swaps the progress bar for the list and fast scroller, rebuilds the chips from the current
     * selection, fills the list, and then re-enables the edit field and both buttons.
     */
    private static void finishLoad(ProgressBar pb, RecyclerView rv, DRVFSr fs, ChipFlowController chips, ChipSelectionModel model, TagListAdapter listAdapter, TextInputEditText edit, Button ok, Button cancel) {
        pb.setVisibility(View.GONE);
        ViewUtils.setViewsVisibility(View.VISIBLE, rv, fs);
        chips.setChips(model.selectedItems);
        listAdapter.setItems(model.visibleItems);
        ViewUtils.setViewsEnabled(true, edit, ok, cancel);
    }

    private static void runLoadTask(ArrayLoader arrayLoader, ChipSelectionModel model, String filt, char[] del, ProgressBar pb, RecyclerView rv, DRVFSr fs, ChipFlowController chips, TagListAdapter listAdapter, TextInputEditText edit, Button ok, Button cancel) {
        // Runs off the main thread. The loader's result must be a String[] or the cast throws, and
        // the model is filled with filt and del before any view is touched.
        String[] ss = (String[]) arrayLoader.run();
        model.setItems(ss, filt, del);
        // View updates are posted back to the main thread only after setItems returns, so
        // finishLoad reads the fully loaded model.
        UiUtils.postToMainThread(() -> finishLoad(pb, rv, fs, chips, model, listAdapter, edit, ok, cancel));
    }

    private static void beginLoad(Button ok, Button cancel, ArrayLoader arrayLoader, ChipSelectionModel model, String filt, char[] del, ProgressBar pb, RecyclerView rv, DRVFSr fs, ChipFlowController chips, TagListAdapter listAdapter, TextInputEditText edit) {
        // The buttons are disabled before the background task starts, so the dialog can't be
        // confirmed or cancelled through them during the load; finishLoad enables them again.
        ViewUtils.setViewsEnabled(false, ok, cancel);
        UiUtils.runOnBackground(() -> runLoadTask(arrayLoader, model, filt, del, pb, rv, fs, chips, listAdapter, edit, ok, cancel));

    }
}
