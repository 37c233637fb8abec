/*
 * Reports whether headphone-style outputs are attached: wired headsets, wired headphones and
 * Bluetooth A2DP. Each method branches on API level. From Android M on, it scans the output device
 * list; before that, it falls back to the older AudioManager boolean queries. The methods keep no
 * state and can be called in any order.
 */
package app.util;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

public abstract class AudioRoutes {
    public static boolean isAnyOutputConnected(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Other output types, such as the built-in speaker, fall through the switch, so a
            // phone with nothing plugged in returns false.
            for (AudioDeviceInfo d : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (d.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        return true;
                }
            }
            return false;
        } else {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        }
    }

    /**
     * Returns 1 for wired, 2 when only Bluetooth A2DP is present, and 0 for neither. Wired wins
     * whatever the device order: for outputs [A2DP, wired headphones], t becomes 2 on the first
     * pass and 1 is returned on the second.
     */
    public static int getHeadsetType(AudioManager audioManager) {
        int t = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo d : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = d.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    return 1;
                } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    // A2DP only records the result and keeps scanning, so a wired device later in
                    // the list can still take precedence.
                    t = 2;
                }
            }
        } else {
            if (audioManager.isWiredHeadsetOn()) {
                return 1;
            } else if (audioManager.isBluetoothA2dpOn()) {
                t = 2;
            }
        }
        return t;
    }

    public static boolean isWiredConnected(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo d : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = d.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    return true;
                }
            }
            return false;
        } else {
            return audioManager.isWiredHeadsetOn();
        }
    }

    public static boolean isBluetoothConnected(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo d : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = d.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
            return false;
        } else {
            return audioManager.isBluetoothA2dpOn();
        }
    }
}
