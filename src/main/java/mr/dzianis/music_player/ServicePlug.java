/*
 * Foreground service that listens for wired headset plugs and Bluetooth A2DP connection changes
 * through a `HeadsetReceiver` for as long as a plug action is set in preferences. `update` starts
 * it with `startForegroundService` when a positive delta is given or any action is set, and stops
 * it otherwise; the static `running` flag, set in `onCreate` and `onDestroy`, avoids duplicate
 * starts and stops. On API 26 and later it creates channel "002" at minimum importance and posts
 * notification 722 before registering the receiver. `onCreate` stops the service at once if no
 * action is configured.
 */
package mr.dzianis.music_player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.music.ui.HeadsetReceiver;
import app.music.ui.ResourceIds;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.UiUtils;
import app.util.NotificationChannels;

public class ServicePlug extends Service {
 
	private static final IntentFilter filter = new IntentFilter();
	static {
    	 filter.addAction(Intent.ACTION_HEADSET_PLUG);
       	 filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
       	 // Priority 1000 asks for this receiver to be called early among receivers of these
       	 // broadcasts.
       	 filter.setPriority(1000);
    }
	
	/**
	 * Tracks whether a service instance is alive, so `update` can skip repeated starts and stops.
	 */
	private static boolean running =  false;

    private final HeadsetReceiver receiver = new HeadsetReceiver(); 
    
    /**
     * Type 1 maps to the wired action preference, type 2 to the Bluetooth one, and any other type
     * to 0.
     */
    public static int countFor(int type){
    	switch(type){
    	case 1: return AppPrefs.getHeadsetPlugAction();
    	case 2: return AppPrefs.getHeadsetBtPlugAction();
    	default: return 0;
    	}
    }
    
    private Notification buildNotification(){
    	NotificationCompat.Builder b = new NotificationCompat.Builder(this, "002").
    			setSmallIcon(app.util.ResourceIds.primaryDrawableId).
    			setContentTitle(getString(ResourceIds.headsetService)).setOngoing(true).
    			setAutoCancel(false).setShowWhen(false).setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE);
    	return b.build();
    }
    
    public static void start(Context context){
    	update(context, -1);    	
    }
    
    public static void update(Context context, int delta){
    	// A positive delta forces a start even if preferences show no action yet; `start` passes
    	// -1, so it depends on `hasItems` alone.
    	if(delta > 0 || hasItems()){ 
    		if(!running){
    			Intent i = serviceIntent(context);
    			AppLogger.debug("FfS: i: " + i);
    			ContextCompat.startForegroundService(context, i);
    		}
    	} else {
    		if(running) context.stopService(serviceIntent(context));
    	}    	
    }
    
    private static Intent serviceIntent(Context context){
		return new Intent(context, ServicePlug.class);
	}
    
    public static boolean hasItems(){
    	return AppPrefs.getHeadsetPlugAction() > 0 || AppPrefs.getHeadsetBtPlugAction() > 0;
    }

	@Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
    	running = true;
    	// With no actions set, the service stops itself instead of going to the foreground.
    	if(hasItems()){
    		if(Build.VERSION.SDK_INT >= 26){
        		NotificationChannels.createChannel(this, "002", 
        				NotificationManager.IMPORTANCE_MIN);
        		// Failures to enter the foreground are swallowed, and receiver registration still
        		// goes ahead.
        		try { startForeground(722, buildNotification()); } 
        		catch(Throwable t){ } 		
        	}
    		try {
    			UiUtils.registerReceiverCompat(this, 
    					receiver, filter, true);
    		} catch(Throwable t){ }
    	} else stopSelf();
    }

    @Override
    public void onDestroy(){
    	running = false;
    	// Swallowed because unregistering a receiver that was never registered throws.
    	try { unregisterReceiver(receiver); } 
    	catch(Throwable t){ }
    		
    	NotificationChannels.ensureChannel(this, "002");
    }

}
