package mr.dzianis.music_player;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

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
import app.update.SlidingWidget;
import app.update.UpdateChecker;
import app.util.AppPrefs;
import app.util.LocaleHelper;
import app.util.UiUtils;
import player.PlayerBase;

/** The main screen: the library's tabs over the player controls. */
public class ActivityMain extends AppCompatActivity implements AdStateListener, ConsentPrompt.ConsentCallback {
	// Ads and consent
	private AdManager adManager;
	private ConsentPrompt consentPrompt;

	private TabLayout tabs;
	private ViewPager2 pager;
	private TextView playerTitle, playerArtist;
	private ImageView cover;
	private SeekBar seekBar;
	private Button playButton;
	// update check: started when AppPrefs.isUpdateCheckDue() (12 h after the last one)
	UpdateChecker updateChecker;

	/** The screen in the language that the settings choose (LocaleHelper). */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
		countUpdater.run();
		App.instance().getStorage().getDataChangedLiveData().observe(this, changed -> countUpdater.run());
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.adjustActivityCount(true, true);
		adManager.onResume();
	}

	@Override
	protected void onPause() {
		adManager.onPause();
		App.adjustActivityCount(false, true);
		super.onPause();
	}

	/** After a change of the library's rules, its lists reload once the delay (ms) has passed. */
	public void refreshAfterSettingsChange(int delayMs) {
		App.instance().getStorage().scheduleFlush(delayMs);
	}

	/** The unlock flow: offers the premium unlock. */
	public void openSettingsFlow() {
		PlaybackDialogs.showPlaylistDialog(this, null, () -> { });
	}

	// Colour themes and the main menu (i12).
	private final ThemeManager.ThemeListener themeListener = this::onThemeChanged;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Runnable refreshTask = () -> findViewById(R.id.mainRoot).invalidate();

	private void initThemeAndMenu() {
		View menuButton = findViewById(R.id.menuButton);
		menuButton.setOnClickListener(this::showMainMenu);
		App.instance().getAppState().addListener(themeListener);
	}

	/** Main screen: background 17, tabs 18 with texts 19/20, list texts 22/23, icon button 21. */
	private void onThemeChanged(ThemeColors colors, int key, int shadow) {
		if (ThemeTints.isAnyOf(key, 17)) ThemeTints.setBackgroundColorTo(colors.getColor(17), findViewById(R.id.mainRoot));
		if (ThemeTints.isAnyOf(key, 18)) ThemeTints.setBackgroundColorTo(colors.getColor(18), tabs);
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
		adManager.destroy();
		App.instance().getAppState().removeListener(themeListener);
		PlayerOverlay.hideOverlay(this);
		super.onDestroy();
	}

	/** The main menu: each entry opens its dialog. */
	public void showMainMenu(View anchor) {
		PopupMenu menu = new PopupMenu(this, anchor);
		int[] titles = {R.string.menu_themes, R.string.menu_speed, R.string.menu_about, R.string.menu_changelog, R.string.menu_info,
				R.string.menu_age, R.string.menu_privacy, R.string.menu_exit};
		for (int i = 0; i < titles.length; i++) menu.getMenu().add(0, titles[i], i, titles[i]);
		menu.setOnMenuItemClickListener(item -> onMainMenuItem(item.getItemId()));
		menu.show();
	}

	private boolean onMainMenuItem(int id) {
		if (id == R.string.menu_themes) PlayerOverlay.showPlaylistPicker(this);
		else if (id == R.string.menu_speed) PercentDialog.showPercentDialog(this, this::setPlaybackSpeed);
		else if (id == R.string.menu_about) PlayerOverlay.showAboutDialog(this);
		else if (id == R.string.menu_changelog) PlayerOverlay.showChangelog(this, null);
		else if (id == R.string.menu_info) PlayerOverlay.showInfo(this, 0);
		else if (id == R.string.menu_age) PlayerOverlay.showSleepTimer(this, null);
		else if (id == R.string.menu_privacy) showStartupDialog(1);
		else if (id == R.string.menu_exit) showExitDialog();
		else return false;
		return true;
	}

	/** The speed dialog's choice: the players take it from PlayerBase (AppPrefs keeps it when the dialog closes). */
	private void setPlaybackSpeed(int percent) {
		App.instance().getEventBus().setSpeedPercent(percent);
		PlayerBase.setSpeed2(App.instance().getEventBus().getSpeed());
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
			return Build.VERSION.SDK_INT < 33 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		}
		return check == 1;
	}

	public void showStartupDialog(int check) {
		if (check == 1) PlaybackDialogs.showModesDialog(this, null);
		if (check == 2) requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
	}

	/** The consent flow has ended: ads start unless the unlock is bought. */
	@Override
	public void onConsentChanged(boolean isAccepted) {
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
}
