package cn.zenbedex.android.location;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.zenbedex.android.location.util.LocationHelper;

public class LocationCollector {

    private static void n100() {
    }

    private static String n4(WifiManager wifiManager) {
        return LocationHelper.getWifiScanJson(wifiManager);
    }

    private static String n3(WifiInfo wifiInfo) {
        return LocationHelper.getBssid(wifiInfo);
    }

    private static String n2(WifiInfo wifiInfo) {
        return LocationHelper.getSsid(wifiInfo);
    }

    /**
     * Returns -1 when collection is disabled; otherwise the bit mask built by
     * LocationHelper.getLocationStatus.
     */
    private static int n1(Context context, LocationManager locationManager, boolean enabled) {
        return LocationHelper.getLocationStatus(context, locationManager, enabled);
    }

    /**
     * Returns "" when disabled; otherwise the last-known-location JSON from
     * LocationHelper.getLocationJson.
     */
    private static String n0(Context context, LocationManager locationManager, boolean enabled, int flags) {
        return LocationHelper.getLocationJson(context, locationManager, enabled, flags);
    }
}
