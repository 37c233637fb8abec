/*
 * Keeps one binding to the music service and passes its availability on to registered callbacks.
 * addListener tells a new listener the current service at once, even when that is null, and starts
 * a bind if no service is held yet. The connection callbacks then push the connected service to
 * every listener through updateService, or push null on a disconnect or a dead binding.
 * removeListener sends a final null so the listener drops its reference.
 */
package mr.dzianis.music_player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.music.ui.ServiceCallback;

import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicServiceConnector {
    /**
     * Application context, so the binding does not keep alive whatever activity or view created
     * the connector.
     */
    private final Context appContext;
    private final List<ServiceCallback> listeners = new ArrayList<>();
    private ServiceMusic service;

    public MusicServiceConnector(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void addListener(ServiceCallback listener) {
        // Duplicate registrations are ignored, so a listener never receives the same notification
        // twice.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        ServiceMusic currentService = service;
        listener.onServiceReady(currentService);
        if (currentService == null) {
            ensureBound(listener);
        }
    }

    public void removeListener(ServiceCallback listener) {
        if (listeners.remove(listener)) {
            listener.onServiceReady(null);
        }
    }

    private void ensureBound(ServiceCallback listener) {
        ServiceMusic currentService = service;
        if (currentService != null) {
            listener.onServiceReady(currentService);
            return;
        }
        Intent intent = new Intent(appContext, ServiceMusic.class);
        // The service is started before binding because a bind with flags 0 does not create the
        // service; it only attaches to one that is running.
        UiUtils.startServiceSafely(appContext, intent);
        appContext.bindService(intent, connection, 0);
    }

    private void updateService(ServiceMusic newService) {
        // Only a null-to-null update is skipped; a new service, a replacement or a loss is always
        // reported to every listener.
        boolean changed = newService != null || service != null;
        service = newService;
        if (changed) {
            for (ServiceCallback listener : listeners) {
                listener.onServiceReady(newService);
            }
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // A binder of any other type is ignored, and the held service stays unchanged.
            if (binder instanceof ServiceMusic.LocalBinder) {
                updateService(((ServiceMusic.LocalBinder) binder).getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            updateService(null);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            updateService(null);
        }
    };
}
