/*
 * Bridges the platform's GATT callbacks for one device to local broadcasts and the database. A
 * caller creates one manager per device id, which registers it in the static instances map.
 * setContext and setGatt must be called before callbacks arrive, because every broadcast, the
 * database write and the service-discovery request use those fields. A connection starts service
 * discovery. The discovery result, disconnects and data from the UART TX characteristic become
 * intents, while successful reads of other characteristics are stored as feed records.
 */
package app.nrf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.database.IotDatabase;
import app.tagbox.AppUtils;
import broadcast.LocalBroadcast;

/**
 * Keeps one GATT connection per device id and re-sends its callbacks as intents through
 * LocalBroadcast.getInstance(context).sendBroadcast, each tagged with the "deviceId" extra so receivers can tell devices apart.
 */
public class GattManager {

    private Context context;
    /**
     * Maps a characteristic UUID string to the name that is logged and stored with read values; a
     * UUID with no entry gives a null name.
     */
    public HashMap<String, String> uuidNames = new HashMap<>();
    // Managers registered by device id
    public static HashMap<String, GattManager> instances = new HashMap<>();

    /**
     * Standard client characteristic configuration descriptor, which enableNotification writes to
     * switch notifications on at the device.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UART_RX_CHAR_UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca23");
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca23");
    public static final UUID CONFIG_CHAR_UUID = UUID.fromString("0000ab2f-1212-efde-1523-785fef13d123");
    public static final UUID STATUS_CHAR_UUID = UUID.fromString("0000ab34-1212-efde-1523-785fef13d123");
    /**
     * Data from this characteristic is the only data broadcast; a successful read of any other
     * characteristic goes to the database instead.
     */
    public static final UUID UART_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * onConnectionStateChange calls discoverServices on this field, not on its own gatt argument,
     * so setGatt must run before the connection completes.
     */
    private BluetoothGatt gatt;

    /**
     * Changes only on the connected and disconnected transitions; connecting or disconnecting
     * states leave it as it was.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Registers under deviceId, so a later manager with the same id replaces this one in
     * instances.
     */
    public GattManager(String deviceId) {
        this.deviceId = deviceId;
        instances.put(deviceId, this);
    }


    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();
    private String deviceId;





    /**
     * Each manager owns its callback, which reads the enclosing manager's deviceId, context and
     * gatt, so every intent it sends is tagged with this manager's device.
     */
    public BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    // Announces the connection and then starts discovery, whose outcome arrives
                    // later in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connectionState = BluetoothProfile.STATE_CONNECTED;
                        broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
                        Log.d("BluetoothNrf", "Connected to GATT server.");
                        Log.d("BluetoothNrf", "Attempting to start service discovery:" +
                                GattManager.this.gatt.discoverServices());
                        Log.d("BluetoothNrf", "Connected " + status + " " + newState);

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        Log.d("BluetoothNrf", "Disconnected from GATT server." + status + " " + newState);
                        // Unlike the other broadcasts, the disconnect carries the real status
                        // code, so receivers can tell a clean close from an error.
                        broadcastActionWithStatus("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED", status);
                    } else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                        Log.d("gattStatus", "ConnectionCongested.");
                        Log.e("BluetoothNrf", "ConnectionCongested.");

                    } else if (status == BluetoothGatt.GATT_FAILURE) {
                        Log.e("BluetoothNrf", "ConnectionFailure.");
                        Log.d("gattStatus", "ConnectionFailure.");
                    }
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

                    // Success announces discovery; every other status, failure or not, is reported
                    // as the device lacking UART support.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        Log.d("BluetoothNrf", "action discovered " + status);

                        Log.w("BluetoothNrf", "mBluetoothGatt = " + GattManager.this.gatt);
                        broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");

                    } else if (status == BluetoothGatt.GATT_FAILURE) {
                        Log.e("BluetoothNrf", "gatt failure");
                        broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
                    } else {
                        broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
                        Log.e("BluetoothNrf", "onServicesDiscovered received: unsuccessful" + status);

                    }

                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {

                    // Failed reads are dropped with no broadcast and no record.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("characteristicValueRead", AppUtils.bytesToHex(characteristic.getValue()) + " " + characteristic.getStringValue(0) + " " + uuidNames.get(characteristic.getUuid().toString()));
                        // A TX read goes out as data; any other read is saved with the mapped
                        // name, the hex value, the current timestamp and the fixed arguments
                        // "true" and 200.
                        if (!UART_TX_CHAR_UUID.equals(characteristic.getUuid())) {
                            new IotDatabase(context).saveCharFeedRecord(deviceId, uuidNames.get(characteristic.getUuid().toString()), AppUtils.bytesToHex(characteristic.getValue()), AppUtils.timestampOrEmpty(), "true", 200, context);
                        } else {
                            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
                        }

                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    final BluetoothGattCharacteristic characteristic) {

                    // Notifications from any characteristic reach this line, but
                    // broadcastCharacteristic drops all but the TX one.
                    broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);


                }
            };

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("deviceId", deviceId);
        // Always reports success, whatever status the callback saw.
        intent.putExtra("status", BluetoothGatt.GATT_SUCCESS);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
        Log.d("Broadcast", deviceId);

    }

    private void broadcastActionWithStatus(final String action, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("status", status);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
        Log.d("Broadcast", deviceId);

    }


    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        // A non-TX characteristic produces no intent. The forwarded intent carries the raw bytes
        // and the device id but no status extra.
        final Intent intent = new Intent(action);

        // Only data from the UART TX characteristic is forwarded.
        if (UART_TX_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
            intent.putExtra("deviceId", deviceId);
            LocalBroadcast.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Turns on notifications of the characteristic: locally, and on the device through its client
     * configuration descriptor, where it has one.
     */
    public static void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Enabling locally only routes notifications to onCharacteristicChanged. The descriptor
        // write asks the device to send them and completes asynchronously.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattCallback getGattCallback(){

        return gattCallback;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Needed before any callback fires, since every broadcast and the database write use this
     * context.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
