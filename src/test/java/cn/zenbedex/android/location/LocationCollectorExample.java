/*
 * Stands in for the native host SDK, which can't be had here: it gives the device (Robolectric)
 * a state, then calls each of LocationCollector's private entry points by name, as the host does
 * through JNI, and prints what each returns.
 */
package cn.zenbedex.android.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationCollectorExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Both location permissions are granted; by the tests, fine and coarse together set bit
        // 0x02 of n1's status, and fine is needed for n0 to return any fix.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only GPS is enabled, and it has a last-known fix, so n1 should print 0x01|0x02 = 3 and
        // n0 a gps JSON object with lat 31.2304, long 121.4737 and acc 12.5.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(12.5f);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // A fresh WifiInfo is installed first, because the next two lines change whatever object
        // getConnectionInfo returns at that moment.
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifiManager.getConnectionInfo()).setSSID("Office");
        shadowOf(wifiManager.getConnectionInfo()).setBSSID("00:11:22:33:44:55");
        // n4 turns these into [BSSID, SSID, level] arrays, keeping at most ten.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("00:11:22:33:44:55", "Office", -48),
                scanResult("66:77:88:99:aa:bb", "Guest", -71)));

        print("n1 status", call("n1", new Class<?>[]{Context.class, LocationManager.class, boolean.class},
                context, locationManager, true));
        print("n0 location", call("n0", new Class<?>[]{Context.class, LocationManager.class, boolean.class, int.class},
                context, locationManager, true, 0));
        // The SSID is printed in quotes, as WifiInfo gives it.
        print("n2 ssid", call("n2", new Class<?>[]{WifiInfo.class}, wifiManager.getConnectionInfo()));
        print("n3 bssid", call("n3", new Class<?>[]{WifiInfo.class}, wifiManager.getConnectionInfo()));
        print("n4 scan", call("n4", new Class<?>[]{WifiManager.class}, wifiManager));
    }

    /**
     * Only the three public fields n4 reads are filled; every other ScanResult field keeps its
     * default.
     */
    private static ScanResult scanResult(String bssid, String ssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    /**
     * getDeclaredMethod needs the exact parameter types, so primitives must be given as
     * boolean.class and int.class. The null receiver works because the entry points are static,
     * and setAccessible opens the private ones.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = LocationCollector.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * A null result, as n4 returns when there are no scans, prints as the word null.
     */
    private static void print(String label, Object value) {
        System.out.println(label + ": " + value);
    }
}
