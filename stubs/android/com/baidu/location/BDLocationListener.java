// Stand-in for the Baidu location SDK's BDLocationListener (device location, not rebuilt here).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
