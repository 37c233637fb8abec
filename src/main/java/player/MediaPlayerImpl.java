/*
 * Wraps an Android MediaPlayer as a PlayerBase, keeping its own state code and estimating position
 * from the clock: while playing, position is the last saved offset plus elapsed milliseconds times
 * speed2. Speed is copied from PlayerBase's shared value and sent as playback params on Android M
 * and later, either at once while playing or at the next start. Completion reported by the player
 * is held on the handler until the estimated remaining time has passed, and only then reaches the
 * bound listener. Most failed calls go through onError and, if the listener declines, through
 * completion; volume fades step on the same handler.
 */
package player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import app.util.DensityUtils;

/**
 * PlayerBase backed by a MediaPlayer; tracks position and playback speed itself.
 */
public class MediaPlayerImpl
	extends PlayerBase
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * ERROR and STOPPED are plain values, while the other codes are separate bits, so isPlaying
	 * can test several states with one mask.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_END = 0x100;
	private static final int STATE_STOPPED = 1;
	private static final int STATE_PREPARING = 0x04;
	// prepared or paused
	private static final int STATE_PAUSED = 0x20;
	private static final int STATE_PLAYING = 0x10;
	private static final int STATE_COMPLETED = 0x80;

	/**
	 * Per instance, so each player applies a pending speed change on its own start.
	 */
	private boolean needsSpeedApply = false;
	private static AudioAttributes audioAttributes;

	public static AudioAttributes getAudioAttributes() {
		if(audioAttributes == null) {
			audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.build();
		}
		return audioAttributes;
	}

	private final MediaPlayer player;
	private int state = STATE_STOPPED;
	private int positionMs = 0;
	private boolean seeking = false;
	private int durationMs;
	private float volume = 1;
	private long startTimeMs = 0;
	/**
	 * Speed snapshot used for position and completion-delay math; it changes only at construction,
	 * setDataSource and refreshSpeed.
	 */
	private float speed2;
	private final Handler handler = new Handler();
	private final Runnable completionRunnable = this::notifyCompletion;

	public MediaPlayerImpl(Context context) {
		player = new MediaPlayer();
		player.setAudioAttributes(getAudioAttributes());
		speed2 = speed;
		player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

	@Override
	public void setAudioSessionId(int id) {
		// Applied only in STOPPED, that is before a source is set or after reset; otherwise the
		// call is ignored.
		if(state == STATE_STOPPED) {
			try {
				player.setAudioSessionId(id);
			}catch(Throwable t) {
				t.printStackTrace();
				handleError();
			}
		}
	}

	@Override
	public int getDuration() {
		return durationMs;
	}

	@Override
	public boolean isPlaying() {
		// Also true when paused, prepared or completed, so it reports a loaded session rather than
		// audible output.
		return (state & (STATE_PLAYING | STATE_PAUSED | STATE_COMPLETED)) != 0;
	}

	@Override
	public void pause() {
		if(state == STATE_PLAYING) {
			cancelTicker();
			try {
				// The position is read before the state changes, because getCurrentPosition only
				// extrapolates while PLAYING.
				int position = getCurrentPosition();
				state = STATE_PAUSED;
				positionMs = position;
				player.pause();
				state = STATE_PAUSED;
			}catch(Throwable t) {
				t.printStackTrace();
				handleError();
			}
		}
	}

	@Override
	public void start() {
		if(state == STATE_PAUSED || state == STATE_COMPLETED) {
			cancelTicker();
			try {
				// Moves the real player to the estimated position, and a failure here does not
				// stop playback from starting.
				player.seekTo(getCurrentPosition());
			}catch(Throwable e) {
				e.printStackTrace();
			}
			try {
				// applying playback params also starts playback
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needsSpeedApply) {
					applySpeed();
				}else {
					player.start();
				}
				state = STATE_PLAYING;
				startTimeMs = System.currentTimeMillis();
				startTicker();
			}catch(Throwable t) {
				t.printStackTrace();
				handleError();
			}
		}
	}

	@Override
	public int getCurrentPosition() {
		if(state != STATE_PLAYING){
			return positionMs;
		}else {
			long now = System.currentTimeMillis();
			// Example: positionMs 10000 plus 4000 ms elapsed at speed 1.5 gives 16000, capped at
			// durationMs.
			int currentPosition = positionMs + (int) ((now - startTimeMs) * speed2);
			return Math.min(currentPosition, durationMs);
		}
	}

	@Override
	public void setDataSource(String source) {
		if (beginPreparing()) {
			try {
				player.setDataSource(source);
				refreshSpeedFlag();
				player.prepareAsync();
			}catch(Throwable t) {
				t.printStackTrace();
				handleError();
			}
		}
	}

	@Override
	public void release() {
		// After END, release and setDataSource do nothing, and volume changes no longer reach the
		// player.
		if(state == STATE_END) return;
		cancelTicker();
		handler.removeCallbacks(completionRunnable);
		try {
			positionMs = 0;
			state = STATE_END;
			player.release();
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void refreshSpeed() {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return;
		if(state == STATE_PLAYING) {
			// Position is banked at the old speed before speed2 changes, so time before and after
			// the change is scaled by the right speed.
			positionMs = getCurrentPosition();
			startTimeMs = System.currentTimeMillis();
			speed2 = speed;
			applySpeed();
			cancelTicker();
			startTicker();
		}else {
			speed2 = speed;
			// Not playing, so the next start applies the params.
			needsSpeedApply = true;
		}
	}

	@Override
	public void reset() {
		if (state == STATE_ERROR || state == STATE_PREPARING || state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_COMPLETED) {
			cancelTicker();
			handler.removeCallbacks(completionRunnable);
			try {
				state = STATE_STOPPED;
				positionMs = 0;
				player.reset();
			}catch(Throwable t) {
				t.printStackTrace();
				handleError();
			}
		}
	}

	@Override
	public void seekTo(int time) {
		if(time==0) time=1;
		if(state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_COMPLETED) {
			cancelTicker();
			try {
				// Seeking at or past the end while playing pauses, moves the player to the
				// duration and hands over to onCompletion.
				if(state == STATE_PLAYING && time>=getDuration()) {
					int dur=getDuration();
					pause();
					player.seekTo(dur);
					seeking=true;
					onCompletion(player);
					return;
				}
				player.seekTo(time);
				startTimeMs = System.currentTimeMillis();
				positionMs = time;
				seeking = true;
				if(state == STATE_PLAYING) {
					startTicker();
				}
			}catch(Throwable t) {
				t.printStackTrace();
				handleError();
			}
		}
	}
	/**
	 * Returns false after release; otherwise it drops any pending completion and moves to
	 * PREPARING at position 0.
	 */
	private boolean beginPreparing(){
		if(state==STATE_END) return false;
		handler.removeCallbacks(completionRunnable);
		state = STATE_PREPARING;
		positionMs = 0;
		return true;
	}
	private void refreshSpeedFlag() {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return;
		speed2 = speed;
		// At speed 1 no params are needed, so start falls back to player.start().
		needsSpeedApply = !DensityUtils.floatEquals(1f, speed2);
	}

	private void cancelTicker() {
	}

	private void startTicker() {
	}

	private final Runnable fadeRunnable = this::stepFade;
	private boolean fadeIn;
	private float fadeProgress;
	/**
	 * Each step adds 0.05 to progress and reschedules itself every 77 ms until progress reaches 1,
	 * then sets volume to exactly 1 or 0; from progress 0 that takes about 20 steps, roughly 1.5
	 * s.
	 */
	private void stepFade() {
		handler.removeCallbacks(fadeRunnable);
		if(state==STATE_END) return;
		fadeProgress+=0.05f;
		if(fadeProgress<1) {
			handler.postDelayed(fadeRunnable, 77);
			volume=fadeCurve(fadeIn, fadeProgress, false);
		}else {
			volume=fadeIn ? 1 : 0;
		}
		applyVolume();
	}
	private void applyVolume(){
		if(state==STATE_END) return;
		player.setVolume(volume, volume);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		cancelTicker();
		long now = System.currentTimeMillis();
		if(state==STATE_ERROR) {
			notifyCompletion();
			return;
		}
		// A second completion callback after COMPLETED is dropped.
		if(state==STATE_COMPLETED) return;
		int position = state == STATE_PLAYING ? positionMs + (int) ((now - startTimeMs) * speed2) : positionMs;
		// wait out the remaining playback time before reporting completion
		long delay = (long) ((getDuration() - position) / speed2);
		// Example: duration 60000, position 57000 and speed 1.5 give a delay of 2000 ms.
		if (delay <= 0) {
			notifyCompletion();
		} else {
			handler.postDelayed(completionRunnable, delay);
		}
	}
	private void notifyCompletion() {
		if(state==STATE_COMPLETED) return;
		// An ERROR state is kept; only the position jumps to the end.
		if(state!=STATE_ERROR) state=STATE_COMPLETED;
		positionMs = durationMs;
		completionListener.onCompletion(this);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		state = STATE_ERROR;
		durationMs = 0;
		positionMs = 0;
		return errorListener.onError(this, what, extra);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepared player waits in PAUSED, so start() is what begins playback.
		state = STATE_PAUSED;
		positionMs = 0;
		durationMs = mp.getDuration();
		preparedListener.onPrepared(this);
	}

	private void applySpeed() {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return;
		needsSpeedApply = false;
		player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed2));
	}
	/**
	 * The slow curves ease along a half cosine, so a fade-in gives 0 at alpha 0, 0.5 at 0.5 and 1
	 * at 1. The fast variants are their arccos inverses, mapping a volume back to the alpha at
	 * which the slow curve reaches it.
	 */
	private static float fadeCurve(boolean fadeIn, float alpha, boolean fast) {
		if(fadeIn) {
			if(fast) {
				return (float) (1-Math.acos(2*(alpha-0.5))/Math.PI);
			}else {
				return (float) (Math.cos(Math.PI*(1.0-alpha))*0.5+0.5);
			}
		}else {
			if(fast) {
				return (float) (Math.acos(2*(alpha-0.5))/Math.PI);
			}else {
				return (float) (Math.cos(Math.PI*alpha)*0.5+0.5);
			}
		}
	}
	@Override
	public void setVolume(float v){
		// Setting the volume directly cancels any running fade.
		handler.removeCallbacks(fadeRunnable);
		volume=v;
		applyVolume();
	}

	@Override
	public void fadeTo(boolean up, float target) {
		// A target below -0.1 means the fade starts from the current volume.
		if(target<-0.1f) target=volume;
		fadeIn=up;
		setVolume(target);
		// Progress starts where the slow curve meets the starting volume, so the fade continues
		// without a jump; fading in from 0.5 starts at progress 0.5.
		fadeProgress=fadeCurve(up, volume, true);
		handler.postDelayed(fadeRunnable, 77);
	}

	private void handleError() {
		// onError sets ERROR first, so if the listener returns false, onCompletion notifies
		// completion at once.
		if(!onError(player, 777, 777)){
			onCompletion(player);
		}
	}
}
