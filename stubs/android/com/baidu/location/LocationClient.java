// Stand-in for the Baidu location SDK's LocationClient (device location, not rebuilt here).
// start() asks Android's LocationManager for the next fix (network provider when enabled, else
// GPS) on the main looper, and hands that fix to each registered listener when it arrives; with
// no fix it calls nobody.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	private final LocationListener mFixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			for (BDLocationListener listener : mListeners) {
				listener.onReceiveLocation(new BDLocation(fix.getLatitude(), fix.getLongitude()));
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		try {
			// Failures are swallowed here and no listener hears of them, unlike the Baidu SDK,
			// which reports a failed attempt to its listeners as a BDLocation carrying an error
			// location type.
			manager.requestSingleUpdate(provider, mFixListener, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			// no permission or no such provider: no fix
		}
	}
}
