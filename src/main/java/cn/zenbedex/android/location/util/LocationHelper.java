package cn.zenbedex.android.location.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationHelper {

    static {
        decode("3875706c677c7730246f6d657e607a607c7b3a15787a7c6c7a76667674697b6c60697976786f677c7b", 66);
        decode("3876736f647f7433276c6e667d6379637f7839167b797f6f797560767e72636a7a757b6c647f78", 65);
    }

    /**
     * Returns -1 when disabled, else a bit mask: 0x01 if either provider is enabled, 0x02 if both
     * permissions are granted, 0x04 on API above 28 if the third one is. Example: API 30, provider
     * on, third denied gives 0x03.
     */
    public static int getLocationStatus(Context context, LocationManager locationManager, boolean enabled) {
        if (!enabled) {
            return -1;
        }

        boolean result = true;
        // Stops at the first denied permission, so result is true only when both are granted.
        for (String permission : new String[]{
                decode("3803061a110a014652191b1308160c160a0d4c630e0c0a1a0c001000021f0d1a161f0f000e19110a0d", 52),
                decode("384a4f535843480f1b50525a415f455f4344052a4745435345495c4a424e5f5646494750584344", 125)}) {
            if (context.checkPermission(permission,
                    Process.myPid(),
                    Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        boolean firstProviderEnabled = locationManager
                .isProviderEnabled(decode("3e081c", 39));
        boolean secondProviderEnabled = locationManager
                .isProviderEnabled(decode("37362c3e252024", 5));
        int status = 0;
        if (firstProviderEnabled || secondProviderEnabled) {
            status |= 0X01;
        }
        // Below API 23 permissions are granted at install time, so 0x02 is set without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            status |= 0X02;
        } else {
            if (result) {
                status |= 0X02;
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                result = hasPermission(context, decode("3866637f746f6423377c7e766d7369736f6829066b696f7f6965746a6b61657c74737263727a6a656b7c746f68", 81));
                if (result) {
                    status = status | 0X04;
                }
            }

        }
        return status;
    }

    private static boolean hasPermission(Context context, String permission) {
        if ((context.checkPermission(permission,
                Process.myPid(),
                Process.myUid())
                == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        return false;
    }


    /**
     * Returns "" when disabled, the permission is missing, no listed provider is enabled or there
     * is no last known location. The JSON holds four Location fields, plus a fifth set to 1 when
     * the reflective call returns true.
     */
    public static String getLocationJson(Context context, LocationManager locationManager, boolean enabled, int flags) {
        if (!enabled) {
            return "";
        }

        if (!hasPermission(context, decode("38292c303b202b6c78333139223c263c2027664924262030262a3f29212d3c35252a24333b2027", 30))) {
            return "";
        }
        if (locationManager != null) {
            List<String> matchingProviders = locationManager.getProviders(true);
            if (matchingProviders != null) {
                String provider = null;
                if (matchingProviders.contains(decode("3e1602", 57))) {
                    provider = decode("3e1c08", 51);
                } else if (matchingProviders.contains(decode("37554f5d464347", 102))) {
                    provider = decode("37150f1d060307", 38);
                }
                if (provider != null) {
                    // Starts a background request for a fresh fix and does not wait for it; the
                    // value returned below comes only from the last known location.
                    try {
                        //LocationListener 定位更新或更改时要执行的回调方法
                        final LocationListener listener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // Callbacks run on the worker thread's looper, so quitting it ends
                                // loop() there and lets removeUpdates run. Without a fix the
                                // delayed quit below ends it after 30 s.
                                if (Looper.myLooper() != null) {
                                    Looper.myLooper().quit();
                                }

                            }

                            @Override
                            public void onProviderDisabled(String provider) {

                            }

                            @Override
                            public void onProviderEnabled(String provider) {

                            }

                            @Override
                            public void onFlushComplete(int requestCode) {

                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {

                            }

                            @Override
                            public void onLocationChanged(List<Location> locations) {
                                if (Looper.myLooper() != null) {
                                    Looper.myLooper().quit();
                                }
                            }
                        };
                        final String finalProvider = provider;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // requestLocationUpdates with a Looper delivers callbacks on it,
                                // so this thread needs one before the request.
                                if (Looper.myLooper() == null) {
                                    Looper.prepare();
                                }
                                // At most one update every 3000 ms, with no minimum distance.
                                locationManager.requestLocationUpdates(finalProvider, 3000, 0, listener,
                                        Looper.myLooper());//请求定时定点更新
                                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Looper.myLooper().quit();
                                    }
                                }, 30000);
                                Looper.loop();
                                locationManager.removeUpdates(listener);
                            }
                        }).start();
                    } catch (Throwable e) {
                    }


                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        List<String> matchingProviders;
        if (locationManager == null) {
            return "";
        } else {
            // Providers are read again here, independent of the request above.
            matchingProviders = locationManager.getProviders(true);
        }
        if (matchingProviders == null) {
            return "";
        }
        String provider = null;
        // The first enabled provider in this fixed order wins; if none is enabled the result is
        // "".
        if (matchingProviders.contains(decode("3e5c48", 115))) {
            provider = decode("3e293d", 6);
        } else if (matchingProviders.contains(decode("3732283a212420", 1))) {
            provider = decode("372d37253e3b3f", 30);
        } else if (matchingProviders.contains(decode("29727163797c70", 91))) {
            provider = decode("292724362c2925", 14);
        } else {
            return "";
        }
        Location location = null;
        try {
            //给定提供程序的名称，则返回最后一个已知位置，否则返回null。
            location = locationManager.getLastKnownLocation(provider);
        } catch (Exception e) {
        }
        if (location == null) {
            return "";
        } else {
            // 反射调用的结果为 true 时，额外写入一个标记
            boolean invokeResult = false;
            Object valObject = null;
            try {
                // Any failure in the lookup or call leaves valObject null, so the extra field is
                // left out.
                Class<?> targetClass = Class.forName(decode("3a0c415b1a000802101a414e0e0b171c070c4b5c1a0c0801434c0d0301030041672c081d1416390506", 57));
                Method method = targetClass.getDeclaredMethod(decode("3715", 115), int.class, Object.class);
                // flags and the two-element array {location, provider} fill the method's int and
                // Object parameters.
                valObject = method.invoke(targetClass, flags, new Object[]{location, provider});
            } catch (Throwable e) {
            }
            if (valObject != null) {
                invokeResult = (Boolean) valObject;
            }
            try {
                jsonObject.put(decode("2d74706c", 65), location.getProvider());
                jsonObject.put(decode("35150d", 32), location.getLatitude());
                jsonObject.put(decode("3510121a", 43), location.getLongitude());
                jsonObject.put(decode("383634", 12), location.getAccuracy());
                if (invokeResult) {
                    jsonObject.put(decode("3436383c", 12), 1);
                }
                return jsonObject.toString();
            } catch (JSONException e) {
                return "";
            }

        }

    }

    public static String getSsid(WifiInfo wifiInfo) {
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    public static String getBssid(WifiInfo wifiInfo) {
        String bssid = "";
        if (wifiInfo != null) {
            bssid = wifiInfo.getBSSID();
        }
        return bssid;
    }

    /**
     * Keeps at most the first 10 scan results, each as [BSSID, SSID, level]; 14 results give 10
     * entries. Returns null for no results, an empty list or any exception.
     */
    public static String getWifiScanJson(WifiManager wifiManager) {
        try {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                int size = results.size();
                if (size > 0) {
                    if (size > 10) {
                        size = 10;
                    }
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < size; i++) {

                        JSONArray temp = new JSONArray();
                        temp.put(results.get(i).BSSID);
                        temp.put(results.get(i).SSID);
                        temp.put(results.get(i).level);
                        array.put(temp);
                    }
                    return array.toString();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    // 解码混淆的十六进制字符串
    private static String decode(String hex, int key) {
        try {
            int length = hex.length() / 2;
            char[] chars = hex.toCharArray();
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i << 1;
                bytes[i] = (byte) ("0123456789abcdef".indexOf(chars[pos]) << 4 | "0123456789abcdef".indexOf(chars[pos + 1]));
            }
            byte mask = (byte) (key ^ 0x38);
            bytes[0] ^= 0x59;
            byte previous = bytes[0];
            // Chaining on the decoded previous byte means decoding must run in order from the
            // first byte.
            for (int i = 1; i < length; i++) {
                bytes[i] = (byte) (bytes[i] ^ previous ^ mask);
                previous = bytes[i];
            }
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
