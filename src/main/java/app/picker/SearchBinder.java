/*
 * Holds the dialog's views, loader, selection model, chip controller and list adapter. When the
 * dialog reports it is shown, it hands all of them, unchanged, to TrackPickerDialog.startLoading.
 * Every field is public and final, and each is set only by the constructor. The class itself reads
 * none of them except to pass them on.
 */
package app.picker;

import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import app.dialog.AlertDialogHolder;

import mr.dzianis.music_player.ui.DRVFSr;

import loader.ArrayLoader;

public final class SearchBinder implements AlertDialogHolder.ShowListener {

	public final Button okButton;
	public final Button cancelButton;
	public final ArrayLoader dataSource;
	public final ChipSelectionModel model;
	public final String query;
	public final char[] separators;
	public final ProgressBar progressBar;
	public final RecyclerView recyclerView;
	public final DRVFSr scroller;
	public final ChipFlowController chipAdapter;
	public final TagListAdapter tagAdapter;
	public final TextInputEditText inputField;

	/**
	 * The arguments are stored as given, in the same order startLoading expects them.
	 */
	public SearchBinder(Button okButton, Button cancelButton, ArrayLoader dataSource, ChipSelectionModel model, String query, char[] separators, ProgressBar progressBar, RecyclerView recyclerView, DRVFSr scroller, ChipFlowController chipAdapter, TagListAdapter tagAdapter, TextInputEditText inputField) {
		this.okButton = okButton;
		this.cancelButton = cancelButton;
		this.dataSource = dataSource;
		this.model = model;
		this.query = query;
		this.separators = separators;
		this.progressBar = progressBar;
		this.recyclerView = recyclerView;
		this.scroller = scroller;
		this.chipAdapter = chipAdapter;
		this.tagAdapter = tagAdapter;
		this.inputField = inputField;
	}

	/**
	 * Called through AlertDialogHolder.ShowListener, so loading starts only from the dialog's show
	 * notification, not from construction.
	 */
	@Override
	public final void onShow() {
		TrackPickerDialog.startLoading(this.okButton, this.cancelButton, this.dataSource, this.model, this.query, this.separators, this.progressBar, this.recyclerView, this.scroller, this.chipAdapter, this.tagAdapter, this.inputField);
	}
}
