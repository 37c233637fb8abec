/*
 * Runs music playback as an Android service that owns one PlayerBase, a MediaSessionCompat, the
 * foreground notification 721, audio focus and either a built-in EqualizerManager or an external
 * effect session. Most commands from intents, session callbacks and binder clients go through the
 * request* methods, which post codes to the hthm thread where ServiceHandler runs them one at a
 * time. Notification, session and play-count work runs as messages on serviceHandler. Loading is
 * lazy: the first command reaches resumeWithMode, which picks the queue's track and sets
 * nextAction, and onPrepared then marks the service ready and applies that mode in
 * handleStartedState. Listening time is tracked from onTrackChanged to onTrackEnded to count
 * plays, and progress and position are persisted through AppPrefs.
 */
package mr.dzianis.music_player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.lifecycle.Observer;

import app.model.Summary;
import app.model.Trip;
import ui.AudioFocusFactory;
import app.music.ui.EqualizerManager;
import app.music.ui.ResourceIds;
import ui.ServiceCheck;

import app.util.AppLogger;
import app.util.AppPackageNames;
import app.util.AppPrefs;
import app.util.UiUtils;
import app.util.ArtworkCache;
import app.util.AudioRoutes;
import app.util.LocaleHelper;
import app.util.PhoneStateMonitor;
import app.util.PlayerNotification;
import app.util.ScrobbleBroadcaster;

import player.MediaPlayerImpl;
import player.PlayerBase;

import java.lang.ref.WeakReference;

import queue.PlayQueue;

public class ServiceMusic extends Service implements
        PlayerBase.CompletionListener, PlayerBase.ErrorListener, PlayerBase.PreparedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * QUIT, PLAY_PAUSE, PLAY, PAUSE, NEXT and PREV arrive through onStartCommand, while READY,
     * CHANGED, STATE_CHANGED, EQ, EQ_DATA and NOP go out as local broadcasts.
     */
    public static final String ACTION_QUIT = AppPackageNames.withAppPackage("a.s.quit");
    public static final String ACTION_NOP = AppPackageNames.withAppPackage("a.s.nop");
    public static final String ACTION_READY = AppPackageNames.withAppPackage("a.s.ready");
    public static final String ACTION_CHANGED = AppPackageNames.withAppPackage("a.s.changed");
    public static final String ACTION_STATE_CHANGED = AppPackageNames.withAppPackage("a.s.chst");
    public static final String ACTION_PLAY_PAUSE = AppPackageNames.withAppPackage("a.s.play_pause");
    public static final String ACTION_PLAY = AppPackageNames.withAppPackage("a.s.play");
    public static final String ACTION_PAUSE = AppPackageNames.withAppPackage("a.s.pause");
    public static final String ACTION_PREV = AppPackageNames.withAppPackage("a.s.prev");
    public static final String ACTION_NEXT = AppPackageNames.withAppPackage("a.s.next");
    /**
     * Prebuilt broadcast intents that carry only an action and are reused for every send.
     */
    private static final Intent readyIntent = new Intent(ACTION_READY);
    private static final Intent changedIntent = new Intent(ACTION_CHANGED);
    private static final Intent stateIntent = new Intent(ACTION_STATE_CHANGED);
    public static final String ACTION_EQ = AppPackageNames.withAppPackage("a.s.eq");
    private static final Intent eqIntent = new Intent(ACTION_EQ);
    /**
     * True when effects go to an external effect-control session instead of the built-in
     * EqualizerManager; onCreate loads it as the inverse of AppPrefs.isEqEnabled().
     */
    public static boolean eqEnabled;
    public static final String ACTION_EQ_DATA = AppPackageNames.withAppPackage("a.s.ochd");
    /**
     * Set at the end of onCreate and cleared first in onDestroy; volatile so that readers on other
     * threads see the write.
     */
    private static volatile ServiceMusic instance;
    /**
     * Static, so other components can read the loaded track, the playing flag and the summary
     * through static getters without binding.
     */
    private static Trip currentTrip = Trip.empty();
    /**
     * Number of tracks prepared so far
     */
    private static long preparedCount;
    private static boolean playingFlag;
    /**
     * Cached summary of the current track; getCurrentTrack rebuilds it from storage whenever it is
     * not valid.
     */
    private static Summary summary = new Summary(false);
    private PlayerBase mediaPlayer;
    private EqualizerManager streamPlayer;
    /**
     * True while no client is bound; passed to AppPrefs.saveSourcePosition with every saved
     * position.
     */
    private boolean unbound = true;
    private PowerManager.WakeLock wakeLock;
    private ArtworkCache bitmapCache;
    private PlayQueue playlist;
    private Handler serviceHandler;
    /**
     * Start offset in ms used by restoreSavedPosition; loaded from AppPrefs only when the queue
     * has a current index.
     */
    private int savedPosition;
    private long playbackActions;
    private AudioManager audioManager;
    /**
     * Lets scheduleStop mark the service ready and broadcast ACTION_READY only on the first
     * prepare.
     */
    private boolean firstStart = true;
    private PlayerNotification notifier;
    /**
     * -7 means no start mode is waiting; any other value is the mode a deferred resumeWithMode
     * must use when it runs again.
     */
    private int pendingStart = -7;
    /**
     * Set when resumeWithMode was deferred because there was no play mode yet; onCallState(1)
     * consumes it.
     */
    private boolean resumePending;
    /**
     * Receives play mode values from the queue's LiveData; registered with observeForever in
     * onCreate and removed in onDestroy.
     */
    private final Observer<Integer> stateObserver
            = value -> onCallState(value);
    private BroadcastReceiver controlReceiver;
    private BroadcastReceiver noisyReceiver;
    private Handler toggleHandler;
    private Runnable toggleRunnable;
    private ServiceHandler workerHandler;
    private LocalBinder binder;
    private NotificationManager notificationManager;
    private MediaSessionCompat mediaSession;
    private ScrobbleBroadcaster playStats;
    /**
     * Time of the last becoming-noisy pause; requestToggle drops toggles that arrive within 555 ms
     * of it.
     */
    private long lastButtonTime = 0L;
    /**
     * Time of the last plug or Bluetooth change; positionTicker stops polling 3333 ms after it.
     */
    private long lastTickTime = 0L;
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The poll window is over, e.g. a broadcast at t=0 gives polls at about 99, 198 ms and
            // so on until 3333 ms have passed.
            if (System.currentTimeMillis() - lastTickTime > 3333L) {
                return;
            }
            // Removing first keeps at most one pending copy of this poll.
            serviceHandler.removeCallbacks(this);
            // Keep polling until the new audio route is picked up
            if (!refreshAudioMode()) {
                serviceHandler.postDelayed(this, 99L);
            }
        }
    };
    private final Object lock = new Object();
    /**
     * 0 before loading, 1 once resumeWithMode has started loading, 2 after the first onPrepared;
     * only 2 lets ensureReady pass.
     */
    private short initState = 0;
    /**
     * Start mode that handleStartedState applies on the next prepare; the codes are listed above
     * that method.
     */
    private int nextAction = 0;
    private boolean destroyed = false;
    /**
     * -1 until the first player exists; later players are put on this id so that attached effects
     * stay on the same session.
     */
    private int audioSessionId = -1;
    private boolean firstNotify = true;
    /**
     * Row id whose art was last given to the session; updateMediaSession leaves it unchanged until
     * art is found, so each update tries again.
     */
    private long lastArtId = -17L;
    /**
     * The cache bitmap last seen and the mutable copy handed to the session; when the cache
     * returns the same bitmap, the copy is reused.
     */
    private Bitmap artBitmap = null;
    private Bitmap artBitmapCopy = null;
    /**
     * Maps phone state changes to focus changes through onFocusState.
     */
    private final PhoneStateMonitor.CallStateObserver callStateListener = new PhoneStateMonitor.CallStateObserver() {
        @Override
        public void onCallStateChanged(int state) {
            onFocusState(state);
        }
    };
    private boolean hadFocus = false;
    private boolean focusPending = false;
    private AudioFocusRequest focusRequest = null;
    /**
     * Main-thread handler, used for the delayed focus retry of startPlayback.
     */
    private final Handler uiHandler = new Handler();
    private final Runnable delayedPlayRunnable = new Runnable() {
        @Override
        public void run() {
            startPlayback();
        }
    };
    private boolean transientLoss = false;
    /**
     * True while focus is held or only ducked; onFocusState does nothing otherwise.
     */
    private boolean focusGranted = false;
    /**
     * Whether any output was connected when focus was lost; decides auto-resume when focus comes
     * back.
     */
    private boolean outputWasConnected = false;
    /**
     * Last focus change handled; the same change arriving again is ignored.
     */
    private int focusState = 1;
    /**
     * Set by a focus gain callback, so that a later refused request retries after 999 ms instead
     * of showing the failure toast.
     */
    private boolean pendingFocusRetry = false;
    /**
     * Playing state at the moment focus was lost or ducked; a regain resumes only if this is true.
     */
    private boolean resumeAfterFocus = false;
    private final Handler stopHandler = new Handler();
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            focusPending = false;
            resumeOrAdvance();
        }
    };
    private final Object syncLock = new Object();
    /**
     * Player that last reported an error and a count of errors that each came within 555 ms of the
     * previous one; read by shouldStopOnError.
     */
    private PlayerBase lastErrorPlayer = null;
    private int errorCount = 0;
    private long lastErrorTime = 0L;
    /**
     * True while a trip given to playTrack is loaded; saving positions, reporting play events and
     * counting plays are all skipped meanwhile.
     */
    private boolean suspended = false;
    /**
     * Start mode restored when the suspension ends: 3 if the queue was playing, 0 if not, and 2
     * after next or previous was requested meanwhile.
     */
    private int pendingSavedState = 0;
    /**
     * True after completion or reset; startPlayback then reports event 0 instead of 1.
     */
    private boolean playedToEnd = true;
    /**
     * Runs on serviceHandler's thread: 1 rebuilds the notification, 2 updates the media session,
     * and 3 counts a play and saves progress.
     */
    private final Handler.Callback serviceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (destroyed) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    updateNotification((Boolean) msg.obj);
                    return true;
                case 2:
                    updateMediaSession();
                    return true;
                case 3:
                    saveSeekPosition((Long) msg.obj);
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * Play tracking: trackDuration comes from trip.sequence, playThreshold is a third of it,
     * playedMillis sums listened ms before sessionStart, and positionSaved is true once the
     * current play has been counted.
     */
    private long currentTrackId = -1L;
    private String currentTrackKey = "";
    private long trackDuration = 0L;
    private long playedMillis = 0L;
    private long sessionStart = 0L;
    private boolean positionSaved = false;
    private long playThreshold = 0L;
    private final Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            serviceHandler.removeCallbacks(this);
            updatePositionNow(true, false);
        }
    };
    /**
     * Sleep timer as either a wall-clock deadline in ms or a number of tracks left to finish; -1
     * means off, and setSleepTimer sets at most one of them.
     */
    private long sleepDeadline = -1L;
    private int sleepCountdown = -1;
    private Handler sleepHandler = null;
    private Runnable sleepRunnable = null;
    /**
     * Records whether the external effect session is open, so the open and close broadcasts are
     * each sent once.
     */
    private boolean effectSessionOpen = false;
    /**
     * Headset route type from AudioRoutes; equalizer levels are stored per value.
     */
    private int audioMode = -1;

    /**
     * Returns true after stopping with a toast when the queue is missing or empty, so callers
     * return before they touch the queue.
     */
    private boolean tryPlayPending() {
        if (isQueueEmpty()) {
            stopWithMessage();
            return true;
        } else
            return false;
    }

    /**
     * Starts the service with the action, screen state -1 and no FLAG_ACTIVITY_NEW_TASK.
     */
    public static void sendCommandNoDelay(String command) {
        sendServiceCommand(command, -1, false);
    }

    public static void sendCommandForeground(String command) {
        sendServiceCommand(command, -1, true);
    }

    public static boolean isPlayingStatic() {
        return playingFlag;
    }

    /**
     * With the fade preference on, startPlayback fades in from 0f and a focus regain passes -1f;
     * with it off, the volume is set to full.
     */
    private void fadeVolume(boolean focusPending) {
        PlayerBase mMediaPlayer = this.mediaPlayer;
        if (mMediaPlayer != null) {
            if (AppPrefs.isVolumeFadeUp()) {
                mMediaPlayer.fadeTo(true, focusPending ? 0f : -1f);
            } else {
                mMediaPlayer.setVolume(1.0f);
            }
        }
    }

    /**
     * Adds the time since sessionStart to playedMillis and counts a play once that total passes a
     * third of the track, or a full track length after the first count. Example: a 300000 ms track
     * has a threshold of 99000, so 100000 ms of listening counts it, sets positionSaved and clears
     * playedMillis, and the next count then needs over 300000 ms.
     */
    private void updatePosition(boolean continuePlayback, long now, boolean immediate) {
        long delta = now - sessionStart;
        // Cleared so that onTrackEnded cannot add the same interval twice; it is set again below
        // only when playback continues.
        sessionStart = 0;
        long played = playedMillis += delta;
        long minimum = positionSaved ? trackDuration : playThreshold;
        // continuePlayback is true when pauseRunnable fires, which is timed to land just past the
        // limit, so it counts without comparing.
        if (continuePlayback || played > minimum) {
            positionSaved = true;
            // immediate comes from onDestroy, where serviceHandler is about to quit; otherwise
            // message 3 is posted and replaces any pending one.
            if (immediate) {
                saveSeekPosition(currentTrackId);
            } else {
                serviceHandler.removeMessages(3);
                serviceHandler.sendMessage(serviceHandler.obtainMessage(3, currentTrackId));
            }
            playedMillis = 0;
            if (continuePlayback) {
                sessionStart = now;
                // The next check comes after a full track length plus 555 ms, which matches the
                // limit now that positionSaved is true.
                serviceHandler.postDelayed(pauseRunnable, trackDuration + 555L);
            }
        }
    }

    private void updatePositionNow(boolean continuePlayback, boolean immediate) {
        updatePosition(continuePlayback, System.currentTimeMillis(), immediate);
    }

    private boolean isQueueEmpty() {
        PlayQueue playlist = this.playlist;
        return playlist == null || playlist.getChange().tracks.isEmpty();
    }

    /**
     * Restores what saveState wrote: the first character is the counted flag and the rest is
     * playedMillis, so "112345" means counted and 12345 ms; strings of one character or less are
     * ignored.
     */
    private void loadState() {
        currentTrackKey = AppPrefs.getSsPath();
        String str = AppPrefs.getSsPlaylistName();
        if (str.length() > 1) {
            positionSaved = str.charAt(0) != '0';
            playedMillis = Long.parseLong(str.substring(1));
        }
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Persists the current key and progress in the format that loadState parses.
     */
    private void saveState() {
        AppPrefs.setSsPaths(currentTrackKey, (positionSaved ? "1" : "0") + playedMillis);
    }

    /**
     * Returns true, with a toast, once five or more close errors came from this same player; an
     * error from another player resets the count, and lastErrorPlayer is cleared so that one burst
     * is judged once.
     */
    private boolean shouldStopOnError(PlayerBase mp) {
        if (mp != this.lastErrorPlayer) {
            this.errorCount = 0;
        }
        this.lastErrorPlayer = null;
        if (this.errorCount < 5) {
            return false;
        }
        UiUtils.showLongToast("Playback stopped.\nToo many read errors…");
        return true;
    }

    /**
     * Starts timing a listening session when playback starts and arms pauseRunnable for the moment
     * the play should be counted.
     */
    private void onTrackChanged(Trip trip) {
        if (suspended) {
            return;
        }

        long now = System.currentTimeMillis();
        serviceHandler.removeCallbacks(pauseRunnable);
        if (trip.rowId != currentTrackId) {
            String trackName = trip.getKey();
            boolean contains;
            // For the first track after startup, the progress loaded by loadState is kept only
            // when this track's key matches the saved one.
            if (currentTrackId < 0L)
                contains = trackName.equals(currentTrackKey);
            else {
                contains = false;
                // The previous track's open session gets one last chance to be counted before its
                // fields are replaced.
                if (!positionSaved && sessionStart > 0L) {
                    updatePosition(false, now, false);
                }
            }

            currentTrackId = trip.rowId;
            currentTrackKey = trackName;
            trackDuration = trip.sequence;
            // Example: a sequence of 240000 gives a threshold of 79200 ms.
            playThreshold = (long) (0.33f * trackDuration);

            if (!contains) {
                playedMillis = 0;
                positionSaved = false;
            }
        }

        sessionStart = now;

        // Delay is the time left to the limit plus 555 ms, e.g. a threshold of 79200 with 30000
        // already played gives 49755 ms.
        serviceHandler.postDelayed(pauseRunnable,
                (positionSaved ? trackDuration : playThreshold) + (555L - playedMillis));
    }

    /**
     * Handles play mode values from the queue's LiveData; values not listed below are ignored.
     */
    private void onCallState(int state) {
        switch (state) {
            case 1: {
                // 1 runs a start that resumeWithMode had deferred until a mode was available.
                if (resumePending) {
                    resumePending = false;
                    int action = pendingStart;
                    pendingStart = -7;
                    resumeWithMode(action);
                }
            }
            break;
            case 6: {
                // 6 adopts the queue's current trip when it has the same row id as the loaded one.
                Trip current = playlist.getCurrentTrip();
                if (current != null && current.rowId == currentTrip.rowId)
                    switchTrack(current);
            }
            break;
            // 5 reloads without playing (nextAction 0) when the queue reports event 7 or 2.
            case 5: {
                PlayQueue.QueueChange status = playlist.getChange();
                if (status.valid) {
                    switch (status.event) {
                        case 7:
                        case 2: {
                            nextAction = 0;
                            requestAutoAdvance();
                        }
                        break;
                    }
                }
            }
            break;
            case 2:
            case 3: {
                // 2 and 3 pause if playing and then reload; the reload plays unless a 3 arrived
                // while paused, which gives nextAction 0.
                boolean playing = isPlaying();
                if (playing) {
                    pausePlayback(true);
                }
                nextAction = !playing && state == 3 ? 0 : 2;
                requestAutoAdvance();
            }
            break;
        }
    }

    /**
     * Closes the open session of the given track, which may count it; unless suspended,
     * sessionStart ends at 0, so later calls add nothing.
     */
    private void onTrackEnded(Trip trip, boolean immediate) {
        if (suspended) {
            return;
        }
        serviceHandler.removeCallbacks(pauseRunnable);
        if (sessionStart > 0L && currentTrackId == trip.rowId) {
            updatePositionNow(false, immediate);
        }
        sessionStart = 0;
    }

    private void handleControlIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Rebuilds the notification with the foreground flag set.
        if (ArtworkCache.ACTION_NOTIFICATION.equals(action)) {
            postUpdate(true);
        } else if (ArtworkCache.ACTION_SHARED.equals(action)) {
            scheduleUpdate();
        } else {
            // The song or the play state changed, or the widgets' art is ready.
            ReceiverWidget4.updateAll(this);
        }
    }

    /**
     * With destroy set, the session is released; otherwise it is only deactivated. Focus is
     * abandoned either way.
     */
    private void releaseSession(boolean destroy) {
        if (destroy) {
            mediaSession.release();
        } else {
            mediaSession.setActive(false);
        }
        audioManager.abandonAudioFocus(this);
    }

    private void registerControlReceiver() {
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts still queued after destroy are dropped.
                if (destroyed) {
                    return;
                }
                ServiceMusic.this.handleControlIntent(context, intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ArtworkCache.ACTION_NOTIFICATION);
        filter.addAction(ArtworkCache.ACTION_SHARED);
        filter.addAction(ACTION_CHANGED);
        filter.addAction(ArtworkCache.ACTION_WIDGET_1);
        filter.addAction(ArtworkCache.ACTION_WIDGET_4);
        App.registerLocalReceiver(controlReceiver, filter);
    }

    /**
     * Handles ACTION_QUIT: marks the service destroyed so queued handler work and receivers stop,
     * drops pending commands, cancels notification 721, pauses and stops the service.
     */
    private void shutdownNow() {
        AppLogger.debug("SsS: nop");
        destroyed = true;
        workerHandler.removeCallbacksAndMessages(null);
        App.sendLocalBroadcast(new Intent(ACTION_NOP));
        notificationManager.cancel(721);
        if (isPlaying()) {
            pauseNow();
        }
        stopSelf();
    }

    private void unregisterControlReceiver() {
        if (controlReceiver != null) {
            App.unregisterLocalReceiver(controlReceiver);
            controlReceiver = null;
        }
    }

    private void setupSession() {
        initPlayer();
        attachPlayer();
    }

    public static ServiceMusic getInstance() {
        return instance;
    }

    /**
     * fully=false only resets the player so it can take a new source; fully=true also releases
     * effects and the player itself.
     */
    private void releasePlayer(boolean fully) {
        AppLogger.debug("SsS: r(): " + mediaPlayer);
        if (mediaPlayer == null) {
            return;
        }

        // Acquired with a 12345 ms timeout, so it ends by itself if no pause releases it.
        acquireWakeLock();
        // Closes play tracking before the player is reset.
        onTrackEnded(currentTrip, false);

        mediaPlayer.reset();
        maybeReleaseStream(fully);

        if (fully) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void scheduleUpdate() {
        // Remove the previous request
        serviceHandler.removeMessages(2);
        serviceHandler.sendEmptyMessage(2);
    }

    /**
     * Switches the equalizer to the store for the headset route, applies the preset saved for that
     * route and broadcasts the levels.
     */
    private void applyPlayerEffects(EqualizerManager player, int headsetMode) {
        player.selectStore(headsetMode);
        short[] bands = player.decodeLevels(AppPrefs.getEqPresetName(headsetMode));
        player.applyLevels(bands);
        broadcastEqualizerData(bands, headsetMode);
    }

    /**
     * Queues code 4, which advances to the next track. Returns false when throttled.
     */
    boolean requestNext() {
        if (UiUtils.isThrottledAndRecord()) {
            return false;
        }

        // Drops queued commands so that only the latest skip or toggle runs.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.sendEmptyMessage(4);
        return true;
    }

    /**
     * Replaces any pending notification rebuild with one that carries the new flag.
     */
    private void postUpdate(boolean updatePending) {
        serviceHandler.removeMessages(1);
        serviceHandler.sendMessage(serviceHandler.obtainMessage(1, updatePending));
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    /**
     * Code 3 pauses when playing; when the service is not loaded yet, it loads with mode 0 and
     * does not play.
     */
    void requestPause() {
        workerHandler.sendEmptyMessage(3);
    }

    /**
     * Tells listeners that the state changed and refreshes both the notification and the session.
     */
    private void notifyChanged(boolean updatePending) {
        App.sendLocalBroadcast(changedIntent);
        postUpdate(updatePending);
        scheduleUpdate();
    }

    /**
     * Code 2 plays only when paused, loading first with mode 3 when needed.
     */
    void requestPlay() {
        workerHandler.sendEmptyMessage(2);
    }

    /**
     * While suspended the queue is not moved: pendingSavedState 2 makes the queue's current track
     * load and play again.
     */
    private void playNext() {
        if (tryPlayPending()) {
            return;
        }
        // Pausing first saves the position and ends tracking for the outgoing track.
        pausePlayback(true);
        if (suspended)
            setResumeFlag();
        else
            playlist.next();
        syncCurrentTrack();
    }

    private void scheduleUpdateNow() {
        scheduleUpdate();
    }

    /**
     * Ignored for 555 ms after a becoming-noisy pause, so a toggle right after unplugging cannot
     * restart playback.
     */
    void requestToggle() {
        long now = System.currentTimeMillis();
        if (now - lastButtonTime < 555L) {
            return;
        }
        if (UiUtils.isThrottled()) {
            return;
        }

        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.sendEmptyMessage(1);
    }

    private void playPrevious() {
        if (tryPlayPending()) {
            return;
        }
        pausePlayback(true);
        PlayerBase mp = mediaPlayer;
        // Past the threshold "previous" restarts the current track
        if (mp != null && mp.isPlaying() && mp.getCurrentPosition() >= AppPrefs.getPrevPlaybackTime()) {
            restartTrack();
        } else {
            if (suspended) {
                setResumeFlag();
            } else
                playlist.previous();
            syncCurrentTrack();
        }
    }

    /**
     * Adopts a newer object for the same track, resets the art id so the art check in
     * updateMediaSession sees a change, and refreshes the summary and listeners.
     */
    private void switchTrack(Trip track) {
        currentTrip = track;
        lastArtId = -17L;
        updateCurrentTrackState(track);
        notifyChanged(true);
    }

    /**
     * Follows the same queue-clearing rule as requestNext, using code 5.
     */
    boolean requestPrevious() {
        if (UiUtils.isThrottledAndRecord()) {
            return false;
        }

        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.sendEmptyMessage(5);
        return true;
    }

    /**
     * When not ready, ensureReady(3) loads with restore-and-play and returns false, so the start
     * finishes in onPrepared instead of here.
     */
    private void playWhenReady() {
        if (ensureReady(3)) {
            if (tryPlayPending()) {
                return;
            }
            resumeOrAdvance();
        }
    }

    /**
     * Errors more than 555 ms apart restart the count at 1, and closer ones add to it, e.g. three
     * errors 200 ms apart give 3.
     */
    private void recordError(PlayerBase mp) {
        lastErrorPlayer = mp;
        long time = System.currentTimeMillis();
        if (time - lastErrorTime > 555L) {
            errorCount = 1;
        } else {
            errorCount++;
        }
        lastErrorTime = time;
    }

    private void pauseNow() {
        pausePlayback(false);
    }

    /**
     * When not ready, this loads with mode -1, which moves forward in the queue before loading.
     */
    private void playNextWhenReady() {
        if (ensureReady(-1)) {
            if (tryPlayPending()) {
                return;
            }
            playNext();
        }
    }

    /**
     * State 0 from PhoneStateMonitor acts as a focus gain and 1 as a transient loss; both are
     * ignored unless focus was held.
     */
    private void onFocusState(int state) {
        if (!focusGranted) {
            return;
        }
        switch (state) {
            case 0:
                focusPending = true;
                onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
                break;

            case 1: {
                onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            }
            break;
        }
    }

    /**
     * Stops the player and records where it stopped: ends tracking, releases the wake lock, saves
     * the position and reports event 2; immediate skips only the change broadcast at the end.
     */
    private void pausePlayback(boolean immediate) {
        PlayerBase mp = this.mediaPlayer;
        if (mp == null) {
            return;
        }
        setPlayingFlag(false);
        mp.pause();
        final int position = mp.getCurrentPosition();
        cancelStop();
        // Cancels a pending focus retry, so it cannot restart playback after this pause.
        uiHandler.removeCallbacks(delayedPlayRunnable);
        onTrackEnded(currentTrip, false);
        releaseWakeLock();
        saveWindowPosition(position);
        // Marks the next start as a resume for the play event reported there.
        playedToEnd = false;
        recordPlayEvent(2, position);

        if (immediate) {
            return;
        }

        notifyChanged(true);
    }

    /**
     * Pauses when playing; otherwise it only makes sure the service is loaded, with mode 0, and
     * does not start playback.
     */
    private void togglePlayPauseNow() {
        if (isPlaying()) {
            pauseNow();
        } else {
            ensureReady(0);
        }
    }

    /**
     * On API 26+ one AudioFocusRequest is built and reused; older releases use the stream-based
     * request.
     */
    private int requestAudioFocus() {
        int status;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
            if (focusRequest == null) {
                focusRequest = AudioFocusFactory.createBuilder(1)
                        .setAcceptsDelayedFocusGain(false)
                        .setAudioAttributes(MediaPlayerImpl.getAudioAttributes())
                        .setOnAudioFocusChangeListener(this)
                        .setWillPauseWhenDucked(false)
                        .build();
            }
            status = audioManager.requestAudioFocus(focusRequest);
        } else
            status = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return status;
    }

    /**
     * Starts only when focus is granted, and a refusal may schedule a retry. Then it re-arms
     * effects, fades in, starts tracking and reports event 1 for a resume or 0 otherwise.
     */
    private void startPlayback() {
        PlayerBase mp = this.mediaPlayer;
        if (mp == null) {
            return;
        }
        if (!requestAudioFocusOk()) {
            return;
        }
        resetEffects();
        final int position = mp.getCurrentPosition();
        fadeVolume(true);
        mp.start();
        setPlayingFlag(true);
        onTrackChanged(currentTrip);
        recordPlayEvent(!playedToEnd ? 1 : 0, position);
        notifyChanged(true);
    }

    private void playIfPaused() {
        if (!isPlaying()) {
            playWhenReady();
        }
    }

    /**
     * Used when there is nothing to play: shows a toast, clears the track and tells listeners.
     */
    private void stopWithMessage() {
        UiUtils.showShortToast(ResourceIds.nothingToPlay);
        resetPlayback();
        notifyChanged(true);
        releaseWakeLock();
    }

    /**
     * suspend=true, from playTrack, makes the new track play; ending a suspension restores the
     * mode kept in pendingSavedState. The player is created if needed and loads the trip's key,
     * and onPrepared continues from there.
     */
    private void startTrack(boolean suspend) {
        AppLogger.debug("SsS: ppa(): a: " + suspend);
        if (suspend) {
            nextAction = 2;
        } else if (suspended) {
            nextAction = pendingSavedState;
        }
        suspended = suspend;
        setupSession();
        AppLogger.debug("SsS: ppa(): " + mediaPlayer);
        mediaPlayer.setDataSource(currentTrip.getKey());
    }

    private void togglePlaySafe() {
        if (isPlaying()) {
            pauseNow();
        } else {
            playWhenReady();
        }
    }

    /**
     * Adds the extras that AudioEffect control sessions expect: music content type and this
     * package name.
     */
    private static Intent buildEffectIntent(Context context, String action) {
        return new Intent(action)
                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
    }

    /**
     * Code 6 reloads the queue's current track after dropping earlier queued commands.
     */
    private void requestAutoAdvance() {
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.sendEmptyMessage(6);
    }

    /**
     * When not ready, this loads with mode -2, which may step back in the queue before loading.
     */
    private void playPreviousWhenReady() {
        if (ensureReady(-2)) {
            if (tryPlayPending()) {
                return;
            }
            playPrevious();
        }
    }

    /**
     * Null commands are ignored; screenState goes out as _extra_sc, which onStartCommand hands to
     * the artwork cache.
     */
    private static void sendServiceCommand(String command, int screenState, boolean bringToFront) {
        if (command == null) {
            return;
        }
        App context = App.instance();
        Intent intent = new Intent(context, ServiceMusic.class)
                .setAction(command)
                .putExtra("_extra_sc", screenState);
        if (bringToFront) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        UiUtils.startServiceSafely(context, intent);
    }

    /**
     * The same track, as the same object or with the same key, is restarted in place instead of
     * reloaded; otherwise the player is reset and the new track loads, and a null current track
     * stops with a toast.
     */
    private void syncCurrentTrack() {
        Trip current = playlist.getCurrentTrip();
        if (current != null && (current == currentTrip || current.hasSameKey(currentTrip))) {
            restartTrack();
            return;
        }
        releasePlayer(false);
        if (current != null) {
            currentTrip = current;
            startTrack(false);
        } else {
            stopWithMessage();
        }
    }

    /**
     * Rewinds to 0 and saves 0; a stopped track then starts, and a playing one reports event 0 and
     * broadcasts the change.
     */
    private void restartTrack() {
        boolean playing = isPlaying();

        seekTo(0);
        saveWindowPosition(0);
        if (!playing) {
            startPlayback();
        } else {
            recordPlayEvent(0, 0);
            notifyChanged(true);
        }
    }

    /**
     * Registered with high priority for becoming-noisy, wired headset and A2DP connection
     * broadcasts, all handled by NoisyReceiver.
     */
    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        UiUtils.registerReceiverCompat(this, noisyReceiver = new NoisyReceiver(), filter, true);
    }

    /**
     * Starts the service's first load with a start mode: 0 restores, 3 restores and plays, -1 goes
     * next and plays, -2 may go previous and plays. With no play mode yet, or when ServiceCheck
     * fails, the mode is kept in pendingStart; once initState is nonzero the call does nothing.
     */
    private void resumeWithMode(int mode) {
        PlayQueue repository = this.playlist;
        Integer state = repository != null ? (Integer) repository.getPlayModeLiveData().getValue() : null;
        if (state == null || state < 1) {
            pendingStart = mode;
            resumePending = true;
            return;
        }
        if (initState != 0) {
            return;
        }

        if (!ServiceCheck.verify(this)) {
            pendingStart = mode;
            UiUtils.launchMainActivity(this);
            return;
        }

        initState = 1;
        // A mode kept by an earlier deferred call wins over the one passed now.
        if (pendingStart != -7) {
            mode = pendingStart;
            pendingStart = -7;
        }
        currentTrip = Trip.empty();
        AppLogger.debug("SsS: it()");
        PlayQueue.QueueChange status = repository.getChange();
        // The saved offset applies only when the queue has a current index.
        if (status.index > -1) {
            savedPosition = AppPrefs.loadSourcePosition();
        } else {
            savedPosition = 0;
        }
        // Skips move the queue and then play from 0. Example with a 3000 ms previous threshold: a
        // saved 2000 ms steps back, while a saved 8000 ms stays and replays the current track from
        // 0.
        if (mode == -2 || mode == -1) {
            if (!status.tracks.isEmpty()) {
                if (mode == -1) {
                    repository.next();
                } else if (savedPosition < AppPrefs.getPrevPlaybackTime()) {
                    repository.previous();
                }
            }
            savedPosition = 0;
            mode = 3;
        }

        nextAction = mode;
        syncCurrentTrack();
    }

    /**
     * With eqEnabled, effects are handed to an external panel session; otherwise a built-in
     * EqualizerManager is created on the current audio session.
     */
    private void attachPlayer() {
        if (eqEnabled) {
            openEffectSession();
        } else if (streamPlayer == null) {
            streamPlayer = new EqualizerManager(this, this.audioSessionId);
            applyPlayerEffects(streamPlayer, audioMode);
        }

        App.sendLocalBroadcast(eqIntent);
    }

    /**
     * The value goes to PlayerBase.setSpeed2, then a running player re-reads it and the session is
     * refreshed; below API 23 nothing changes, and a null instance sets only the static value.
     */
    public static void setVolumeFactor(float volume, ServiceMusic instance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // < API 23
            return;
        }
        PlayerBase.setSpeed2(volume);

        if (instance != null) {
            PlayerBase mp = instance.mediaPlayer;
            if (mp != null) {
                mp.refreshSpeed();
            }
            instance.scheduleUpdate();
        }
    }

    /**
     * Handles code 6: reloads the queue's current track, or stops when the queue is empty.
     */
    private void autoAdvance() {
        if (tryPlayPending()) {
            return;
        }
        syncCurrentTrack();
    }

    private void maybeReleaseStream(boolean enabled) {
        if (enabled) {
            releaseStream(enabled);
        }
    }

    private boolean requestAudioFocusOk() {
        boolean granted = requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (granted) {
            pendingFocusRetry = false;
            focusGranted = true;
            focusState = AudioManager.AUDIOFOCUS_GAIN;
            // Focus granted, so the media session is marked active.
            mediaSession.setActive(true);
        } else if (pendingFocusRetry) {
            // Retries startPlayback after 999 ms; pausePlayback cancels this retry.
            uiHandler.postDelayed(delayedPlayRunnable, 999L);
        } else {
            UiUtils.showShortToast(ResourceIds.audioFocusFailed);
        }
        return granted;
    }

    private void acquireWakeLock() {
        if (wakeLock != null) {
            // Times out after 12345 ms.
            wakeLock.acquire(12345);
        }
    }

    /**
     * With the external panel, only a full release closes its session. Otherwise the built-in
     * equalizer saves its levels for the current route and is detached, and unref also releases
     * it.
     */
    private void releaseStream(boolean unref) {
        if (eqEnabled) {
            if (unref) {
                closeEffectSession();
            }
        } else {
            EqualizerManager streamPlayer = this.streamPlayer;
            this.streamPlayer = null;
            if (streamPlayer != null) {
                streamPlayer.saveState(audioMode);
                if (unref) {
                    streamPlayer.release();
                }
            }
        }
    }

    private void createWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LocaleHelper.appTitle);
        // Not reference counted, so one release ends the lock however many acquires came before.
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Turns off both sleep modes and removes a pending deadline check.
     */
    private void cancelSleep() {
        sleepDeadline = -1L;
        sleepCountdown = -1;
        if (sleepHandler != null) {
            sleepHandler.removeCallbacks(sleepRunnable);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Returns false while the headset route is unchanged, which keeps positionTicker polling. On a
     * change, the old route's levels are saved under the old mode and the new route's preset is
     * applied.
     */
    private boolean refreshAudioMode() {
        int state = AudioRoutes.getHeadsetType(audioManager);
        int is = this.audioMode;
        if (state == is) {
            return false;
        }
        this.audioMode = state;
        EqualizerManager player = streamPlayer;
        if (player != null) {
            AppPrefs.setEqPresetName(is, player.encodeLevels());
            applyPlayerEffects(player, state);
        }
        return true;
    }

    private void setResumeFlag() {
        pendingSavedState = 2;
    }

    private void saveSeekPosition(long trackId) {
        // Counts the play (the played lists) and broadcasts only for a track still in storage, but saves state in every case.
        if (App.instance().getStorage().incrementPlayCount(trackId) && !destroyed) {
            App.sendLocalBroadcast(stateIntent);
        }
        saveState();
    }

    /**
     * Creates the sleep runnable once, on serviceHandler; later calls only cancel its pending run.
     */
    private void prepareSleepHandler() {
        if (sleepHandler != null) {
            sleepHandler.removeCallbacks(sleepRunnable);
        } else {
            sleepHandler = serviceHandler;
            sleepRunnable = new Runnable() {
                @Override
                public void run() {
                    // Let a track that is about to end play out
                    if (playingFlag) {
                        int position = getPosition();
                        int duration = getDuration();
                        // Returning here leaves sleepDeadline set, so checkSleep in onCompletion
                        // finds it passed and stops instead of advancing; e.g. 15000 ms left,
                        // under 21000, lets the track finish.
                        if (position > -1 && duration > -1 && duration - position < 21000) {
                            return;
                        }
                    }
                    // Drops queued commands before pausing, so a queued skip cannot restart
                    // playback.
                    workerHandler.removeCallbacksAndMessages(null);
                    if (isPlaying()) {
                        requestPause();
                    }
                }
            };
        }
    }

    /**
     * Seeks only to a positive offset inside the track; seeking clears playedToEnd, so the start
     * is reported as a resume.
     */
    private void restoreSavedPosition() {
        final int savedPosition = this.savedPosition;
        if (savedPosition > 0) {
            final PlayerBase mp = this.mediaPlayer;
            if (mp != null && savedPosition < mp.getDuration()) {
                clearEndFlag();
                mp.seekTo(savedPosition);
            }
        }
    }

    /**
     * Reached mostly through message 2. Metadata and art are rebuilt only when the track id
     * differs from lastArtId; playback state, position and speed are set every time.
     */
    private void updateMediaSession() {
        if (destroyed) {
            return;
        }
        final Trip trip = currentTrip;
        boolean updateArt = false;
        Bitmap art = null;
        if (trip.rowId != lastArtId) {
            updateArt = true;

            art = bitmapCache.getItemBitmap(128, trip);
            if (art == null) {
                // Art is not cached yet, so it is requested; lastArtId keeps its old value so the
                // next update tries again.
                bitmapCache.requestItem(128, trip);
            } else {
                lastArtId = trip.rowId;
            }
        }

        int position = getPosition();

        if (updateArt) {
            if (art != null) {
                if (!art.isRecycled()) {
                    // The cache returned the same bitmap as before, so the earlier copy is reused
                    // instead of copying again.
                    if (art == artBitmap) {
                        art = artBitmapCopy;
                    } else {
                        artBitmap = art;
                        // Hand the session its own copy of the artwork
                        Bitmap.Config artConfig = art.getConfig();
                        // getConfig can return null, in which case the copy uses ARGB_8888 for
                        // bitmaps with alpha and RGB_565 otherwise.
                        if (artConfig == null) {
                            artConfig = art.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                        }
                        art = art.copy(artConfig, true);
                        artBitmapCopy = art;
                    }
                } else {
                    // A recycled bitmap cannot be used, so the metadata goes out without art.
                    art = null;
                }
            }

            if (art == null) {
                artBitmap = null;
                artBitmapCopy = null;
            }
        }

        int state = playingFlag ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        float speed = PlayerBase.getSpeed();
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(playbackActions)
                .setState(state, position, speed)
                .build());

        if (updateArt) {
            // Title, artist and album come from serviceId, headsign and shortName, and the
            // duration comes from sequence.
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trip.serviceId)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trip.headsign)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trip.shortName)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trip.sequence)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
                    .build()
            );
        }
    }

    /**
     * On the first prepare, marks the service ready (initState 2) and broadcasts ACTION_READY;
     * later prepares change nothing.
     */
    private void scheduleStop() {
        if (firstStart) {
            firstStart = false;
            initState = 2;
            App.sendLocalBroadcast(readyIntent);
        }
    }

    private void setPlayingFlag(boolean flag) {
        playingFlag = flag;
    }

    /**
     * Reached mostly through message 1. When the notification art is not cached it is requested;
     * the first call posts anyway, but later calls for a real track return until the art is in the
     * cache.
     */
    private void updateNotification(boolean showAlways) {
        final Trip trip = currentTrip;
        boolean synced = bitmapCache.getItemBitmap(4, trip) != null;
        if (!synced) {
            bitmapCache.requestItem(2, trip);
            if (firstNotify) {
                firstNotify = false;
            } else if (trip != null && trip.rowId > -1L) {
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the notification always goes through startForeground.
            showAlways = true;
        }

        try {
            Notification notification = notifier.createNotification(showAlways, trip, playingFlag, isQueueEmpty());
            // destroyed is checked after building, so nothing is posted once onDestroy has
            // started.
            if (destroyed) {
                return;
            }
            if (showAlways) {
                startForeground(721, notification);
            } else {
                notificationManager.notify(721, notification);
            }
        } catch (Throwable e) {
            AppLogger.log(6, "Notification", "notify failed: // fg: " + showAlways);
            AppLogger.logError(e);
        }
    }

    // 0: restore the saved position, 1: start from the beginning,
    // 2: start playing, 3: restore the saved position and play
    private void handleStartedState() {
        // The mode is used once; later prepares fall back to 2 unless a caller sets it again.
        int startAction = nextAction;
        nextAction = 2;

        switch (startAction) {
            case 1: {
                // Case 1 falls through into 0: the offset is zeroed first, so nothing is restored
                // and playback stays stopped.
                saveWindowPosition(0);
            }
            case 0: {
                restoreSavedPosition();
                notifyChanged(true);
            }
            break;
            case 2: {
                // Plays from the start and stores 0.
                startPlayback();
                saveWindowPosition(0);
            }
            break;
            case 3: {
                restoreSavedPosition();
                startPlayback();
                // A zero offset is stored explicitly; a restored offset is left as saved.
                if (savedPosition == 0) {
                    saveWindowPosition(savedPosition);
                }
            }
            break;
        }
    }

    private static void updateCurrentTrackState(Trip trip) {
        Summary state = Summary.fromTrip(trip);
        summary = state;
    }

    private void cancelStop() {
        stopHandler.removeCallbacks(stopRunnable);
    }

    private void scheduleSleep(long offsetMs) {
        prepareSleepHandler();
        sleepHandler.postDelayed(sleepRunnable, offsetMs);
    }

    /**
     * Restarts the route-poll window and schedules the first poll 99 ms out; repeated broadcasts
     * push it back.
     */
    private void scheduleNoisyCheck() {
        lastTickTime = System.currentTimeMillis();
        serviceHandler.removeCallbacks(positionTicker);
        serviceHandler.postDelayed(positionTicker, 99L);
    }

    /**
     * Skipped while suspended, so the queue's saved offset survives playTrack.
     */
    private void saveWindowPosition(int position) {
        if (suspended) {
            return;
        }
        savedPosition = position;
        AppPrefs.saveSourcePosition(currentTrip.rowId, position, unbound);
    }

    /**
     * Does nothing when no track is loaded (negative row id); a track that was playing reports
     * event 3 at its full duration.
     */
    private void resetPlayback() {
        if (currentTrip.rowId < 0L) {
            return;
        }
        boolean wasPlaying = playingFlag;
        setPlayingFlag(false);
        playedToEnd = true;
        acquireWakeLock();
        if (wasPlaying) {
            recordPlayEvent(3, mediaPlayer.getDuration());
        }
        releasePlayer(false);
        updateCurrentTrackState(currentTrip = Trip.empty());
        saveWindowPosition(0);
        notifyChanged(false);
    }

    /**
     * Event types used here: 0 started from the beginning, 1 resumed, 2 paused, 3 completed;
     * nothing is reported while suspended.
     */
    private void recordPlayEvent(int eventType, int position) {
        if (suspended) {
            return;
        }
        playStats.notifyPlayback(currentTrip, eventType, position);
    }

    private void clearEndFlag() {
        playedToEnd = false;
    }

    /**
     * The mode goes in e.s.ot and the short[] band levels in e.s.ep.
     */
    private void broadcastEqualizerData(short[] bands, int mode) {
        App.sendLocalBroadcast(
                new Intent(ACTION_EQ_DATA)
                        .putExtra("e.s.ot", mode)
                        .putExtra("e.s.ep", bands)
        );
    }

    private void resetEffects() {
        EqualizerManager player = streamPlayer;
        if (player != null) player.scheduleRetry();
    }

    public static Trip getCurrentState() {
        return currentTrip;
    }

    public static void stopFromIntent() {
        ServiceMusic.sendCommandNoDelay(ServiceMusic.ACTION_QUIT);
    }

    public static long getPlayCount() {
        return preparedCount;
    }

    /**
     * Returns the cached summary when it is valid; otherwise builds and caches one from the track
     * id saved in AppPrefs, falling back to currentTrip when no id is saved or storage no longer
     * has it.
     */
    public static Summary getCurrentTrack() {
        Summary summary = ServiceMusic.summary;
        if (summary.isValid()) {
            return summary;
        }
        Trip source = currentTrip;
        final long sourceId = AppPrefs.loadSourceId();
        if (sourceId > -1L) {
            Trip loaded = App.instance().getStorage().getSongById(sourceId);
            if (loaded != null) {
                source = loaded;
            }
        }

        summary = Summary.fromTrip(source);
        ServiceMusic.summary = summary;
        return summary;
    }

    /**
     * Starts the loaded track when the queue has an index and the player reports playing;
     * otherwise moves on through playNext, and an empty queue stops instead.
     */
    private void resumeOrAdvance() {
        cancelStop();
        if (tryPlayPending()) {
            return;
        }
        PlayerBase mp = mediaPlayer;
        boolean needsReinit = mp == null || !mp.isPlaying();
        PlayQueue.QueueChange status = playlist.getChange();
        if (status.index == -1 || needsReinit) {
            playNext();
        } else {
            startPlayback();
        }
    }

    /**
     * Creates the player once, and later calls keep it. A new player is put on the previous audio
     * session id when there is one; if it ends up on another id, effects bound to the old id are
     * released, and attachPlayer then creates new ones.
     */
    private void initPlayer() {
        AppLogger.debug("SsS: i(): " + mediaPlayer);
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayerImpl(this);
        mediaPlayer.bind(this);

        int sessionId = audioSessionId;
        if (sessionId > -1) {
            mediaPlayer.setAudioSessionId(sessionId);
        }
        int newSessionId = mediaPlayer.getAudioSessionId();
        if (sessionId > -1 && sessionId != newSessionId) {
            releaseStream(true);
        }
        audioSessionId = newSessionId;
    }

    private void sendEffectSessionBroadcast(String action) {
        sendBroadcast(buildEffectIntent(this, action)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, this.audioSessionId));
    }

    private boolean isDestroyedFlag() {
        return destroyed;
    }

    /**
     * serviceHandler runs serviceCallback for notification, session and play-count messages.
     */
    private void createWorkerThread() {
        serviceHandler = UiUtils.createHandlerThread("HandlerThreadSv", 0, serviceCallback);
    }

    private void closeEffectSession() {
        if (!effectSessionOpen) {
            return;
        }
        sendEffectSessionBroadcast("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        effectSessionOpen = false;
    }

    /**
     * Command thread on which ServiceHandler runs every request* code in order.
     */
    private void createWorkerHandler() {
        HandlerThread thread = new HandlerThread("hthm");
        thread.start();
        workerHandler = new ServiceHandler(this, thread.getLooper());
    }

    private void openEffectSession() {
        if (effectSessionOpen) {
            return;
        }
        sendEffectSessionBroadcast("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        effectSessionOpen = true;
    }

    /**
     * True when AudioRoutes reports any output connected; used by focus handling.
     */
    private boolean hasEqualizer() {
        return AudioRoutes.isAnyOutputConnected(audioManager);
    }

    public static Intent createEffectPanelIntent(Context context) {
        return buildEffectIntent(context, "android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
    }

    public boolean isReady() {
        return this.initState == 2;
    }

    public boolean isPlaying() {
        return playingFlag;
    }

    /**
     * True when nothing is playing or the position is before the previous threshold, which is
     * where playPrevious switches tracks instead of restarting.
     */
    public boolean isAtStart() {
        PlayerBase mp = this.mediaPlayer;
        return mp == null || !mp.isPlaying()
                || mp.getCurrentPosition() < AppPrefs.getPrevPlaybackTime();
    }

    /**
     * Releases the current effects, flips the mode and stores it. After 99 ms on serviceHandler,
     * the new effects are attached unless a built-in equalizer already exists, and they get a
     * retry while playing.
     */
    public void toggleEqualizer() {
        releaseStream(true);
        boolean wasEnabled = eqEnabled;
        eqEnabled = !wasEnabled;
        // The preference holds the inverted flag, see onCreate()
        AppPrefs.setEq(wasEnabled);

        if (toggleHandler == null) {
            toggleHandler = serviceHandler;
            toggleRunnable = new Runnable() {
                @Override
                public void run() {
                    if (streamPlayer == null) {
                        attachPlayer();
                    } else {
                        return;
                    }
                    if (playingFlag) {
                        resetEffects();
                    }
                }
            };
        }

        toggleHandler.postDelayed(toggleRunnable, 99L);
    }

    /**
     * Returns the state the toggle is expected to reach; the toggle itself runs later on the
     * command thread and may be dropped by the 555 ms or throttle checks.
     */
    public boolean togglePlayback() {
        boolean statusOk = !isPlaying();
        requestToggle();
        return statusOk;
    }

    /**
     * True only when a built-in equalizer exists and ends up in the requested state.
     */
    public boolean setEqualizerEnabled(boolean enabled) {
        EqualizerManager player = streamPlayer;
        return player != null && player.setEnabled(enabled) == enabled;
    }

    public void resumeNow() {
        notifyChanged(true);
    }

    /**
     * Loads the given trip in suspended mode. Only the first call of a suspension records whether
     * the queue was playing, so calls that follow keep that state.
     */
    public void playTrack(Trip trip) {
        boolean playing = isPlaying();
        if (!suspended)
            pendingSavedState = playing ? 3 : 0;
        if (playing) {
            pauseNow();
        }
        releasePlayer(false);
        currentTrip = trip;
        startTrack(true);
    }

    /**
     * True once loading is done. Otherwise it starts loading with the given mode, whose action
     * then happens in handleStartedState after onPrepared, and returns false; after destroy it
     * returns false without loading.
     */
    public boolean ensureReady(int action) {
        if (destroyed) {
            return false;
        }

        if (initState == 2) {
            return true;
        }

        resumeWithMode(action);
        return false;
    }

    /**
     * Marks the end, reports event 3 if the track was playing and closes tracking. It then resets
     * for too many errors or an empty queue, rewinds and stays for a reached sleep timer or the
     * end of the queue, and otherwise advances.
     */
    @Override
    public void onCompletion(PlayerBase mp) {
        boolean wasPlaying = playingFlag;
        setPlayingFlag(false);
        playedToEnd = true;
        acquireWakeLock();
        updateMediaSession();

        if (wasPlaying) {
            recordPlayEvent(3, mp.getDuration());
        }

        bitmapCache.setScreenState(-1);
        onTrackEnded(currentTrip, false);

        AppLogger.debug("SsS: onCompletion()");

        if (!shouldStopOnError(mp) && !isQueueEmpty()) {
            // Sleep example: a count of 1 reaches 0 here and stops, while a count of 3 lets two
            // more tracks start and stops after the third.
            if (checkSleep() || !suspended && !playlist.hasMore()) {
                seekTo(0);
                saveWindowPosition(0);
                notifyChanged(false);
            } else {
                requestAutoAdvance();
            }
            return;
        }
        resetPlayback();
    }

    @Override
    public boolean onError(PlayerBase mp, int what, int extra) {
        AppLogger.debug("SsS: onError() what: " + what + ", extra: " + extra);
        acquireWakeLock();
        recordError(mp);
        return false;
    }

    @Override
    public void onPrepared(PlayerBase mp) {
        AppLogger.debug("SsS: onPrepared(): " + currentTrip.getKey());
        preparedCount += 1L;
        updateCurrentTrackState(currentTrip);
        scheduleStop();
        handleStartedState();
    }

    public void publishEqualizerBands() {
        EqualizerManager player = streamPlayer;
        if (player != null) {
            broadcastEqualizerData(player.getBandLevels(), audioMode);
        }
    }

    public void refreshNotification(boolean onlyWhilePlaying) {
        if (!onlyWhilePlaying || playingFlag) {
            postUpdate(true);
        }
    }

    /**
     * Saves the built-in equalizer levels under the current route.
     */
    public void applyEqualizerMode() {
        EqualizerManager player = streamPlayer;
        if (player != null) {
            player.saveState(audioMode);
        }
    }

    /**
     * Seeks only while the player reports playing, then refreshes the session position.
     */
    public void seekTo(int position) {
        PlayerBase mp = mediaPlayer;
        if (mp != null && mp.isPlaying()) {
            mp.seekTo(position);
            scheduleUpdateNow();
        }
    }

    /**
     * The sum is not clamped before seeking.
     */
    public void seekBy(int offset) {
        seekTo(getPosition() + offset);
    }

    public boolean skipToNext() {
        bitmapCache.setScreenState(-1);
        return requestNext();
    }

    /**
     * Deadline mode is reached once the clock passes the deadline, and track mode counts down once
     * per call; either one is cleared when reached, so it fires once.
     */
    private boolean checkSleep() {
        boolean reached;
        if (sleepDeadline > -1L) {
            reached = System.currentTimeMillis() >= sleepDeadline;
            if (reached) {
                sleepDeadline = -1L;
            }
            return reached;
        } else if (sleepCountdown > -1) {
            reached = (sleepCountdown = sleepCountdown - 1) <= 0;
            if (reached) {
                sleepCountdown = -1;
            }
            return reached;
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (hadFocus && focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            return;
        }

        if (focusState == focusChange) {
            return;
        }
        focusState = focusChange;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusGranted = true;
                pendingFocusRetry = true;
                // With the force preference on, focus changes never pause, duck or resume
                // playback.
                if (!AppPrefs.isAudioFocusForce()) {
                    if (playingFlag) {
                        fadeVolume(false);
                    } else if (resumeAfterFocus) {
                        // Resumes only when playback was on at the loss and an output is connected
                        // now or none was then; e.g. headphones connected at the loss and gone now
                        // keep it paused.
                        if (hasEqualizer() || !outputWasConnected) {
                            requestPlay();
                        }
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                transientLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                focusGranted = false;
                // Records whether to resume on regain before pauseNow clears playingFlag.
                resumeAfterFocus = playingFlag;
                outputWasConnected = hasEqualizer();
                if (!AppPrefs.isAudioFocusForce() && playingFlag) {
                    pauseNow();
                }
            }
            break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusGranted = true;
                resumeAfterFocus = playingFlag;
                if (!AppPrefs.isAudioFocusForce() && playingFlag) {
                    PlayerBase mp = this.mediaPlayer;
                    if (mp != null) {
                        // Ducks to 10% volume; on regain, fadeVolume restores it.
                        mp.setVolume(0.1f);
                    }
                }
                break;
        }
    }

    /**
     * Sets up in order: the serviceHandler thread, system services and notification first, then
     * the command thread, the media session, saved state and receivers, and the queue observer
     * last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug("SsS: onCreate()");
        Context applicationContext = getApplicationContext();
        binder = new LocalBinder(this);
        createWorkerThread();

        playingFlag = false;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bitmapCache = App.getServiceController();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifier = new PlayerNotification(applicationContext);

        // O (26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a foreground notification goes up before the rest of the setup.
            updateNotification(true);
        }

        createWorkerHandler();
        mediaSession = new MediaSessionCompat(this, LocaleHelper.appTitle);
        mediaSession.setCallback(new SessionCallback(this));

        playbackActions = PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_PLAY_PAUSE;

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Starts in STATE_NONE with position -1 until the first session update.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(playbackActions).setState(PlaybackStateCompat.STATE_NONE, -1L, 1).build());
        // FLAG_IMMUTABLE is added only on API 23+, where it exists.
        int mediaIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0,
                new Intent(ServiceMusic.this, ReceiverRemoteControl.class), mediaIntentFlag));
        mediaSession.setActive(true);

        notifier.setMediaSession(mediaSession);

        ServicePlug.start(applicationContext);
        loadState();
        // Stored inverted; toggleEqualizer writes it the same way.
        eqEnabled = !AppPrefs.isEqEnabled();

        createWakeLock();

        // No player exists yet, so only the static speed is set.
        setVolumeFactor(App.instance().getEventBus().getSpeed(), null);
        audioMode = AudioRoutes.getHeadsetType(audioManager);

        registerControlReceiver();
        registerNoisyReceiver();

        playStats = new ScrobbleBroadcaster(this);

        // instance is published only after every field above has been set.
        instance = this;
        PhoneStateMonitor.getInstance().addListener(callStateListener);
        // playlist must be set before observeForever, which passes the current value to
        // onCallState at once.
        playlist = App.instance().getRepository();
        playlist.getPlayModeLiveData().observeForever(stateObserver);
    }

    /**
     * Marks the service destroyed first so handler messages and receivers stop acting, then saves
     * progress, releases the session, player, wake lock and notification, and quits both handler
     * threads last.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        instance = null;
        boolean wasPlaying = playingFlag;
        setPlayingFlag(false);
        AppLogger.debug("SsS: onDestroy()");
        firstNotify = true;
        App.instance().getRepository().getPlayModeLiveData().removeObserver(stateObserver);
        unregisterControlReceiver();
        unregisterNoisyReceiver();
        if (wasPlaying) {
            PlayerBase mp = this.mediaPlayer;
            if (mp != null) {
                savedPosition = mp.getCurrentPosition();
            }
            // immediate=true counts a qualifying play on this thread, since serviceHandler is
            // about to quit.
            onTrackEnded(currentTrip, true);
            recordPlayEvent(2, savedPosition);
            saveWindowPosition(savedPosition);
        }

        // Progress is saved whether or not the track was playing.
        saveState();
        currentTrip = Trip.empty();

        PhoneStateMonitor.getInstance().removeListener(callStateListener);
        uiHandler.removeCallbacks(delayedPlayRunnable);
        releaseSession(true);
        releasePlayer(true);
        stopForeground(true);
        binder.clearService();
        releaseWakeLock();
        notifier.cancelNotification();

        UiUtils.quitHandler(workerHandler);
        UiUtils.quitHandler(serviceHandler);
    }

    /**
     * ACTION_QUIT shuts down at once. A start with no intent or no action loads with mode 0 if
     * nothing has started yet, other known actions become queued requests, and unknown actions
     * only update the screen state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        AppLogger.debug("SsS: onStartCommand() a: " + action);
        if (ACTION_QUIT.equals(action)) {
            ServiceMusic.this.shutdownNow();
            return START_NOT_STICKY;
        }
        if (intent == null || action == null) {
            if (initState == 0) {
                workerHandler.sendEmptyMessage(0);
            }
            return START_NOT_STICKY;
        }
        bitmapCache.setScreenState(intent.getIntExtra("_extra_sc", -1));

        if (ACTION_PLAY_PAUSE.equals(action)) {
            requestToggle();
        } else if (ACTION_PLAY.equals(action)) {
            requestPlay();
        } else if (ACTION_PAUSE.equals(action)) {
            requestPause();
        } else if (ACTION_NEXT.equals(action)) {
            requestNext();
        } else if (ACTION_PREV.equals(action)) {
            requestPrevious();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        if (AppPrefs.isQuitTaskRemoved()) {
            stopFromIntent();
        } else if (playingFlag) {
            UiUtils.openBlankActivity(this);
        }
    }

    /**
     * 0 when no track is loaded or the player is not playing.
     */
    public int getDuration() {
        if (currentTrip.rowId > -1L) {
            PlayerBase mp = mediaPlayer;
            if (mp != null && mp.isPlaying()) {
                return mp.getDuration();
            }
        }
        return 0;
    }

    public boolean skipToPrevious() {
        bitmapCache.setScreenState(-1);
        return requestPrevious();
    }

    public int getPosition() {
        if (currentTrip.rowId > -1L) {
            PlayerBase mp = mediaPlayer;
            if (mp != null && mp.isPlaying()) {
                return mp.getCurrentPosition();
            }
        }
        return 0;
    }

    public int getSleepCountdown() {
        return sleepCountdown;
    }

    public long getSleepDeadline() {
        return sleepDeadline;
    }

    public EqualizerManager getStreamPlayer() {
        return streamPlayer;
    }

    /**
     * Replaces any earlier timer. A positive deadline wins and schedules a check, clamped to 0 ms
     * if the deadline is already past; otherwise a positive track count is set, and zero for both
     * leaves the timer off.
     */
    public void setSleepTimer(long deadline, int tracks) {
        cancelSleep();
        if (deadline > 0L) {
            sleepDeadline = deadline;
            scheduleSleep(Math.max(0L, deadline - System.currentTimeMillis()));
        } else if (tracks > 0) {
            sleepCountdown = tracks;
        }
    }

    /**
     * Null until a player has created an audio session.
     */
    public Intent getEffectPanelIntent() {
        if (audioSessionId < 0) {
            return null;
        }
        return createEffectPanelIntent(this).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        unbound = false;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        unbound = false;
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        unbound = true;
        return true;
    }

    /**
     * Runs command codes on the hthm thread: 0 initial load, 1 toggle, 2 play, 3 pause, 4 next, 5
     * previous, 6 reload current. It holds the service weakly and drops messages once the service
     * is gone or destroyed.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference serviceRef;

        ServiceHandler(ServiceMusic service, Looper looper) {
            super(looper);
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ServiceMusic p = (ServiceMusic) serviceRef.get();
            if (p == null || p.isDestroyedFlag()) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    p.resumeWithMode(0);
                }
                break;

                case 1: {
                    p.togglePlaySafe();
                }
                break;

                case 2: {
                    p.playIfPaused();
                }
                break;

                case 3: {
                    p.togglePlayPauseNow();
                }
                break;

                case 4: {
                    p.playNextWhenReady();
                }
                break;

                case 5: {
                    p.playPreviousWhenReady();
                }
                break;

                case 6: {
                    p.autoAdvance();
                }
                break;
            }
        }
    }

    /**
     * Binder for local clients; onDestroy calls clearService, after which getService returns null.
     */
    public static class LocalBinder extends Binder {
        private ServiceMusic service;

        public LocalBinder(ServiceMusic s) {
            service = s;
        }

        public void clearService() {
            service = null;
        }

        ServiceMusic getService() {
            return service;
        }
    }

    /**
     * Becoming noisy pauses at once; wired plug or unplug and Bluetooth A2DP connect or disconnect
     * start the route poll, and other states and actions are ignored.
     */
    public class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // The sticky headset broadcast delivered at registration is skipped.
            if (destroyed || isInitialStickyBroadcast()) {
                return;
            }
            if (data != null) {
                String action = data.getAction();

                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    lastButtonTime = System.currentTimeMillis();
                    requestPause();
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    switch (data.getIntExtra("state", -1)) {
                        case 0: // unplugged
                        case 1: // plugged
                            break;
                        default:
                            return;
                    }
                } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    switch (data.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
                        case BluetoothProfile.STATE_CONNECTED:
                        case BluetoothProfile.STATE_DISCONNECTED:
                            break;
                        default:
                            return;
                    }
                } else {
                    return;
                }

                scheduleNoisyCheck();
            }
        }
    }
}
