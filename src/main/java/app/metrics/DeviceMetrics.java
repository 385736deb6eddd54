/*
 * Gathers battery, network and app version readings from Android system services and places them
 * in a MetricsSnapshot. collectMetrics drives it. Battery level, charging state, voltage and
 * temperature come from the sticky battery-changed broadcast, and the app version comes from the
 * package manager. networkStatus builds a JSON object whose keys depend on whether the active
 * network is Wi-Fi or mobile, calling wifiRssi or cellSignalDbm and cellLocation along the way.
 * Nothing is cached: every call queries the services again, only the logger is shared, and no call
 * order is required.
 */
package app.metrics;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMetrics {

    private final static Logger log = LoggerFactory.getLogger(DeviceMetrics.class);

    /**
     * Returns a JSON object that carries NetType: "N/A" with no active network, otherwise "WiFI",
     * "Mobile" or "Unrecognized". Only the Wi-Fi and mobile cases go on to add signal, cell
     * location and operator keys.
     */
    public static JSONObject networkStatus(Context ctx) {

        JSONObject obj = new JSONObject();

        String netType = "N/A";

        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = "WiFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = "Mobile";
            } else {
                netType = "Unrecognized";
            }
        }

        // If any put throws, the remaining keys are skipped and the object is returned holding
        // only what was added before the failure.
        try {
            obj.put("NetType", netType);

            // The stored "WiFI" matches "Wifi" here because the comparison ignores case.
            if (netType.equalsIgnoreCase("Wifi")) {

                int rssi = wifiRssi(ctx);


                // RSSI in dBm from wifiRssi, which is 0 when no connection info was available.
                obj.put("dBWifiSig", rssi);

                // cellLoc
                String cellLocation = cellLocation(ctx);
                if (cellLocation != null) {
                    obj.put("dBCellLoc", cellLocation);
                }


                // get the mcc
                TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if(telephonyManager != null) {
                    // The operator code is stored under dBCellMcc whenever it is non-null, even on
                    // the Wi-Fi path.
                    String mccvalue = telephonyManager.getNetworkOperator();
                    if(mccvalue != null)
                        obj.put("dBCellMcc", mccvalue);
                }

            } else if (netType.equalsIgnoreCase("Mobile")) {

                if (networkInfo != null) {

                    // JSON keys are case-sensitive, so this "netType" entry holds the radio
                    // subtype name (such as LTE) beside "NetType", which keeps "Mobile".
                    obj.put("netType", networkInfo.getSubtypeName());


                    // cellSignalDbm returns 0 whenever it cannot read a cell, so the stored
                    // dBCellSig can be 0.
                    Integer rssi = cellSignalDbm(ctx);
                    if (rssi != null) {
                        obj.put("dBCellSig", rssi);
                    }

                    // get the mcc
                    TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephonyManager != null) {
                        String mccvalue = telephonyManager.getNetworkOperator();
                        if(mccvalue != null)
                            obj.put("dBCellMcc", mccvalue);
                    }

                    String cellLocation = cellLocation(ctx);
                    if (cellLocation != null) {
                        obj.put("dBCellLoc", cellLocation);
                    }
                }
            }

        } catch (Exception e) {
        }

        return obj;
    }

    /**
     * Returns (charging, percent), where both the charging and the full status count as charging.
     * The percent is level scaled to 100 and floored: level 7 on scale 15 gives 700 / 15 = 46.67,
     * returned as 46.
     */
    public static Pair<Boolean, Integer> batteryLevelAndCharging(Context ctx) {
        int level = -1;
        boolean isCharging = false;

        // A null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which holds level, scale, status, voltage and
        // temperature.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        BatteryManager batteryManager = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);

        int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        double batteryNorm = ((double) level * 100) / (double) scale;
        batteryNorm = Math.floor(batteryNorm);

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            isCharging = true;
        }

        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            isCharging = true;
        }
        return new Pair<>(isCharging, (int) batteryNorm);
    }

    /**
     * Returns the serving cell location as its toString text, or null when there is no telephony
     * service or no location.
     */
    private static String cellLocation(Context ctx) {

        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation != null) {
                return cellLocation.toString();
            }
        }

        return null;
    }

    /**
     * Returns the current Wi-Fi RSSI in dBm, or 0 when the manager reports no connection info.
     */
    public static int wifiRssi(Context ctx) {
        int rssi = 0;
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.getConnectionInfo() != null) {
            rssi = wifiManager.getConnectionInfo().getRssi();
        }
        return rssi;
    }

    /**
     * Reads the dBm of the first cell that getAllCellInfo reports, for GSM, WCDMA, LTE or CDMA
     * only. It returns 0 without coarse location permission, when the list is null or empty, or
     * when the first cell is of another type; later cells are never examined.
     */
    public static int cellSignalDbm(Context ctx) {

        int dBm = 0;

        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // getAllCellInfo needs location permission, so it is only reached once coarse location has
        // been granted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return dBm;

        }

        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();

        if (cellInfoList != null) {

            if (cellInfoList.size() > 0) {

                if (cellInfoList.get(0) instanceof CellInfoGsm) {

                    CellSignalStrengthGsm cellSignalStrengthGsm =
                            ((CellInfoGsm) cellInfoList.get(0)).getCellSignalStrength();

                    dBm =
                            cellSignalStrengthGsm.getDbm();
                } else if (cellInfoList.get(0) instanceof CellInfoWcdma) {

                    CellSignalStrengthWcdma cellSignalStrengthWcdma =
                            ((CellInfoWcdma) cellInfoList.get(0)).getCellSignalStrength();

                    dBm =
                            cellSignalStrengthWcdma.getDbm();

                } else if (cellInfoList.get(0) instanceof CellInfoLte) {

                    CellSignalStrengthLte cellSignalStrengthLte =
                            ((CellInfoLte) cellInfoList.get(0)).getCellSignalStrength();

                    dBm =
                            cellSignalStrengthLte.getDbm();

                } else if (cellInfoList.get(0) instanceof CellInfoCdma) {

                    CellSignalStrengthCdma cellSignalStrengthCdma =
                            ((CellInfoCdma) cellInfoList.get(0)).getCellSignalStrength();

                    dBm =
                            cellSignalStrengthCdma.getDbm();

                }
                return dBm;
            }
        }
        return dBm;
    }

    /*
     * Returns the battery voltage and the instantaneous battery current.
     */
    public static Pair<Integer, Integer> batteryVoltageAndCharge(Context ctx) {
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));


        BatteryManager batteryManager = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);

        // Instantaneous battery current in microamperes, returned as the pair's second value.
        int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

        // Millivolts, or -1 when the intent lacks the extra.
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);


        return new Pair<>(voltage, currentNow);
    }

    /**
     * Returns the battery charge counter property, in microampere-hours, read from BatteryManager.
     */
    public static int batteryChargeCounter(Context ctx) {

        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        BatteryManager batteryManager = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        int counter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);

        int voltageInMilliVolts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

        return counter;
    }

    /**
     * Fills a new snapshot with battery level, charging, temperature, voltage, app version, signal
     * and the network JSON; networkType is left unset.
     */
    public static MetricsSnapshot collectMetrics(Context context) {

        Pair<Boolean, Integer> batteryLevelAndCharge = batteryLevelAndCharging(context);
        Pair<Integer, Integer> voltageAndCurrent = batteryVoltageAndCharge(context);

        MetricsSnapshot metricsSnapshot = new MetricsSnapshot();

        metricsSnapshot.setBatteryLevel(batteryLevelAndCharge.second);
        metricsSnapshot.setCharging(batteryLevelAndCharge.first);


        // Temperature from the sticky intent in tenths of a degree Celsius, so 305 means 30.5 °C;
        // it is -1 when the extra is missing.
        metricsSnapshot.setBatteryTemp(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                .getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));

        metricsSnapshot.setVoltage(voltageAndCurrent.first);


        PackageInfo pInfo = null;
        try {
            // Flags 0 asks for no extra package data. On NameNotFoundException appVersion stays
            // null and collection continues.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            metricsSnapshot.setAppVersion(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        JSONObject networkInfo = networkStatus(context);
        // The active network's signal: Wi-Fi RSSI or cell dBm, 0 when neither was read.
        metricsSnapshot.setSignalDbm(networkInfo.optInt("dBWifiSig", networkInfo.optInt("dBCellSig")));

        // The whole networkStatus object is kept, so NetType, netType, cell location and operator
        // code reach the caller through extras.
        metricsSnapshot.setExtras(networkInfo);

        return metricsSnapshot;
    }
}
