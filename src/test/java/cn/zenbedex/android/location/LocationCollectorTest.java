/*
 * Drives LocationCollector's private static n0 to n4 by reflection against Robolectric shadows of
 * the application, its LocationManager and a WifiManager, and pins down what each returns. setUp
 * takes fresh handles before every test; each test then sets granted permissions, enabled
 * providers and last-known fixes on the shadows before calling through the status and locationJson
 * helpers. The n1 tests fix the meaning of each status bit, the n0 tests fix the JSON shape and
 * provider order, and two tests follow the location request that n0 leaves running after it
 * returns. The last two tests cover the connected-network strings and the scan list.
 */
package cn.zenbedex.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** Calls LocationCollector's private entry points by name, as the native host does through JNI. */
@RunWith(RobolectricTestRunner.class)
public class LocationCollectorTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private Application context;
    private LocationManager locationManager;
    /**
     * Shadow of the same locationManager that is handed to n0 and n1, so changes made here are
     * what the collector reads.
     */
    private ShadowLocationManager shadowLocationManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowLocationManager = shadowOf(locationManager);
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = LocationCollector.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Unboxes n1's Integer. Per the tests below, 0x01 means GPS or network is enabled, 0x02 means
     * fine and coarse are both granted, 0x04 means background is granted, and -1 means collection
     * is off.
     */
    private int status(boolean enabled) throws Exception {
        return (Integer) call("n1", new Class<?>[]{Context.class, LocationManager.class, boolean.class},
                context, locationManager, enabled);
    }

    /**
     * The final int argument is always 0 here; an empty string rather than null stands for no
     * location.
     */
    private String locationJson(boolean enabled) throws Exception {
        return (String) call("n0", new Class<?>[]{Context.class, LocationManager.class, boolean.class, int.class},
                context, locationManager, enabled, 0);
    }

    /**
     * Every provider from getAllProviders is disabled first, so settings from an earlier step
     * never carry over; calling it with no arguments leaves all providers off.
     */
    private void enableOnly(String... providers) {
        for (String provider : locationManager.getAllProviders()) {
            shadowLocationManager.setProviderEnabled(provider, false);
        }
        for (String provider : providers) {
            shadowLocationManager.setProviderEnabled(provider, true);
        }
    }

    /**
     * Longitude 121.25 and accuracy 8.5 are the same for every fix, so a test can tell which
     * provider's fix was chosen from the latitude alone.
     */
    private void fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(121.25);
        location.setAccuracy(8.5f);
        shadowLocationManager.setLastKnownLocation(provider, location);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts once more, so a condition
     * that never holds fails the test instead of hanging it. The request checks need this because
     * the tests expect n0's request to be added and removed after n0 has returned.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void disabledCollectionGivesNoValue() throws Exception {
        shadowOf(context).grantPermissions(FINE);
        fix(LocationManager.GPS_PROVIDER, 31.5);
        // With collection off, n1 gives -1 and n0 gives an empty string even though a permission
        // and a fix are both present.
        assertEquals(-1, status(false));
        assertEquals("", locationJson(false));
    }

    @Test
    public void statusProviderBitFollowsGpsOrNetwork() throws Exception {
        // No permission is granted, so only the provider bit can appear, and passive alone does
        // not set it.
        enableOnly(LocationManager.PASSIVE_PROVIDER);
        assertEquals(0, status(true));
        enableOnly(LocationManager.NETWORK_PROVIDER);
        assertEquals(0x01, status(true));
        enableOnly(LocationManager.GPS_PROVIDER);
        assertEquals(0x01, status(true));
    }

    @Test
    public void statusPermissionBits() throws Exception {
        // With every provider off only permission bits count: fine alone gives 0, coarse alone
        // gives 0, both give 0x02, adding background gives 0x02|0x04 = 0x06, and background alone
        // gives 0x04.
        enableOnly();
        shadowOf(context).grantPermissions(FINE);
        assertEquals(0, status(true));
        shadowOf(context).denyPermissions(FINE);
        shadowOf(context).grantPermissions(COARSE);
        assertEquals(0, status(true));
        shadowOf(context).grantPermissions(FINE);
        assertEquals(0x02, status(true));
        shadowOf(context).grantPermissions(BACKGROUND);
        assertEquals(0x06, status(true));
        shadowOf(context).denyPermissions(FINE, COARSE);
        assertEquals(0x04, status(true));
    }

    @Test
    public void locationJsonHoldsLastKnownFix() throws Exception {
        shadowOf(context).grantPermissions(FINE);
        enableOnly(LocationManager.GPS_PROVIDER);
        fix(LocationManager.GPS_PROVIDER, 31.5);
        // The coordinates and accuracy come out as JSON numbers under the keys lat, long and acc.
        assertEquals("{\"type\":\"gps\",\"lat\":31.5,\"long\":121.25,\"acc\":8.5}", locationJson(true));
    }

    @Test
    public void locationJsonIsEmptyWithoutPermissionProviderOrFix() throws Exception {
        // Three empty cases: coarse plus background without fine; fine with no provider enabled;
        // fine with only network enabled, where no network fix was stored.
        enableOnly(LocationManager.GPS_PROVIDER);
        fix(LocationManager.GPS_PROVIDER, 31.5);
        shadowOf(context).grantPermissions(COARSE, BACKGROUND);
        assertEquals("", locationJson(true));

        shadowOf(context).grantPermissions(FINE);
        enableOnly();
        assertEquals("", locationJson(true));

        enableOnly(LocationManager.NETWORK_PROVIDER);
        assertEquals("", locationJson(true));
    }

    @Test
    public void locationJsonTakesGpsThenNetworkThenPassive() throws Exception {
        shadowOf(context).grantPermissions(FINE);
        // Fixes are stored before the providers are enabled; latitudes 1, 2 and 3 mark GPS,
        // network and passive. As providers are switched off, the choice falls from GPS to network
        // to passive, and a whole latitude prints as 1, not 1.0.
        fix(LocationManager.GPS_PROVIDER, 1);
        fix(LocationManager.NETWORK_PROVIDER, 2);
        fix(LocationManager.PASSIVE_PROVIDER, 3);
        enableOnly(LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
        assertTrue(locationJson(true).startsWith("{\"type\":\"gps\",\"lat\":1,"));
        enableOnly(LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER);
        assertTrue(locationJson(true).startsWith("{\"type\":\"network\",\"lat\":2,"));
        enableOnly(LocationManager.PASSIVE_PROVIDER);
        assertTrue(locationJson(true).startsWith("{\"type\":\"passive\",\"lat\":3,"));
    }

    @Test
    public void backgroundRequestEndsWithTheFirstFix() throws Exception {
        shadowOf(context).grantPermissions(FINE);
        enableOnly(LocationManager.NETWORK_PROVIDER);
        fix(LocationManager.NETWORK_PROVIDER, 1);
        // The returned JSON is ignored; the point is that the call leaves exactly one request on
        // the network provider.
        locationJson(true);
        await(() -> shadowLocationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).size() == 1);

        Location fresh = new Location(LocationManager.NETWORK_PROVIDER);
        fresh.setLatitude(2);
        // The simulated fix reaches the request's listener and becomes the new last-known
        // location, so once the request is gone the next n0 reports latitude 2 rather than 1.
        shadowLocationManager.simulateLocation(fresh);
        await(() -> shadowLocationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(locationJson(true).startsWith("{\"type\":\"network\",\"lat\":2,"));
    }

    @Test
    public void backgroundRequestEndsWithoutAFixAfterThirtySeconds() throws Exception {
        shadowOf(context).grantPermissions(FINE);
        enableOnly(LocationManager.GPS_PROVIDER);
        // No GPS fix is stored, so nothing is ever delivered to the request.
        locationJson(true);
        await(() -> shadowLocationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size() == 1);

        // Moving the Robolectric clock on by 30 seconds is what lets the collector's time limit
        // end the request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        await(() -> shadowLocationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void connectedWifiSsidAndBssid() throws Exception {
        // The SSID comes back wrapped in quotes, as getSSID gives it, and a null WifiInfo yields
        // an empty string from both n2 and n3. The cast to Object makes the varargs pass one null
        // argument rather than a null array.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Office");
        shadowOf(wifiInfo).setBSSID("00:11:22:33:44:55");
        Class<?>[] types = {WifiInfo.class};
        assertEquals("\"Office\"", call("n2", types, wifiInfo));
        assertEquals("00:11:22:33:44:55", call("n3", types, wifiInfo));
        assertEquals("", call("n2", types, (Object) null));
        assertEquals("", call("n3", types, (Object) null));
    }

    @Test
    public void scanListKeepsTheFirstTenResultsOrGivesNull() throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Class<?>[] types = {WifiManager.class};
        // With no scan results set, n4 returns null, not an empty array.
        assertNull(call("n4", types, wifiManager));

        List<ScanResult> results = new ArrayList<>();
        // Fourteen results with BSSID endings 10 to 23 and levels -40 to -53; only the first ten
        // survive, in order, each as a [BSSID, SSID, level] array.
        for (int i = 0; i < 14; i++) {
            ScanResult result = new ScanResult();
            result.BSSID = "00:00:00:00:00:" + (10 + i);
            result.SSID = "net" + i;
            result.level = -40 - i;
            results.add(result);
        }
        shadowOf(wifiManager).setScanResults(results);
        JSONArray scan = new JSONArray((String) call("n4", types, wifiManager));
        assertEquals(10, scan.length());
        assertEquals("[\"00:00:00:00:00:10\",\"net0\",-40]", scan.getJSONArray(0).toString());
        assertEquals("[\"00:00:00:00:00:19\",\"net9\",-49]", scan.getJSONArray(9).toString());
    }
}
