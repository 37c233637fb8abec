/*
 * Abstract player contract in which one speed value is static and shared by all players, while
 * listeners belong to each instance and are set together by bind. Implementations report prepare,
 * completion and error through these listeners.
 */
package player;

public abstract class PlayerBase {
	protected static float speed=1f;
	public static float getSpeed() {
		return speed;
	}
	/**
	 * This changes only the shared value, and a playing player picks it up when its refreshSpeed
	 * runs.
	 */
	public static final void setSpeed2(float s) {
		speed=s;
	}
	protected PreparedListener preparedListener;
	protected CompletionListener completionListener;
	protected ErrorListener errorListener;

	/**
	 * The object must implement all three listener interfaces, or the cast throws
	 * ClassCastException.
	 */
	public void bind(Object l) {
		preparedListener=(PreparedListener) l;
		completionListener=(CompletionListener) l;
		errorListener=(ErrorListener) l;
	}
	public interface PreparedListener {
		void onPrepared(PlayerBase p);
	}
	public interface CompletionListener {
		void onCompletion(PlayerBase p);
	}
	public interface ErrorListener {
		boolean onError(PlayerBase p, int what, int extra);
	}
	public abstract int getAudioSessionId();
	public abstract void setAudioSessionId(int id);
	public abstract int getDuration();
	public abstract int getCurrentPosition();
	public abstract boolean isPlaying();
	public abstract void setDataSource(String source);
	public abstract void seekTo(int time);
	public abstract void start();
	public abstract void pause();
	public abstract void reset();
	public abstract void release();
	public abstract void setVolume(float volume);
	public abstract void refreshSpeed();
	public abstract void fadeTo(boolean up, float target);
}
