package mr.dzianis.music_player;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.model.Trip;
import app.music.ui.ServiceCallback;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapter.NamedItem;
import app.locator.AlbumPlaylist;
import app.locator.ArtistPlaylist;
import app.locator.FolderPlaylist;
import app.locator.GenrePlaylist;
import app.locator.ListSource;
import app.locator.Playlist;
import app.model.Trip;
import app.music.ui.FragmentUtils;
import app.ui.MainPagerAdapter;

import java.util.List;

import ads.AdFlags;
import ads.AdManager;
import ads.AdStateListener;
import app.consent.ui.ConsentPrompt;
import app.dialog.AlertBuilder;
import app.diff.ThemeColors;
import app.diff.ThemeManager;
import app.diff.ThemeTints;
import app.music.ui.ResourceIds;
import app.ui.PercentDialog;
import app.ui.PlaybackDialogs;
import app.ui.PlayerOverlay;
import app.util.TimePickerHelper;
import app.update.SlidingWidget;
import app.update.UpdateChecker;
import app.util.AppPrefs;
import app.util.LocaleHelper;
import app.util.UiUtils;
import app.model.Either;
import app.util.PlaylistExporter;
import app.util.PlaylistLoader;
import app.util.SortOrderSetting;
import app.util.StorageUtils;
import app.util.TextInputDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import app.ui.SwipeListener;
import app.ui.WaveformLoader;
import app.util.ArtworkCache;
import app.util.LyricsScroller;
import mr.dzianis.music_player.ui.DCImageView;
import mr.dzianis.music_player.ui.DSlider;

/** The main screen: the library's tabs over the player controls. */
public class ActivityMain extends AppCompatActivity implements AdStateListener, ConsentPrompt.ConsentCallback, PlaylistFragment.PlaylistListener {
	// Ads and consent
	private AdManager adManager;
	private ConsentPrompt consentPrompt;

	private TabLayout tabs;
	private ViewPager2 pager;
	private TextView playerTitle, playerArtist;
	private DCImageView cover;
	private DSlider seekBar;
	private Button playButton;
	// update check: started when AppPrefs.isUpdateCheckDue() (12 h after the last one)
	UpdateChecker updateChecker;

	/** The screen in the language that the settings choose (LocaleHelper). */
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapped before super, so this activity's resources already use the chosen language.
		super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the inflated views
		// take it.
		ThemeManager.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tabs = findViewById(R.id.tabs);
		pager = findViewById(R.id.pager);
		playerTitle = findViewById(R.id.playerTitle);
		playerArtist = findViewById(R.id.playerArtist);
		cover = findViewById(R.id.cover);
		seekBar = findViewById(R.id.seekBar);
		playButton = findViewById(R.id.play);
		// This needs the views found above. It registers playerReceiver and the service listener,
		// which onDestroy removes.
		bindPlayer();
		initThemeAndMenu();
		// The library's rules: the minimum duration, and the folders (the button shows the song count, kept up with
		// each change of the library).
		Button minDuration = findViewById(R.id.minDuration);
		minDuration.setText(getString(ResourceIds.minDurationSummary, AppPrefs.getMinDurationSec()));
		minDuration.setOnClickListener(new CountdownClickListener(this, minDuration));
		Button songCount = findViewById(R.id.songCount);
		StatusClickListener status = new StatusClickListener(this, songCount);
		songCount.setOnClickListener(status);
		StatusUpdater countUpdater = new StatusUpdater(status);
		// It runs once now, so the count shows before the first library change arrives.
		countUpdater.run();
		// The observer follows this activity's lifecycle and is dropped when the activity is
		// destroyed.
		App.instance().getStorage().getDataChangedLiveData().observe(this, changed -> countUpdater.run());
		// The checker exists only when a check is due; otherwise updateChecker stays null.
		if (AppPrefs.isUpdateCheckDue()) {
			updateChecker = new UpdateChecker(null);
			new SlidingWidget(this, updateChecker, () -> {});
		}
		adManager = new AdManager(this);
		adManager.createBanner();
		consentPrompt = new ConsentPrompt(this);
		// The consent flow runs with the user's age: unless known, the age question comes first.
		if (AppPrefs.getUpdateBlockedCode() < 0) PlayerOverlay.showSleepTimer(this, () -> consentPrompt.refresh(false));
		else consentPrompt.refresh(false);
		// setupTabs and initNowPlaying need tabs, pager and seekBar, which are found above.
		setupTabs();
		initNowPlaying();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This pairs with the decrement in onPause; both have to stay in step.
		App.adjustActivityCount(true, true);
		adManager.onResume();
		listsResumed = true;
		refreshUi(false);
		showNowPlaying();
		// The tick posts itself again every 250 ms. It is removed in onPause, so it runs only
		// while the screen is resumed.
		nowTicker.post(nowTick);
	}

	@Override
	protected void onPause() {
		adManager.onPause();
		nowTicker.removeCallbacks(nowTick);
		App.adjustActivityCount(false, true);
		// Widget art waits while the main screen is in front; now it may be made.
		ReceiverWidget4.updateAll(this);
		listsResumed = false;
		// The lists stop loading while the screen is paused; refreshUi turns this back on after
		// resume.
		listsVisible.setValue(false);
		super.onPause();
	}

	/** After a change of the library's rules, its lists reload once the delay (ms) has passed. */
	public void refreshAfterSettingsChange(int delayMs) {
		// The delay is in milliseconds.
		App.instance().getStorage().scheduleFlush(delayMs);
		((Button) findViewById(R.id.minDuration)).setText(getString(ResourceIds.minDurationSummary, AppPrefs.getMinDurationSec()));
	}

	// Now playing: the cover, the waveform seek bar and the lyrics of the service's current song.
	private ScrollView lyricsScroll;
	private TextView lyricsText;
	private final LyricsScroller lyricsScroller = new LyricsScroller();
	private Trip nowPlaying = Trip.empty();
	private final Handler nowTicker = new Handler(Looper.getMainLooper());
	private final Runnable nowTick = new Runnable() {
		@Override
		public void run() {
			ServiceMusic service = ServiceMusic.getInstance();
			// With no service, or a duration of 0, the bar and lyrics keep their state, but the
			// tick still runs.
			int duration = service != null ? service.getDuration() : 0;
			if (duration > 0) {
				int position = service.getPosition();
				seekBar.setProgress(position, duration);
				lyricsScroller.updateHighlight(position);
				lyricsScroller.scrollToTime(position);
			}
			nowTicker.postDelayed(this, 250);
		}
	};
	private final BroadcastReceiver nowReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ArtworkCache.ACTION_MAIN.equals(action)) {
				showCover();
			} else if (WaveformLoader.intentAction.equals(action)) {
				// Only a "sa" value of 0 applies the levels. An intent without the extra counts as
				// 1 and is ignored; a missing song id gives -1.
				if (intent.getIntExtra("sa", 1) == 0) {
					seekBar.setAmplitudesForSong(WaveformLoader.decodeLevels(intent.getStringExtra("song_data")),
							intent.getLongExtra("song_id", -1));
				}
			} else {
				// The state, changed and ready broadcasts land here. showNowPlaying returns early
				// unless the song is new, so repeated broadcasts are cheap.
				showNowPlaying();
			}
		}
	};

	private void initNowPlaying() {
		lyricsScroll = findViewById(R.id.lyricsScroll);
		lyricsText = findViewById(R.id.lyrics);
		lyricsScroller.attach(lyricsScroll, lyricsText).setScrollRatio(0.5f);
		seekBar.setOnDraggingListener(new SwipeListener() {
			@Override
			public void onSwipeStart(View sheet, float v) {
			}

			// The finger is lifted: v is where the waveform was dragged, as a fraction of the song.
			@Override
			public void onSwipe(View sheet, float v) {
				ServiceMusic service = ServiceMusic.getInstance();
				if (service != null) {
					// v is a fraction of the song; e.g. 0.5 on a duration of 200000 seeks to
					// 100000.
					service.seekTo((int) (v * service.getDuration()));
				}
			}

			@Override
			public void onSwipeEnd(View sheet) {
			}
		});
		IntentFilter filter = new IntentFilter(ServiceMusic.ACTION_STATE_CHANGED);
		filter.addAction(ServiceMusic.ACTION_CHANGED);
		filter.addAction(ServiceMusic.ACTION_READY);
		filter.addAction(ArtworkCache.ACTION_MAIN);
		filter.addAction(WaveformLoader.intentAction);
		App.registerLocalReceiver(nowReceiver, filter);
	}

	/** A new song: its cover, its waveform and its lyrics are asked for. */
	private void showNowPlaying() {
		Trip song = ServiceMusic.getCurrentState();
		// No song (rowId below 0) or the same song: nothing is reloaded.
		if (song == null || song.rowId < 0 || song.rowId == nowPlaying.rowId) {
			return;
		}
		nowPlaying = song;
		showCover();
		if (seekBar.updateSongId(song.rowId)) {
			float[] levels = WaveformLoader.loadLevels(this, song);
			if (levels != null) {
				seekBar.setAmplitudesForSong(levels, song.rowId);
			}
		}
		lyricsScroller.load(song, () -> {
			// The lyrics arrive later. If another song started meanwhile, nowPlaying is a
			// different object and this result is dropped.
			if (song != nowPlaying) {
				return;
			}
			boolean has = lyricsScroller.hasLyricsText();
			lyricsText.setText(has ? lyricsScroller.getLyricsText() : "", TextView.BufferType.SPANNABLE);
			lyricsScroll.setVisibility(has ? View.VISIBLE : View.GONE);
			lyricsScroller.stop();
		});
	}

	/** The main screen's cover (ArtworkCache kind 1), asked for when it is not ready yet. */
	private void showCover() {
		ArtworkCache artwork = App.getServiceController();
		Bitmap art = artwork.getItemBitmap(1, nowPlaying);
		// A missing cover is requested. The ArtworkCache.ACTION_MAIN broadcast calls showCover
		// again when the cover is ready.
		if (art == null) {
			artwork.requestItem(1, nowPlaying);
		} else {
			cover.setBitmap(art);
		}
	}

	/** The unlock flow: offers the premium unlock. */
	public void openSettingsFlow() {
		PlaybackDialogs.showPlaylistDialog(this, null, () -> { });
	}

	// Colour themes and the main menu.
	private final ThemeManager.ThemeListener themeListener = this::onThemeChanged;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Runnable refreshTask = () -> findViewById(R.id.mainRoot).invalidate();

	private void initThemeAndMenu() {
		View menuButton = findViewById(R.id.menuButton);
		menuButton.setOnClickListener(this::showMainMenu);
		// The listener added here is removed in onDestroy.
		App.instance().getAppState().addListener(themeListener);
	}

	/** Main screen: background 17, tabs 18 with texts 19/20, list texts 22/23, icon button 21. */
	private void onThemeChanged(ThemeColors colors, int key, int shadow) {
		if (ThemeTints.isAnyOf(key, 17)) ThemeTints.setBackgroundColorTo(colors.getColor(17), findViewById(R.id.mainRoot));
		if (ThemeTints.isAnyOf(key, 18)) ThemeTints.setBackgroundColorTo(colors.getColor(18), tabs);
		// Colour 11 counts here too: it colours the selected tab's indicator.
		if (ThemeTints.isAnyOf(key, 19, 20, 11)) {
			tabs.setTabTextColors(colors.getColor(20), colors.getColor(19));
			tabs.setSelectedTabIndicatorColor(colors.getColor(11));
		}
		ThemeTints.tintTextColors(colors, key, 22, playerTitle);
		ThemeTints.tintTextColors(colors, key, 23, playerArtist);
		ThemeTints.tintTextColors(colors, key, 21, (TextView) findViewById(R.id.menuButton));
	}

	@Override
	protected void onDestroy() {
		// Each receiver and listener registered in onCreate is released here.
		adManager.destroy();
		App.instance().getAppState().removeListener(themeListener);
		PlayerOverlay.hideOverlay(this);
		App.unregisterLocalReceiver(nowReceiver);
		App.unregisterLocalReceiver(playerReceiver);
		serviceConnector.removeListener(serviceListener);
		super.onDestroy();
	}

	/** The main menu: each entry opens its dialog. */
	public void showMainMenu(View anchor) {
		PopupMenu menu = new PopupMenu(this, anchor);
		int[] titles = {R.string.menu_settings, R.string.menu_equalizer, R.string.menu_sleep_timer, R.string.menu_themes, R.string.menu_speed, R.string.menu_about, R.string.menu_changelog, R.string.menu_info,
				R.string.menu_age, R.string.menu_privacy, R.string.menu_exit};
		// The item id is the title's string id, which lets onMainMenuItem compare ids against
		// R.string; i keeps the array's order.
		for (int i = 0; i < titles.length; i++) menu.getMenu().add(0, titles[i], i, titles[i]);
		menu.setOnMenuItemClickListener(item -> onMainMenuItem(item.getItemId()));
		menu.show();
	}

	private boolean onMainMenuItem(int id) {
		if (id == R.string.menu_settings) getSlidePanels().pushPanel(0, null);
		else if (id == R.string.menu_equalizer) showEqualizerDialog();
		else if (id == R.string.menu_sleep_timer) showSleepTimer();
		else if (id == R.string.menu_themes) PlayerOverlay.showPlaylistPicker(this);
		else if (id == R.string.menu_speed) PercentDialog.showPercentDialog(this, this::setPlaybackSpeed);
		else if (id == R.string.menu_about) PlayerOverlay.showAboutDialog(this);
		else if (id == R.string.menu_changelog) PlayerOverlay.showChangelog(this, null);
		else if (id == R.string.menu_info) PlayerOverlay.showInfo(this, 0);
		else if (id == R.string.menu_age) PlayerOverlay.showSleepTimer(this, null);
		else if (id == R.string.menu_privacy) showStartupDialog(1);
		else if (id == R.string.menu_exit) showExitDialog();
		else return false;
		// Unknown ids return false, so the menu handles them itself.
		return true;
	}

	/** The sleep timer: playback stops at the chosen time or after the chosen number of tracks. */
	private void showSleepTimer() {
		ServiceMusic service = ServiceMusic.getInstance();
		// -1 for both values when no service runs.
		new TimePickerHelper().show(this, service == null ? -1 : service.getSleepCountdown(), service == null ? -1 : service.getSleepDeadline(),
				(end, tracks, message) -> {
					// The service is looked up again because it may have stopped while the picker
					// was open.
					ServiceMusic running = ServiceMusic.getInstance();
					if (running != null) running.setSleepTimer(end, tracks);
					if (message != null) UiUtils.showShortToast(message);
				});
	}

	/** The speed dialog's choice, applied to the playing player at once (AppPrefs keeps it when the dialog closes). */
	private void setPlaybackSpeed(int percent) {
		App.instance().getEventBus().setSpeedPercent(percent);
		ServiceMusic.setVolumeFactor(App.instance().getEventBus().getSpeed(), ServiceMusic.getInstance());
	}

	/** Asks before closing the app, e.g. after a change that applies at the next start. */
	public void showExitDialog() {
		AlertBuilder.create(this).setTitle(R.string.menu_exit).setMessageRes(R.string.exit_question)
				.setPositiveButton(R.string.menu_exit, v -> finishAffinity()).setCancelButton(ResourceIds.cancel).show();
	}

	/** A blocking job runs (UiUtils.setBusy): theme changes and the like wait. */
	public boolean isServiceBusy() {
		return UiUtils.isBusy(this, false);
	}

	/** Redraws the main screen after a change (a theme, a closed panel); false: on the next frame. */
	public void refreshUi(boolean now) {
		// MutableLiveData.setValue works only on the main thread, so refreshUi must be called
		// there.
		listsVisible.setValue(listsResumed);
		// Removing the pending task first merges repeated requests into one redraw.
		uiHandler.removeCallbacks(refreshTask);
		if (now) refreshTask.run();
		else uiHandler.post(refreshTask);
	}

	/** After a ringtone is set (UiUtils): nothing on this screen shows it, so nothing is redrawn. */
	public void refreshUiNow() {
	}

	/** The version button of the about dialog: shows what is new again. */
	public void clearRepeatFlag() {
		PlayerOverlay.showChangelog(this, null);
	}

	/** 1: the privacy choice (the analytics consent), 2: the storage permission; whether it applies here. */
	public boolean checkPermissionsOnStart(int check) {
		if (check == 2) {
			// Only below API 33 is the storage permission checked; from 33 this returns false.
			return Build.VERSION.SDK_INT < 33 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		}
		// Check 1 always applies; values other than 1 and 2 never do.
		return check == 1;
	}

	public void showStartupDialog(int check) {
		if (check == 1) PlaybackDialogs.showModesDialog(this, null);
		if (check == 2) requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
	}

	/** The consent flow has ended: ads start unless the unlock is bought. */
	@Override
	public void onConsentChanged(boolean isAccepted) {
		// The callback may come off the main thread, and the activity may be gone by then; hence
		// runOnUiThread and the isDestroyed check.
		AdManager.initBanner(() -> runOnUiThread(() -> {
			if (!isDestroyed()) adManager.setEnabled(!App.instance().getSettings().isPremium());
		}));
	}

	/** Shows the banner's place while ads run and hides it otherwise. */
	@Override
	public void setAdsEnabled(boolean enabled) {
		((View) findViewById(R.id.adView).getParent()).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setAdsRestricted(boolean restricted) {
		AdFlags.setAdsBlocked(restricted);
	}

	// Playlists: the add-tracks panel's listener, the playlist entries of the list and track menus,
	// import (showFolderPicker) and export.
	/** PlaylistFragment.PlaylistListener: the songs picked in the add-tracks panel join the playlist. */
	public boolean onSongsChanged(long id, List<Trip> data) {
		boolean added = PlaylistDb.getInstance(this).addToPlaylist(id, data) > 0;
		// The second argument is a bit mask: 0x3E is 2+4+8+16+32 and includes the 2 and 4 used
		// elsewhere; -1 sets every bit.
		FragmentUtils.resetFragments(this, 2);
		return added;
	}

	/** PlaylistFragment.PlaylistListener: the song chosen in the panel plays on its own. */
	public void onItemChosen(Trip i) {
		// A one-song queue starting at index 0; mode 2 starts playback.
		App.instance().getRepository().setTracks(Collections.singletonList(i), 0, 2);
	}

	/**
	 * Long-press menu of a song of an opened list: favourite on or off, out of the list (of the user's own
	 * playlists and the played lists; for the played ones, its mark), share, set as ringtone and delete.
	 */
	public boolean showSongMenu(ListSource list, Trip song) {
		PlaylistDb db = PlaylistDb.getInstance(this);
		List<Integer> entries = new ArrayList<>();
		entries.add(db.isFavorite(song) ? R.string.pl_favorite_off : R.string.pl_favorite_on);
		entries.add(R.string.menu_edit_tags);
		// Lists 0, 1 and 4 get no remove entry.
		if (list.folderId > 1 && list.folderId != 4) entries.add(R.string.pl_remove);
		entries.addAll(Arrays.asList(R.string.menu_share, R.string.menu_ringtone, R.string.menu_delete));
		String[] names = new String[entries.size()];
		for (int i = 0; i < names.length; i++) names[i] = getString(entries.get(i));
		// names and entries share indices, so which indexes entries.
		new AlertDialog.Builder(this).setTitle(song.serviceId).setItems(names, (d, which) -> {
			int entry = entries.get(which);
			if (entry == R.string.menu_edit_tags) showTagEditor(song);
			else if (entry == R.string.menu_share) UiUtils.shareFiles(this, new String[]{song.getKey()});
			else if (entry == R.string.menu_ringtone) UiUtils.downloadAndSetRingtone(this, song);
			else if (entry == R.string.menu_delete) confirmDelete(song);
			else {
				// Edit tags, share, ringtone and delete are handled above, so the only entries
				// left are remove and the favourite toggle.
				if (entry == R.string.pl_remove) App.instance().getStorage().updateSongsInList(list.folderId, new long[]{song.rowId});
				else db.toggleFavorite(song);
				FragmentUtils.resetFragments(this, 2);
			}
		}).show();
		return true;
	}

	/** Asks, then deletes the song's file (through the folder grant where it may not be written directly) and its song. */
	private void confirmDelete(Trip song) {
		AlertBuilder.create(this).setTitle(getString(R.string.delete_song_question, song.serviceId)).setPositiveButton(R.string.menu_delete, v -> {
			boolean direct = StorageUtils.ensureWritable(song.getKey());
			// Request code 12334 comes back in onActivityResult, where the folder grant is made
			// persistent. doc is null when the file can be written directly.
			androidx.documentfile.provider.DocumentFile doc = direct ? null : StorageUtils.requestDocumentFile(this, song.getKey(), 12334);
			if (direct || doc != null) PlaylistDb.getInstance(this).checkState(doc, song);
		}).setCancelButton(ResourceIds.cancel).show();
	}

	/** Asks for a name and makes a playlist of the songs (none: an empty one). */
	public void showNewPlaylistDialog(List<Trip> songs) {
		TextInputDialogs.showValidatedTextDialog(this, R.string.pl_new, R.string.pl_name_hint, R.string.ok, "", (dlg, name) -> {
			// A negative id means the playlist wasn't made; the lists reload either way.
			if (PlaylistDb.getInstance(this).createPlaylistFrom(name, songs) < 0) UiUtils.showLongToast(R.string.pl_create_failed);
			FragmentUtils.resetFragments(this, 2);
			return true;
		});
	}

	public void showRenameDialog(ListSource list) {
		TextInputDialogs.showValidatedTextDialog(this, R.string.pl_rename, R.string.pl_name_hint, R.string.ok, list.folderName, (dlg, name) -> {
			App.instance().getStorage().renamePlaylist(list.folderId, name);
			FragmentUtils.resetFragments(this, 2);
			return true;
		});
	}

	/** AppFlags.sortBy's orders, as the sort dialog offers them (20: the playlist's own order). */
	private static final int[] SORT_CODES = {0, 1, 2, 3, 5, 6, 7, 8, 20};
	/**
	 * SORT_CODES and SORT_NAMES are read by the same index and must keep the same length and
	 * order.
	 */
	private static final int[] SORT_NAMES = {R.string.pl_sort_title, R.string.pl_sort_album, R.string.pl_sort_artist, R.string.pl_sort_year,
			R.string.pl_sort_track, R.string.pl_sort_added, R.string.pl_sort_duration, R.string.pl_sort_file, R.string.pl_sort_own};

	/** The list's sort order, kept by SortOrderSetting (a user playlist's in its row). */
	public void showSortDialog(Playlist list) {
		SortOrderSetting sorting = App.instance().getCacheHolder();
		String[] names = new String[SORT_NAMES.length];
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = getString(SORT_NAMES[i]);
			// checked stays -1 when the stored order isn't one offered, and then no item is
			// checked.
			if (SORT_CODES[i] == sorting.getCount(list)) checked = i;
		}
		AlertBuilder.create(this).setTitle(R.string.pl_sort).setSingleChoiceItems(names, (parent, view, position, id) -> {
			sorting.setValue(list, SORT_CODES[position]);
			FragmentUtils.resetFragments(this, 2);
		}, checked).show();
	}

	/** Writes the list's songs to an m3u8 file (PlaylistExporter) and tells where. */
	public void exportList(ListSource list) {
		UiUtils.runOnBackground(() -> {
			Playlist resolved = PlaylistDb.getInstance(this).resolve(list);
			Either result = PlaylistExporter.exportPlaylist(resolved.items, list.folderName);
			// A non-null left is success and is shown in the message; otherwise the failure text
			// is shown.
			UiUtils.postToMainThread(() -> UiUtils.showLongToast(result.left != null
					? getString(R.string.pl_export_done, result.left) : getString(R.string.pl_export_failed)));
		});
	}

	/**
	 * Import: a picker of the folders and playlist files (m3u, m3u8, pls) from the first storage volume; at its
	 * start, the system's (MediaStore) playlists too, which it copies.
	 */
	public void showFolderPicker() {
		String[] volumes = StorageUtils.getVolumeRoots(false);
		// Only the first volume root is browsed, and only when the scan check passes.
		if (volumes.length > 0 && PlaylistLoader.checkScanEnabled(this, true))
			showFolder(new File(volumes[0]), PlaylistDb.getInstance(this).getPlaylists());
	}

	private void showFolder(File dir, List<PlaylistDb.PlaylistEntry> system) {
		List<File> entries = new ArrayList<>();
		for (File f : StorageUtils.listFilesOrEmpty(dir))
			if (f.isDirectory() || PlaylistLoader.isPlaylistFile(f.getName())) entries.add(f);
		Collections.sort(entries);
		// The parent is inserted after sorting, so ".." stays the first file row; the root has
		// none.
		if (dir.getParentFile() != null) entries.add(0, dir.getParentFile());
		// Only the first level gets the system-playlists row; subfolders pass an empty list.
		int extra = system.isEmpty() ? 0 : 1;
		String[] names = new String[entries.size() + extra];
		if (extra > 0) names[0] = getString(R.string.pl_system, system.size());
		for (int i = 0; i < entries.size(); i++) {
			File f = entries.get(i);
			names[i + extra] = f.equals(dir.getParentFile()) ? ".." : f.isDirectory() ? f.getName() + "/" : f.getName();
		}
		AlertBuilder.create(this).setTitle(dir.getPath()).setItems(names, (parent, view, position, id) -> {
			// With the system row shown, file rows are shifted by one, so position - extra indexes
			// entries.
			if (position < extra) {
				copySystemPlaylists(system);
				return;
			}
			File f = entries.get(position - extra);
			if (f.isDirectory()) showFolder(f, Collections.emptyList());
			else importPlaylist(f);
		}).setCancelButton(ResourceIds.cancel).show();
	}

	private void copySystemPlaylists(List<PlaylistDb.PlaylistEntry> system) {
		UiUtils.runOnBackground(() -> {
			boolean copied = PlaylistDb.getInstance(this).syncPlaylists(system);
			UiUtils.postToMainThread(() -> {
				UiUtils.showLongToast(copied ? getString(R.string.pl_system_copied, system.size()) : getString(R.string.pl_import_failed));
				FragmentUtils.resetFragments(this, 2);
			});
		});
	}

	/** Makes a playlist of the file's songs that the library holds and tells how many came in and how many not. */
	private void importPlaylist(File file) {
		UiUtils.runOnBackground(() -> {
			PlaylistDb.ImportResult result = PlaylistDb.getInstance(this).importFile(file);
			UiUtils.postToMainThread(() -> {
				// Status 1 means the file couldn't be read and 2 means the playlist couldn't be
				// made; anything else shows the added and skipped counts.
				if (result.status == 1) UiUtils.showLongToast(R.string.pl_import_failed);
				else if (result.status == 2) UiUtils.showLongToast(R.string.pl_create_failed);
				else UiUtils.showLongToast(getString(R.string.pl_import_result, result.addedCount, result.skippedCount));
				FragmentUtils.resetFragments(this, 2);
			});
		});
	}

	// Library tabs: the pager, the lists' marks, and the list and track menus.
	private static final int[] TAB_NAMES = {R.string.tab_playlists, R.string.tab_albums, R.string.tab_artists, R.string.tab_genres, R.string.tab_folders};
	/** Whether the lists are on screen: the tab fragments load and refresh only while it is true. */
	private final MutableLiveData<Boolean> listsVisible = new MutableLiveData<>(false);
	private boolean listsResumed;
	/** The list that plays now (null before the first), marked in its tab. */
	private Playlist currentList;
	private boolean currentPlaying;

	private void setupTabs() {
		pager.setAdapter(new MainPagerAdapter(this));
		new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TAB_NAMES[position])).attach();
		MainPagerAdapter.setTabIcons(tabs);
		// Each change of the library (a scan, a playlist edit) reloads the lists.
		App.instance().getStorage().getDataChangedLiveData().observe(this, tick -> FragmentUtils.resetFragments(this, 0x3E));
	}

	public LiveData<Boolean> getPlayingState() {
		return listsVisible;
	}

	/** The id that the tab of this list kind gives the list's item: list id, folder path hash, album, artist or genre id. */
	private static long itemIdOf(Playlist list) {
		// Any kind other than 0 to 3 is read as a GenrePlaylist.
		switch (list.kind()) {
			case 0: return ((ListSource) list).folderId;
			case 1: return ((FolderPlaylist) list).hash;
			case 2: return ((AlbumPlaylist) list).messageId;
			case 3: return ((ArtistPlaylist) list).threadId;
			default: return ((GenrePlaylist) list).replyId;
		}
	}

	/** {selected id, playing id} of the tab that lists kind (0 lists, 1 folders, 2 albums, 3 artists, 4 genres). */
	public long[] getSongRangeArgs(int kind) {
		Playlist list = currentList;
		// -1 when nothing has played yet or the current list belongs to another tab.
		long id = list != null && list.kind() == kind ? itemIdOf(list) : -1;
		// The playing id equals the selected id while playing and is -1 otherwise.
		return new long[]{id, currentPlaying ? id : -1};
	}

	public long[] getSelectedIds(int kind) {
		return getSongRangeArgs(kind);
	}

	/**
	 * Marks the current list's item in its tab (the tabs' selected id) and clears the marks of the
	 * others; while it plays, it is their playing id too.
	 */
	private void markCurrentList() {
		long[] ids = new long[5];
		// ids is indexed by kind. applyPlaybackState takes them as lists, albums, artists, genres,
		// folders (0, 2, 3, 4, 1).
		for (int kind = 0; kind < 5; kind++) ids[kind] = getSongRangeArgs(kind)[0];
		FragmentUtils.applyPlaybackState(this, false, ids[0], ids[2], ids[3], ids[4], ids[1]);
		if (currentPlaying) FragmentUtils.applyPlaybackState(this, true, ids[0], ids[2], ids[3], ids[4], ids[1]);
	}

	/** Plays the list from its first song: the queue takes its songs (mode 2 starts playback). */
	public void playNowWithPlaylist(Playlist list) {
		playFrom(list, 0);
	}

	private void playFrom(Playlist list, int index) {
		UiUtils.runOnBackground(() -> {
			Playlist resolved = PlaylistDb.getInstance(this).resolve(list);
			List<Trip> tracks = resolved == null ? null : resolved.items;
			UiUtils.postToMainThread(() -> {
				// A list that can't be resolved, or an empty one, changes nothing, so currentList
				// and the marks stay as they were.
				if (tracks == null || tracks.isEmpty()) return;
				App.instance().getRepository().setTracks(tracks, index, 2);
				currentList = list;
				currentPlaying = true;
				markCurrentList();
			});
		});
	}

	/** Opens a playlist: its songs in a list, where a tap plays the playlist from that song. */
	public void openList(ListSource list) {
		UiUtils.runOnBackground(() -> {
			Playlist resolved = PlaylistDb.getInstance(this).resolve(list);
			List<Trip> tracks = resolved == null ? null : resolved.items;
			UiUtils.postToMainThread(() -> {
				// Nothing opens on an activity that is closing by the time the load returns; an
				// empty list still opens.
				if (isFinishing() || tracks == null) return;
				String[] titles = new String[tracks.size()];
				for (int i = 0; i < titles.length; i++) titles[i] = tracks.get(i).serviceId;
				// The long press reads the same tracks list, so its position matches the row.
				new AlertDialog.Builder(this).setTitle(list.text()).setItems(titles, (d, which) -> playFrom(list, which)).show()
						.getListView().setOnItemLongClickListener((parent, view, position, id) -> showSongMenu(list, tracks.get(position)));
			});
		});
	}

	/** Long-press menu of an album, artist, genre or folder: play it, or add its songs to a playlist. */
	public void showTrackMenu(Playlist list) {
		String[] entries = {getString(R.string.menu_play), getString(R.string.menu_add_to_playlist)};
		new AlertDialog.Builder(this).setTitle(list.text()).setItems(entries, (d, which) -> {
			if (which == 0) playNowWithPlaylist(list);
			else pickPlaylistFor(list);
		}).show();
	}

	/** Offers favourites and the user playlists; the chosen one gets the list's songs. */
	private void pickPlaylistFor(Playlist list) {
		UiUtils.runOnBackground(() -> {
			PlaylistDb db = PlaylistDb.getInstance(this);
			List<NamedItem> targets = db.getOtherPlaylists(-1);
			UiUtils.postToMainThread(() -> {
				// The last row is "new playlist": which == targets.size() picks it.
				String[] names = new String[targets.size() + 1];
				for (int i = 0; i < names.length - 1; i++) names[i] = targets.get(i).title;
				names[names.length - 1] = getString(R.string.pl_new);
				new AlertDialog.Builder(this).setTitle(R.string.menu_add_to_playlist).setItems(names, (d, which) -> UiUtils.runOnBackground(() -> {
					Playlist resolved = db.resolve(list);
					// The list is resolved off the main thread for both choices; only a new
					// playlist goes on to the name dialog.
					if (resolved != null && which < targets.size()) db.addToPlaylist(targets.get(which).id, resolved.items);
					UiUtils.postToMainThread(() -> {
						if (resolved != null && which == targets.size()) showNewPlaylistDialog(resolved.items);
						FragmentUtils.resetFragments(this, 2);
					});
				})).show();
			});
		});
	}

	/**
	 * Long-press menu of a playlist: play, open, export and a new playlist; the user's own playlists also add songs,
	 * rename and delete; those and the lists of all songs and of the songs added lately choose their sort order.
	 */
	public void showListMenu(ListSource list) {
		// Ids 1 to 12 are kept for built-in lists (Flags.isSpecial), so own means a user playlist.
		boolean own = list.folderId > 12;
		List<Integer> entries = new ArrayList<>(Arrays.asList(R.string.menu_play, R.string.menu_open));
		if (own) entries.addAll(Arrays.asList(R.string.pl_add_songs, R.string.pl_rename, R.string.menu_delete));
		if (own || list.folderId == 0 || list.folderId == 4) entries.add(R.string.pl_sort);
		entries.addAll(Arrays.asList(R.string.pl_export, R.string.pl_new));
		String[] names = new String[entries.size()];
		for (int i = 0; i < names.length; i++) names[i] = getString(entries.get(i));
		new AlertDialog.Builder(this).setTitle(list.text()).setItems(names, (d, which) -> onListMenuItem(list, entries.get(which))).show();
	}

	private void onListMenuItem(ListSource list, int entry) {
		if (entry == R.string.menu_play) playNowWithPlaylist(list);
		else if (entry == R.string.menu_open) openList(list);
		else if (entry == R.string.pl_add_songs) {
			Bundle args = new Bundle();
			// The playlist panel (1) reads the playlist id under "pid".
			args.putLong("pid", list.folderId);
			getSlidePanels().pushPanel(1, args);
		}
		else if (entry == R.string.menu_delete) UiUtils.runOnBackground(() -> {
			App.instance().getStorage().deletePlaylist(list.folderId);
			UiUtils.postToMainThread(() -> FragmentUtils.resetFragments(this, 2));
		});
		else if (entry == R.string.pl_rename) showRenameDialog(list);
		else if (entry == R.string.pl_sort) showSortDialog(list);
		else if (entry == R.string.pl_export) exportList(list);
		else showNewPlaylistDialog(null);
	}

	// Settings: what the settings panel's preferences ask of the main screen.
	/** The running player service, or null. */
	public ServiceMusic getMusicService() {
		return ServiceMusic.getInstance();
	}

	// Slide panels over the main screen: 0 the settings (FragmentPanel), 1 a playlist, 2 the equalizer.
	private mr.dzianis.music_player.ui.slide.SlidePanelManager slidePanels;

	public mr.dzianis.music_player.ui.slide.SlidePanelManager getSlidePanels() {
		// The panels are made on first use. onBackPressed checks for null, so back works before
		// any panel has been opened.
		if (slidePanels == null) slidePanels = new mr.dzianis.music_player.ui.slide.SlidePanelManager(this, findViewById(R.id.mainLayout));
		return slidePanels;
	}

	@Override
	public void onBackPressed() {
		if (slidePanels == null || !slidePanels.handleBack()) super.onBackPressed();
	}

	/** A new language (1) or now-playing style (2): the screen is built again with it. */
	public void recreateForTheme(int reason) {
		recreate();
	}

	/** A new number of lines per list row: every list binds its rows again. */
	public void refreshRecyclerAnimations() {
		FragmentUtils.resetFragments(this, 0x3e);
	}

	/** Sorting by year within an album changed: the albums' list reloads. */
	public void refreshPlaylistRecycler() {
		FragmentUtils.resetFragments(this, 4);
	}

	/** The lyrics' text size changed; the player's views read it when they show again. */
	public void applyTextSize() {
		refreshUi(false);
	}

	/** Hides or shows the status bar. */
	public void setFullscreen(boolean fullscreen) {
		if (fullscreen) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** The window's flags from the settings (null: as stored): full screen only while unlocked. */
	public void applyWindowFlags(Boolean fullscreen) {
		// When null, full screen needs both the stored setting and the unlock.
		setFullscreen(fullscreen != null ? fullscreen : AppPrefs.isFullScreen() && App.instance().getSettings().isUnlocked());
	}

	/** The equalizer: the app's own panel, or (equalizer mode "system") the system's audio-effect panel when one is installed. */
	public void showEqualizerDialog() {
		// With the app's equalizer on, its panel opens; otherwise the system panel is tried.
		if (AppPrefs.isEqEnabled()) {
			getSlidePanels().pushPanel(2, null);
			return;
		}
		android.content.Intent intent = new android.content.Intent(android.media.audiofx.AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
				.putExtra(android.media.audiofx.AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
		// Without this check startActivity would throw when no app handles the intent; then
		// nothing opens.
		if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
	}

	// Tag editor: the song menu's entry, the orientation lock while it is open, and the results that it
	// asked for (the picked cover image, the folder grant) handed back to it.
	private app.util.TagEditor tagEditor;

	/** Opens the tag editor on the song; saved tags reload the lists. */
	public void showTagEditor(Trip song) {
		// Each call makes a new editor, and onActivityResult hands results to the latest one.
		tagEditor = new app.util.TagEditor(this, 0).setListener(new app.util.TagEditor.TagEditorListener() {
			public void onSaved(Trip trip, int flags, Trip old) {
				FragmentUtils.resetFragments(ActivityMain.this, -1);
			}

			public void onCancelled() {
			}
		});
		tagEditor.show(song, false);
	}

	public void applyOrientationLock(boolean lock) {
		setRequestedOrientation(lock ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
				: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, or results without a URI, are ignored.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
		// 29542 results go to the open tag editor and are dropped when none was opened. 12334
		// results are made persistent so the folder grant outlives this process.
		if (requestCode == 29542 && tagEditor != null) tagEditor.setCoverUri(data.getData());
		else if (requestCode == 12334) getContentResolver().takePersistableUriPermission(data.getData(),
				android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	// Playback: the bound ServiceMusic and the player controls that call it
	private MusicServiceConnector serviceConnector;
	private ServiceMusic musicService;
	/**
	 * musicService is null until the connector calls back, and the player buttons do nothing until
	 * then.
	 */
	private final ServiceCallback serviceListener = service -> {
		musicService = service;
		refreshPlayer();
	};
	private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshPlayer();
		}
	};

	private void bindPlayer() {
		playButton.setOnClickListener(v -> {
			// A local copy, so a callback that replaces musicService can't change it between the
			// check and the call.
			ServiceMusic service = musicService;
			if (service != null) service.togglePlayback();
		});
		findViewById(R.id.prev).setOnClickListener(v -> {
			ServiceMusic service = musicService;
			if (service != null) service.skipToPrevious();
		});
		findViewById(R.id.next).setOnClickListener(v -> {
			ServiceMusic service = musicService;
			if (service != null) service.skipToNext();
		});
		IntentFilter filter = new IntentFilter(ServiceMusic.ACTION_CHANGED);
		filter.addAction(ServiceMusic.ACTION_READY);
		App.registerLocalReceiver(playerReceiver, filter);
		serviceConnector = new MusicServiceConnector(this);
		serviceConnector.addListener(serviceListener);
	}

	/** Shows the playing track and the play state. */
	private void refreshPlayer() {
		Trip trip = ServiceMusic.getCurrentState();
		playerTitle.setText(trip.serviceId);
		playerArtist.setText(trip.headsign);
		// The play state is read statically, so it doesn't depend on musicService being bound.
		playButton.setText(ServiceMusic.isPlayingStatic() ? R.string.pause : R.string.play);
	}
}
