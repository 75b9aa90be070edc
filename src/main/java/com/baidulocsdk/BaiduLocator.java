/*
 * Converts Android location updates into BDLocation fixes and passes them to every registered
 * listener. start() asks the LocationManager for the best enabled provider that matches the option
 * Criteria and registers the single androidListener on the main looper. From then on, each
 * Location is converted in onLocationChanged and sent out by deliver(). The started flag pairs
 * start() with stop(), so updates are registered at most once and removed only when they were
 * registered.
 */
package com.baidulocsdk;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Location fixes from Android's location service, handed to BDLocationListeners as BDLocations. The option is the
 * Criteria that picks the provider (fine accuracy unless set otherwise). From start() to stop() every fix goes to
 * the listeners; when no provider but the passive one is enabled, or none is allowed, they get one fix of type
 * TypeCriteriaException.
 */
public class BaiduLocator {

    private final LocationManager manager;
    /**
     * Holds no null and no duplicate entries, since addListener checks both; listeners are called
     * in the order they were added.
     */
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private Criteria option = new Criteria();
    /**
     * True only after requestLocationUpdates succeeded and until stop(). A second start() returns
     * early, and stop() does nothing while this is false.
     */
    private boolean started;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation fix = new BDLocation();
            fix.setLatitude(location.getLatitude());
            fix.setLongitude(location.getLongitude());
            // The Location's accuracy value becomes the fix radius unchanged.
            fix.setRadius(location.getAccuracy());
            // Only the "gps" provider maps to TypeGpsLocation. Every other provider, for example
            // "network", is reported as TypeNetWorkLocation.
            fix.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
            deliver(fix);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public BaiduLocator(Context context) {
        // The service is looked up through the application context, and the result may be null;
        // start() treats a null manager the same as having no provider.
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        option.setAccuracy(Criteria.ACCURACY_FINE);
    }

    public void addListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public Criteria getOption() {
        return option;
    }

    /**
     * A null argument is ignored and the previous Criteria is kept. The new Criteria only takes
     * effect at the next start().
     */
    public void setOption(Criteria option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void start() {
        if (started) {
            return;
        }
        // With enabledOnly set to true, disabled providers are never chosen.
        String provider = manager == null ? null : manager.getBestProvider(option, true);
        // In this case started stays false, so a later start() tries again, for example after the
        // user turns location on.
        if (provider == null || LocationManager.PASSIVE_PROVIDER.equals(provider)) {
            deliver(new BDLocation());
            return;
        }
        try {
            // A minimum time of 0 and a minimum distance of 0 ask for every update. Because
            // callbacks run on the main looper, deliver() always runs on the main thread here.
            manager.requestLocationUpdates(provider, 0, 0, androidListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException e) {
            deliver(new BDLocation());
        }
    }

    public void stop() {
        if (started) {
            manager.removeUpdates(androidListener);
            started = false;
        }
    }

    private void deliver(BDLocation fix) {
        // Iterates over a copy, so a listener may add or remove listeners from inside
        // onReceiveLocation without a ConcurrentModificationException.
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
