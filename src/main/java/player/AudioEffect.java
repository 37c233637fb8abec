/*
 * Holds a playback speed as an integer percent together with its float multiplier, formats
 * percents as labels, and logs speed changes with both the new and previous values as event
 * parameters. A new instance starts from the stored preference value.
 */
package player;

import android.os.Bundle;

import app.util.AppLogger;
import app.util.AppPrefs;

public class AudioEffect {
	public static void logSpeedChange(boolean on, int speedIndex, int prevIndex) {
		Bundle bundle=new Bundle();
		bundle.putInt("si", speedIndex);
		bundle.putInt("psi", prevIndex);
		bundle.putString("ss", formatSpeed(speedIndex));
		bundle.putString("pss", formatSpeed(prevIndex));
		AppLogger.logEvent(on ? AppLogger.speedEventOn : AppLogger.speedEventOff, bundle);
	}
	public static String formatSpeed(int speedIndex) {
		StringBuilder ret=new StringBuilder();
		ret.append(speedIndex/100);
		int decimal=speedIndex%100;
		if(decimal>0) {
			ret.append('.');
			// Examples: 150 gives 1.5x, 125 gives 1.25x, 105 gives 1.05x and 100 gives 1x.
			if(decimal%10==0) ret.append(decimal/10);
			else {
				if(decimal==5) ret.append(0);
				ret.append(decimal);
			}
		}
		ret.append('x');
		return ret.toString();
	}
	public AudioEffect(){
		setSpeedPercent(AppPrefs.getPbSteps(false));
	}
	private int speedPercent=-1;
	private float speed=-1;
	public float getSpeed() {
		return speed;
	}
	public int getSpeedPercent() {
		return speedPercent;
	}
	public String getSpeedLabel() {
		return AudioEffect.formatSpeed(speedPercent);
	}
	public void setSpeedPercent(int percent) {
		this.speedPercent=percent;
		speed=percent==100 ? 1f : percent*0.01f;
	}
}
