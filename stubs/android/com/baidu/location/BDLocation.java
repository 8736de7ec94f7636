// Stand-in for the Baidu location SDK's BDLocation (device location, not rebuilt here).
package com.baidu.location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;

	public BDLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
