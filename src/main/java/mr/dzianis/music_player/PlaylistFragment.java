/*
 * Slide panel that lists songs for picking into the playlist whose id arrives as "pid"; without a
 * valid id it removes itself right away. `loadPlaylist` inflates the views and wires the adapter
 * in selection mode. Showing the panel sets `attached` and runs `loadItems` on a background
 * thread, which fetches unplayed songs, sorts them, and posts them to the main thread into
 * `setItems`. The search field re-filters the cached `items` on every change, and the confirm
 * button hands the selected songs to the listener and closes the panel.
 */
package mr.dzianis.music_player;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemDecoration;
import app.adapter.TrackAdapter3;
import app.consent.ui.ConsentMenu;
import app.dialog.DialogHelper;
import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.dialog.AlertBuilder;
import app.dialog.ItemMenu;
import app.model.Trip;
import app.music.ui.LayoutIds;
import app.music.ui.ResourceIds;
import app.music.ui.ViewIds;
import app.util.AppFlags;
import app.util.AppPrefs;
import app.util.UiUtils;
import app.util.LocaleHelper;
import app.util.TagEditor;
import app.util.TextInputDialogs;
import app.util.ViewUtils;

import java.util.Collections;
import java.util.List;

import mr.dzianis.music_player.ui.DRVFSr;
import mr.dzianis.music_player.ui.slide.SlidePanel;

public class PlaylistFragment extends SlidePanel 
	implements View.OnClickListener, TrackAdapter3.Listener, TextWatcher {
	/**
	 * The hosting activity, which receives the confirmed selection and chosen items.
	 */
	private final PlaylistListener listener;
	
	/**
	 * Guards `attached` and the swap of `items`, since results arrive from a posted background
	 * load.
	 */
	private final Object lock = new Object();
	private boolean attached = false;
	
	private long playlistId;
	
	/**
	 * -1 means none; reapplied to the adapter after every filter so a chosen song stays marked.
	 */
	private long selectedId = -1l;
	
	private RecyclerView recycler;
	private ProgressBar progressBar;
	private RecyclerView.LayoutManager layoutManager;
	private TrackAdapter3 adapter;
	private TextView hintText, countText;
	private Button saveButton, totalText, selectButton;
	private EditText searchField;
    private ImageButton clearSearchButton;
	private ItemDecoration decoration;
	
	/**
	 * The unfiltered result of the last load; searches filter this list, not what the adapter
	 * shows.
	 */
	private List<Trip> items = Collections.emptyList();
	/**
	 * Trimmed text of the last applied search; starting as null makes the first text change always
	 * filter.
	 */
	private String lastQuery = null;

	public PlaylistFragment(ActivityMain a, Bundle args) {
		super(a);
		listener = a;
		
		if(args != null){
			// Zero and positive ids load the panel; a missing or negative id falls through to
			// removal.
			long id = args.getLong("pid", -1);
			if(id > -1l) {
				loadPlaylist(id);
				return;
			}
		}
		
		requestRemove();
	}
	
	public interface PlaylistListener {
		boolean onSongsChanged(long id, List<Trip> data);
		void onItemChosen(Trip i);
	}
	
	void setItems(List<Trip> items){
		synchronized (lock) {
			// Results arriving before the panel is attached are dropped, not queued.
			if(!attached) return;
			this.items = items;
			contentView.findViewById(ViewIds.progressBar)
				.setVisibility(View.GONE);
			// The current search text is applied to new results, so a reload keeps the user's
			// filter.
			adapter.resetItems(AppFlags.filterList(items,
					ViewUtils.getTextString(searchField)));
		}
	}
	
	void applyResults(List<Trip> result){
		setItems(result);
	}
	
	void loadItems(){
		// Runs on the background thread from `reloadAsync`, and only the finished list is posted
		// back to the UI.
		final List<Trip> output = App.instance().getStorage().getUnplayedSongs(playlistId);
		AppFlags.sortBy(6, output);
		UiUtils.postToMainThread(() -> applyResults(output));
	}
	
	void reloadAsync(){
		UiUtils.runOnBackground(() -> loadItems());
	}
	
	void addToQueue(Trip i){
		new TagEditor(activity, 0).show(i, true);
	}
	
	void updateTotal(){
        int size = App.instance().getStorage().getTotalCount();
	    totalText.setText(LocaleHelper.getFormattedString(
		    activity, ResourceIds.totalFormat, size));
	}
	
	void updateCountText(int count){
		// Shows the selected count against the number of items the adapter currently holds, that
		// is, after filtering.
		countText.setText(LocaleHelper.getFormattedString(
				activity, ResourceIds.selectedFormat, count, adapter.getItemCount()));
	}

	@Override
	public void onPanelHidden() {
		super.onPanelHidden();
		// Set here without taking `lock`, unlike `onPanelAttached`.
		attached = true;
		reloadAsync();
	}
	
	@Override
	public boolean isBlocking() {
		// Back handling clears the selection first, then the search text, and only returns false,
		// letting the panel close, when both are already empty.
		if(adapter.tryClearSelection()) return true;
		if(!ViewUtils.getTextString(searchField).
				trim().isEmpty()) {
			searchField.setText("");
			return true;
		}
		return false;
	}

	@Override
	public void resetIdle() {
		super.resetIdle();
	}

	public void loadPlaylist(long plId){
		this.playlistId = plId;
		
		setContentLayout(LayoutIds.playlistAdd);
		actionButton.setOnClickListener(this);
		
		progressBar = contentView.findViewById(ViewIds.progressBar);
		hintText = contentView.findViewById(ViewIds.hint);
		countText = contentView.findViewById(ViewIds.count);
		saveButton = contentView.findViewById(ViewIds.minDuration);
		// The button label shows the stored minimum duration in seconds and is rewritten when the
		// user changes it.
		saveButton.setText(LocaleHelper.getFormattedString(activity,
				ResourceIds.minDurationFormat, AppPrefs.getMinDurationSec()));
		saveButton.setOnClickListener(this);
		totalText = contentView.findViewById(ViewIds.total);
		updateTotal();
		totalText.setOnClickListener(this);
		selectButton = contentView.findViewById(ViewIds.confirm);
		selectButton.setOnClickListener(this);
		clearSearchButton = contentView.findViewById(ViewIds.clearSearch);
		clearSearchButton.setOnClickListener(this);
		
		recycler = contentView.findViewById(ViewIds.list);
		
		layoutManager = new LinearLayoutManager(activity);
		recycler.setLayoutManager(layoutManager);
		
		decoration = new ItemDecoration(false);
		recycler.addItemDecoration(decoration);
		
		adapter = new TrackAdapter3(this, activity);
		// Stable ids let the adapter keep selection and animations tied to songs across
		// `resetItems`.
		adapter.setHasStableIds(true);
		adapter.setSelectionMode(true);	
		recycler.setAdapter(adapter);
		
		DRVFSr.findAndAttach(contentView, recycler, 
				null, ViewIds.fastScroller);
		
		// Must run after `countText`, `selectButton` and `adapter` are set, because it reads all
		// three; it hides the confirm button at start.
		onSelectionChanged(false, 0);
		searchField = contentView.findViewById(ViewIds.search);
		// The watcher is added only after the adapter exists, because `afterTextChanged` filters
		// into it.
		searchField.addTextChangedListener(this);
		searchField.requestFocus();
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder holder) { }

	@Override
	public void onItemsMoved(List list, int fromPos, int toPos) {
	}

	@Override
	public void onItemClick2(int position, int flags) {
	}

	@Override
	public boolean onItemLongClick(int position) {
		final Trip item = adapter.getItemAt(position);
		final ItemMenu menu = new ItemMenu();
		
		ConsentMenu.addConsentItems(activity, menu, true, false);
		
		menu.add(14, LocaleHelper.getString(activity, ResourceIds.addToQueue));
		
		AlertBuilder.with(activity).
				setItems(menu,
				new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Action 6 marks the item in the adapter, notifies the listener and
						// remembers its id so later searches keep it marked.
						int action = menu.idAt(position);
						switch(action){
						case 14: addToQueue(item); break;
						case 6: 
							adapter.setSelectedId(item.rowId);
							listener.onItemChosen(item);
							selectedId = item.rowId;
							break;
						}
					}
				}, -1).show().setDimAmount(0.5f);
		
		return false;
	}

	@Override
	public void onSelectionChanged(boolean shouldRefresh, int selectedCount) {
		updateCountText(selectedCount);
		// The confirm button shows only with a positive count, and its label includes that count.
		if(selectedCount > 0) {
			selectButton.setText(LocaleHelper.getFormattedString(activity, ResourceIds.confirmFormat, selectedCount));
			selectButton.setVisibility(View.VISIBLE);
		} else {
			selectButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onEmptyChanged(boolean empty) {
		showHint(empty);
	}
	
	void showHint(boolean show){
		updateCountText(adapter.getSelectedCount());
		if(show){
			String text;
			// Empty search text means the list itself is empty; otherwise the filter found
			// nothing, so the message differs.
			if(ViewUtils.getTextString(searchField).
				trim().isEmpty()){
				text = LocaleHelper.getString(activity, ResourceIds.noItems);
			} else text = LocaleHelper.getString(activity, ResourceIds.nothingFound);
			hintText.setText(text + "\n\n\n" +
				LocaleHelper.getString(activity, ResourceIds.emptyHint));
			hintText.setVisibility(View.VISIBLE);
		} else hintText.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if(id == ViewIds.minDuration){
			int minDuration = AppPrefs.getMinDurationSec();
			TextInputDialogs.showLongInputDialog(activity, 
					ResourceIds.minDurationTitle, ResourceIds.secondsHint, minDuration, 
					new TextInputDialogs.IntCallback(){
				@Override
				public void onValueSelected(int seconds) {
					// Negative input is ignored; an accepted value is saved, shown on the button
					// and triggers a reload.
					if(seconds < 0)
						return;
					AppPrefs.setMinDuration(seconds);
					saveButton.setText(LocaleHelper.getFormattedString(activity,
							ResourceIds.minDurationFormat, seconds));
					reloadAsync();
				}
			});
		} else if(id == ViewIds.total){
			// The total and the list are refreshed only after the user confirms the dialog.
			DialogHelper.confirm(activity, new Runnable(){
				@Override
				public void run() { 
					updateTotal();
					reloadAsync();
				}
			});
		} else if(id == ViewIds.confirm){
			// Sends the adapter's selected items for `playlistId`, then closes the panel.
			if(listener != null){
				listener.onSongsChanged(playlistId, 
						adapter.getSelectedItems());
				requestRemove();
			}
		} else if(id == ViewIds.clearSearch){
			searchField.setText("");
		} else if(id == ViewIds.close){
            requestRemove();
        }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) { 
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) { 
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString().trim();
		// Compares trimmed text, so adding or removing only outer spaces does not re-filter.
		if(text.equals(lastQuery)) return;
		TrackAdapter3 adapter3 = adapter;
		List<Trip> data = items;
		lastQuery = text;
		// Filters the full cached `items`, so narrowing and then widening a search restores songs.
		adapter3.resetItems(AppFlags.filterList(data, text));
		adapter.setSelectedId(selectedId);
	}

	@Override
	public void onPanelAttached() {
		super.onPanelAttached();
		synchronized (lock) {
			attached = true;
		}
	}

	@Override
	public void onThemeChanged(ThemeColors colors, int colorScheme,
			int hex) {
		super.onThemeChanged(colors, colorScheme, hex);
		
		ThemeTints.tintProgressBars(colors, colorScheme, progressBar);
		ThemeTints.setTextColorIfEnabled(colors, colorScheme, 
				11, countText);
		ThemeTints.styleEditTextHint(colors, 22,
				searchField, true);
        ThemeTints.tintImages(colors, colorScheme, 54, clearSearchButton);
		ThemeTints.styleRecyclerView(colors, colorScheme, hex, recycler,
				adapter, decoration, 60);
		ThemeTints.setTextColorIfEnabled(colors, colorScheme, 
				56, hintText);
		ThemeTints.styleButtons(colors, colorScheme, saveButton, 
				totalText, selectButton);
		// Applied after `styleButtons` so the confirm button gets its extra text tint last.
		ThemeTints.tintTextByFlag(colors, colorScheme, true, selectButton);
	}

}
