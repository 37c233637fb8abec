/*
 * Shares call-state changes from the telephony service with observers through one process-wide
 * instance. addListener and removeListener edit the observer list and then call
 * updateRegistration. That method subscribes with the system when the list turns non-empty and
 * unsubscribes when it turns empty. On Android 12 (S) and newer it uses a TelephonyCallback run on
 * the main executor and needs READ_PHONE_STATE; older releases use the PhoneStateListener. Both
 * paths pass the state to observers in the order they were added.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import mr.dzianis.music_player.App;

public class PhoneStateMonitor {
	private PhoneStateMonitor() {
	}

	public interface CallStateObserver {
		void onCallStateChanged(int state);
	}

	/**
	 * Duplicates are kept. An observer added twice is notified twice, and removeListener drops
	 * only one copy.
	 */
	private final List<CallStateObserver> listeners = new ArrayList<>(2);
	private boolean registered = false;
	private TelephonyCallback telephonyCallback;
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String num) {
            for(CallStateObserver observer : listeners) {
                observer.onCallStateChanged(state);
            }
        }
    };

	class TelephonyStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
		@Override
		public void onCallStateChanged(int i) {
			for(CallStateObserver observer : listeners) {
				observer.onCallStateChanged(i);
			}
		}
	}

	// Listens for call state only while at least one observer is registered
	private void updateRegistration() {
		Context context = App.getWrappedContext();
		TelephonyManager manager = null;
		try {
			manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch(Throwable t) {
		}
		if(manager != null) {
			boolean b = !listeners.isEmpty();
			// Only a switch between an empty and a non-empty list reaches the system. For example,
			// adding a second observer returns here.
			if(b == registered) {
				return;
			}
			registered = b;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if(androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				if(b) {
					if(telephonyCallback == null) {
						telephonyCallback = new TelephonyStateCallback();
					}
					manager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
				} else {
					if(telephonyCallback != null) {
						manager.unregisterTelephonyCallback(telephonyCallback);
						telephonyCallback = null;
					}
				}
			} else {
				// The same listener object is passed each time, so LISTEN_NONE stops the
				// subscription made with LISTEN_CALL_STATE.
				manager.listen(phoneListener, b ? PhoneStateListener.LISTEN_CALL_STATE : PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	public static PhoneStateMonitor getInstance() {
		return InstanceHolder.get();
	}

	public void addListener(CallStateObserver l) {
		listeners.add(l);
		updateRegistration();
	}

	public void removeListener(CallStateObserver l) {
		listeners.remove(l);
		updateRegistration();
	}

	/**
	 * The holder class defers creating the instance until getInstance first runs.
	 */
	private abstract static class InstanceHolder {
		private static final PhoneStateMonitor INSTANCE = new PhoneStateMonitor();
		static PhoneStateMonitor get() { return INSTANCE; }
	}
}
