/*
 * Full-screen player shown over the keyguard, with a clock, date, cover art, title, artist and
 * transport buttons. onCreate sets up the window, sizes the views through initViews and
 * layoutViews, and registers a local receiver whose broadcasts lead to refreshSong, updateSongInfo
 * or finishing. The static sVisible flag, set in onResume and cleared in onPause, decides whether
 * a song change repaints at once or waits through mNeedsRefresh, and whether a finish request
 * closes the screen now or on the next resume. While resumed, the clock reposts itself at each
 * minute boundary.
 */
package mr.dzianis.music_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.model.Trip;
import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.ViewIds;
import app.util.AppPackageNames;
import app.util.AppPrefs;
import app.util.ArtworkCache;
import app.util.UiUtils;
import app.util.DensityUtils;
import app.util.LocaleHelper;
import app.util.VolumeControl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mr.dzianis.music_player.ui.DCImageView;
import mr.dzianis.music_player.ui.DConstraintLayout_new;

public class ActivityL extends AppCompatActivity implements View.OnClickListener {

    /**
     * Local broadcast that sendFinishBroadcast sends and handleIntent turns into requestFinish.
     */
    private static final String ACTION_FINISH = AppPackageNames.withAppPackage("aa.al.finish");

    public static final int LAYOUT = LayoutIds.activityL;
    /**
     * True between onResume and onPause. It is static, so isVisible can be read without an
     * instance.
     */
    private static boolean sVisible = false;
    /**
     * Hides the navigation bar in immersive mode while keeping the layout stable; onCreate applies
     * these flags to the decor view.
     */
    final int mUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
    private BroadcastReceiver mReceiver;
    private ViewGroup mContainer;
    private DConstraintLayout_new mRoot;
    private TextView mTimeText;
    private TextView mSecondText;
    private TextView mAmText;
    private TextView mPmText;
    private TextView mDateText;
    private DCImageView mCover;
    private TextView mTitleText;
    private TextView mArtistText;
    private ImageButton mPlayButton;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private TextView mHintText;
    private int mCountdown = 0;
    /**
     * Starts true so the first onResume fills in the song info; refreshSong sets it again when a
     * song changes while the screen is hidden.
     */
    private boolean mNeedsRefresh = true;
    /**
     * Set by requestFinish. When it is set, onResume finishes the screen instead of refreshing it.
     */
    private boolean mFinishRequested = false;
    /**
     * The song being shown; refreshSong compares its rowId to skip repeated updates.
     */
    private Trip mSong = Trip.empty();
    /**
     * Last title and artist shown. They start empty, so any non-empty first value is animated in.
     */
    private String mLastTitle = "";
    private String mLastArtist = "";
    /**
     * How far above its place the cover starts in animateCoverIn; layoutViews sets it to a fifth
     * of the play button's width.
     */
    private float mOffset;
    private PowerManager mPowerManager;
    /**
     * Bound to the looper of the thread that creates the activity, and used only for the clock
     * tick.
     */
    private final Handler mHandler = new Handler();
    /**
     * Calls updateClock, which posts this runnable again, so each tick schedules the next.
     */
    private final Runnable mClockTick = new Runnable() {
        @Override
        public void run() {
            updateClock();
        }
    };
    private Calendar mCalendar;
    private SimpleDateFormat mDateFormat;
    /**
     * Day of month last written to the date text; -1 forces the first update.
     */
    private int mLastDay = -1;

    private void finishActivity() {
        finish();
    }

    private void registerReceiver() {
        // This guard stops a second call from registering a second receiver.
        if (mReceiver != null)
            return;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };

        // Covers the finish request, song changes, the service's no-op action and the artwork
        // cache's action; handleIntent routes each one.
        IntentFilter filter = new IntentFilter();

        filter.addAction(ACTION_FINISH);
        filter.addAction(ServiceMusic.ACTION_CHANGED);
        filter.addAction(ServiceMusic.ACTION_NOP);
        filter.addAction(ArtworkCache.ACTION_LOCKS);
        App.registerLocalReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        App.unregisterLocalReceiver(mReceiver);
        // Clearing the field lets registerReceiver register again later.
        mReceiver = null;
    }

    private void animateCoverIn() {
        // Starts the cover mOffset pixels above its place and bounces it down over 444 ms, so
        // layoutViews must already have set mOffset.
        mCover.setTranslationY(-mOffset);

        final ViewPropertyAnimator animation = mCover.animate();
        animation.translationY(0).alpha(1).setDuration(444)
                .setInterpolator(new BounceInterpolator());
    }


    /**
     * The cover side is 52% of the longer screen side, capped at the shorter side minus 24 dp.
     * Example: 1080x1920 at density 3 gives min(998.4, 1008), which is 998 pixels.
     */
    public static int computeCoverSize(float density, int width, int height) {
        final float coverSize = 0.52f * Math.max(width, height);
        return (int) Math.min(coverSize, Math.min(width, height) - density * 24);
    }

    /**
     * Each registered instance receives this and calls requestFinish, which closes it at once if
     * visible and otherwise on its next resume.
     */
    public static void sendFinishBroadcast() {
        Intent intent = new Intent(ACTION_FINISH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.sendLocalBroadcast(intent);
    }

    public static boolean isVisible() {
        return sVisible;
    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();

        // ACTION_NOP finishes immediately whatever the visibility, while ACTION_FINISH goes
        // through requestFinish and may wait for a resume.
        if (ACTION_FINISH.equals(action)) {
            requestFinish();
        } else if (ServiceMusic.ACTION_CHANGED.equals(action)) {
            refreshSong();
        } else if (ServiceMusic.ACTION_NOP.equals(action)) {
            finishActivity();
        } else if (ArtworkCache.ACTION_LOCKS.equals(action)) {
            updateSongInfo();
        }
    }

    /**
     * Changes the paint's text size in 1-pixel steps until the line height crosses the target,
     * then takes one step back. Coming from above, it ends on the smallest size still taller than
     * the target; coming from below, on the largest size still shorter.
     */
    private void fitText(TextView text, int height) {
        Paint paint = text.getPaint();
        float tSize = paint.getTextSize();
        if (text.getLineHeight() > height) {
            while (text.getLineHeight() > height) {
                tSize -= 1f;
                paint.setTextSize(tSize);
            }
            paint.setTextSize(tSize + 1f);
        } else {
            while (text.getLineHeight() < height) {
                tSize += 1f;
                paint.setTextSize(tSize);
            }
            paint.setTextSize(tSize - 1f);
        }
    }

    /**
     * Sizes every element as a fraction of the display height h, with the cover also bounded by
     * the width w. It also sets mOffset, which animateCoverIn depends on.
     */
    private void layoutViews(int w, int h) {
        final float density = DensityUtils.getDensity();

        int coverSize = computeCoverSize(density, w, h);
        {
            ViewGroup.LayoutParams layoutParams = mCover.getLayoutParams();
            // The cover is square. Its bottom margin is 2.5% of h, but no more than half the width
            // left beside it; for example, w 1080, h 1920 and a 998 cover give min(48, 41), which
            // is 41.
            layoutParams.height = layoutParams.width = coverSize;
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = (int) Math.min(h * 0.025f, (w - coverSize) * 0.5f);
            mCover.setLayoutParams(layoutParams);
        }

        {
            ViewGroup.LayoutParams layoutParams = mPlayButton.getLayoutParams();
            // The play button is 15.5% of h, and prev and next below are 12.5%.
            layoutParams.height = layoutParams.width = (int) (h * 0.155f);
            mPlayButton.setLayoutParams(layoutParams);
            // Example: h 1920 gives a 297-pixel play button and an mOffset of 59.4.
            mOffset = layoutParams.width * 0.2f;
        }

        {
            ViewGroup.LayoutParams layoutParams = mPrevButton.getLayoutParams();
            layoutParams.height = layoutParams.width = (int) (h * 0.125f);
            mPrevButton.setLayoutParams(layoutParams);
        }

        {
            ViewGroup.LayoutParams layoutParams = mNextButton.getLayoutParams();
            layoutParams.height = layoutParams.width = (int) (h * 0.125f);
            mNextButton.setLayoutParams(layoutParams);
        }

        {
            // The title's line height aims at 3.2% of h, and its top margin is half of that.
            int textSize = (int) (h * 0.032f);
            fitText(mTitleText, textSize);
            ViewGroup.LayoutParams layoutParams = mTitleText.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (int) (textSize * 0.5f);
            mTitleText.setLayoutParams(layoutParams);
        }

        {
            // The artist line aims at 2.5% of h. For h 1920, its top margin is 61 * 0.2, which is
            // 12.
            int textSize = (int) (h * 0.025f);
            fitText(mArtistText, textSize);
            ViewGroup.LayoutParams layoutParams = mArtistText.getLayoutParams();
            // The margin follows the title's text size.
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (int) ((int) (h * 0.032f) * 0.2f);
            mArtistText.setLayoutParams(layoutParams);
        }

        {
            // The clock's line height aims at about 13.7% of h.
            int textSize = (int) (h * 0.136604167);
            fitText(mTimeText, textSize);
        }
        {
            int textSize = (int) (h * 0.028125);
            fitText(mDateText, textSize);
            View spacer = findViewById(ViewIds.dateSpacer);
            ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (int) (textSize * 0.028125);
            spacer.setLayoutParams(layoutParams);
        }
        {
            // The secondary hint line aims at two thirds of the main hint's height.
            int textSize = (int) (h * 0.056f);
            fitText(mHintText, textSize);
            fitText((TextView) findViewById(ViewIds.hintSecondaryText), (int) (textSize * 0.67f));
        }

    }


    private void finishNow() {
        finishActivity();
    }

    /**
     * Every change broadcast updates the play button, but the song info changes only when rowId
     * differs. While the screen is hidden, that repaint is deferred to onResume through
     * mNeedsRefresh.
     */
    private void refreshSong() {
        updatePlayButton();
        Trip song = ServiceMusic.getCurrentState();

        if (song.rowId == mSong.rowId)
            return;

        mSong = song;

        if (sVisible)
            updateSongInfo();
        else
            mNeedsRefresh = true;
    }

    private void updateClock() {
        // Removing pending ticks before posting a new one keeps a single tick queued, whether the
        // call comes from onResume or from the tick itself.
        mHandler.removeCallbacks(mClockTick);
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        final Calendar c = mCalendar;
        c.setTimeInMillis(System.currentTimeMillis());
        // Delay until the next whole minute: at 10:15:42.300 it is 60000 - 42300, which is 17700
        // ms.
        int remain = 60000 - (c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
        mHandler.postDelayed(mClockTick, remain);

        final boolean is24 = DateFormat.is24HourFormat(this);
        // Calendar.HOUR gives 0 at noon and midnight, so 12-hour mode shows 12 instead.
        int hour = c.get(is24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if (!is24) {
            if (hour == 0) {
                hour = 12;
            }
        }
        int min = c.get(Calendar.MINUTE);

        // Only 24-hour mode pads the hour, so 9:05 shows as 09:05 there and as 9:05 in 12-hour
        // mode; minutes are padded in both.
        mTimeText.setText((is24 && hour < 10 ? "0" + hour : hour)
                + ":" + (min < 10 ? "0" + min : min));

        int am = View.GONE;
        int pm = View.GONE;

        // Both markers stay GONE in 24-hour mode. In 12-hour mode the inactive marker is
        // INVISIBLE, so it keeps its space.
        if (!is24) {
            am = c.get(Calendar.AM_PM) == Calendar.AM ? View.VISIBLE : View.INVISIBLE;
            pm = am == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        }

        mAmText.setVisibility(am);
        mPmText.setVisibility(pm);

        int day = c.get(Calendar.DAY_OF_MONTH);
        // The date is reformatted only when the day of month changes.
        if (day != mLastDay) {
            mLastDay = day;
            // Built once from the app's locale setting, falling back to the device default when
            // that setting is empty, and then reused for the life of this instance.
            if (mDateFormat == null) {
                String locale = AppPrefs.getLocale();
                mDateFormat = new SimpleDateFormat("EEEE, d MMM",
                        locale.isEmpty() ? Locale.getDefault() : LocaleHelper.parseLocale(locale));
            }
            mDateText.setText(mDateFormat.format(c.getTimeInMillis()));
        }
    }

    private void updateSongInfo() {
        updatePlayButton();

        Trip song = mSong;

        // Title and artist fade in only when their text changed, and the assignment inside the
        // call records the value just shown.
        if (!mLastTitle.equals(song.serviceId))
            animateText(mTitleText, mLastTitle = song.serviceId, 456);

        if (!mLastArtist.equals(song.headsign))
            animateText(mArtistText, mLastArtist = song.headsign, 678);

        ArtworkCache artworkCache = App.getServiceController();
        // Looks up the 256-pixel cover. A miss asks the cache to load it, and a hit clears
        // mNeedsRefresh.
        Bitmap groundBitmap = artworkCache.getItemBitmap(256, song);
        if (groundBitmap == null)
            artworkCache.requestItem(256, song);
        else
            mNeedsRefresh = false;
        mCover.setBitmap(groundBitmap);

        // The 512-pixel background is looked up only once the small cover exists; otherwise the
        // root receives null.
        Bitmap bitmap = groundBitmap != null ? artworkCache.getItemBitmap(512, song) : null;

        mRoot.setBitmap(bitmap);
    }

    private void animateText(TextView text, String str, long duration) {
        // Hides the view, swaps the text, then fades it in after 111 ms over the given duration.
        text.setAlpha(0);
        text.setText(str);
        text.animate().setStartDelay(111).setDuration(duration).alpha(1);
    }

    private void updatePlayButton() {
        mPlayButton.setImageResource(ServiceMusic.isPlayingStatic() ? DrawableIds.playButtonOn : DrawableIds.playButtonOff);
    }

    /**
     * Returns every control to its resting place and full opacity after a drag of the cover that
     * did not close the screen.
     */
    private void animateControlsIn() {
        mCover.animate().translationY(0).alpha(1).setDuration(333)
                .setInterpolator(new BounceInterpolator());

        mPrevButton.animate().translationX(0).alpha(1);
        mNextButton.animate().translationX(0).alpha(1);

        mPlayButton.animate().translationY(0).setDuration(333)
                .setInterpolator(new BounceInterpolator());

        mTitleText.animate().setStartDelay(0).setDuration(333).alpha(1);
        mArtistText.animate().setStartDelay(0).setDuration(333).alpha(1);
    }

    /**
     * onCreate calls this after setContentView and before registerReceiver, so the views are found
     * before any broadcast can touch them.
     */
    private void initViews() {
        final Point point = UiUtils.getDisplaySize(this, false);

        mContainer = findViewById(ViewIds.container);
        mRoot = findViewById(ViewIds.rootLayout);
        mRoot.getRenderer().setDuration2(555).setPlaceholderResource(0x77000000, 0);

        mTimeText = findViewById(ViewIds.timeText);
        mSecondText = findViewById(ViewIds.secondText);
        mAmText = findViewById(ViewIds.amText);
        mPmText = findViewById(ViewIds.pmText);
        mDateText = findViewById(ViewIds.dateText);
        mCover = findViewById(ViewIds.coverImage);
        mTitleText = findViewById(ViewIds.titleText);
        mArtistText = findViewById(ViewIds.artistText);
        mPlayButton = findViewById(ViewIds.playButton);
        mPrevButton = findViewById(ViewIds.prevButton);
        mNextButton = findViewById(ViewIds.nextButton);

        View volumePanel = findViewById(ViewIds.volumePanel);
        mHintText = findViewById(ViewIds.hintText);

        mCover.getRenderer().setDuration2(555).setCrossFade(true).setPlaceholderResource(0, DrawableIds.coverPlaceholder).setCenterCrop(false);

        layoutViews(point.x, point.y);

        { // Dragging the cover far enough closes the screen.
            // The threshold is 30% of the display width; dragging farther than that in any
            // direction finishes the screen.
            final int MAX_Y_OFFSET = (int) (point.x * 0.3f);
            mCover.setOnTouchListener(new View.OnTouchListener() {
                // sx and sy hold the touch start, finish stops further handling once the screen is
                // closing, and maxV records the largest movement in the gesture.
                float sx;
                float sy;
                boolean finish = false;
                float maxV = 0;
                int type = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            sx = event.getRawX();
                            sy = event.getRawY();
                            finish = false;
                            maxV = 0;

                            return true;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            // On release, the controls spring back unless the drag already closed
                            // the screen, and a gesture that never moved 10 pixels also replays
                            // the cover's drop-in.
                            if (!finish) {
                                animateControlsIn();
                                if (maxV < 10)
                                    animateCoverIn();
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            float dx = event.getRawX() - sx;
                            float dy = event.getRawY() - sy;

                            if (finish)
                                return true;

                            // The drag distance is the larger axis offset, so any direction counts
                            // the same. Example: with MAX_Y_OFFSET 324 (1080 wide), a 200-pixel
                            // drag lifts the cover 95 px, spreads prev and next 100 px, raises
                            // play 40 px and sets alpha near 0.38.
                            float move = Math.max(Math.abs(dx), Math.abs(dy));

                            maxV = Math.max(maxV, move);

                            if (move > 0) {

                                mCover.setTranslationY(-Math.max(0.0f, Math.min(move * 0.476f, MAX_Y_OFFSET)));

                                float moveCovers = Math.max(0.0f, Math.min(0.5f * move, MAX_Y_OFFSET));

                                mPrevButton.setTranslationX(-moveCovers);
                                mNextButton.setTranslationX(moveCovers);
                                mPlayButton.setTranslationY(-Math.max(0.0f, Math.min(move * .2f, MAX_Y_OFFSET)));
                                float alpha = Math.max(0.0f, Math.min(1f - move / MAX_Y_OFFSET, MAX_Y_OFFSET));

                                mCover.setAlpha(alpha);
                                mPrevButton.setAlpha(alpha);
                                mNextButton.setAlpha(alpha);
                                mTitleText.setAlpha(alpha);
                                mArtistText.setAlpha(alpha);

                                // Past the threshold, the finish flag makes later moves and the
                                // release do nothing.
                                if (move > MAX_Y_OFFSET) {
                                    finish = true;
                                    finishNow();
                                }

                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // A touch anywhere on the container replays the cover's drop-in. Returning false lets the
        // view handle the touch as usual.
        mContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    animateCoverIn();
                return false;
            }
        });

        mPrevButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        final ThemeColors theme = App.instance().getAppState().getThemeColors();

        // The button icons are tinted white and given white ripples.
        ThemeTints.tintDrawables(0xffffffff, false, mPrevButton, mPlayButton, mNextButton);
        ThemeTints.applyRippleViews(theme, 0xffffffff, mPrevButton, mPlayButton, mNextButton);

        new VolumeControl(mPlayButton, mHintText, volumePanel);

    }

    /**
     * When the screen is hidden, only the flag is set, and onResume finishes the screen later.
     */
    public void requestFinish() {
        mFinishRequested = true;
        if (sVisible)
            finishNow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP &&
                event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN &&
                event.getKeyCode() != KeyEvent.KEYCODE_POWER &&
                event.getKeyCode() == KeyEvent.KEYCODE_HOME;
    }

    @Override
    public void onBackPressed() {
        // Block back button.
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        String action = null;

        // Each button maps to one service command, and any other view sends nothing.
        if (id == ViewIds.playButton) {
            action = ServiceMusic.ACTION_PLAY_PAUSE;
        } else if (id == ViewIds.prevButton) {
            action = ServiceMusic.ACTION_PREV;
        } else if (id == ViewIds.nextButton) {
            action = ServiceMusic.ACTION_NEXT;
        }

        if (action != null)
            ServiceMusic.sendCommandForeground(action);
    }

    /** The screen in the language that the settings choose (LocaleHelper). */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();

        // Shows over the keyguard, asks to dismiss a non-secure keyguard and keeps the wallpaper
        // visible behind the transparent system bars.
        window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        window.setStatusBarColor(0x00000000);
        window.setNavigationBarColor(0x00000000);
        window.getDecorView().setSystemUiVisibility(mUiFlags);

        // Turns off the window's enter and exit animations.
        window.setWindowAnimations(0);

        super.onCreate(savedInstanceState);

        setContentView(LAYOUT);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        initViews();

        registerReceiver();

        if (getIntent() != null && getIntent().hasExtra("kill")) {
            getIntent().getExtras().getInt("kill");
        }

        // Starting from the service's current song means refreshSong sees a matching rowId and
        // only updates the play button until the song actually changes.
        mSong = ServiceMusic.getCurrentState();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared first, so song changes that arrive during the pause are deferred rather than
        // drawn.
        sVisible = false;

        App.adjustActivityCount(false, false);

        super.onPause();

        // Stops the clock while the screen is not shown; onResume restarts it.
        mHandler.removeCallbacks(mClockTick);

        // Hides the root view at once when the activity is closing.
        if (isFinishing())
            mRoot.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // Set before refreshing, so updates arriving from here on are drawn at once.
        sVisible = true;

        App.adjustActivityCount(true, false);

        // The clock and song info refresh only when no finish is pending and the device is
        // interactive; otherwise mNeedsRefresh stays as it was for a later resume.
        if (!mFinishRequested && mPowerManager.isInteractive()) {
            updateClock();

            if (mNeedsRefresh) {
                mNeedsRefresh = false;
                updateSongInfo();
            }
        }

        super.onResume();

        // A pending finish runs only after super.onResume.
        if (mFinishRequested)
            finishNow();
    }
}
