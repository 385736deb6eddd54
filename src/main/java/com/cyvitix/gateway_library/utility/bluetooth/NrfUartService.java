package com.cyvitix.gateway_library.utility.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import app.nrf.GattManager;
import broadcast.LocalBroadcast;

/**
 * Bound service that holds the UART links of the gateway's tags, one GATT per device id. Each link's
 * callbacks are the GattManager registered for that id, which re-sends them as local broadcasts.
 */
public class NrfUartService extends Service {

    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    // The device of the last connect; enableTXNotification acts on it.
    private String currentDeviceId;

    public class LocalBinder extends Binder {
        public NrfUartService getService() {
            return NrfUartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        release();
        return super.onUnbind(intent);
    }

    /**
     * False when the device has no Bluetooth.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("NrfUartService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects the GattManager registered for the address. An existing GATT reconnects; otherwise a
     * new one is opened with the manager's callback. The callbacks are delivered on the main looper,
     * where the callers run, so setGatt has been called before the first one arrives.
     */
    public boolean connect(final String address) {
        GattManager manager = address == null ? null : GattManager.instances.get(address);
        if (bluetoothAdapter == null || manager == null) {
            Log.w("NrfUartService", "BluetoothAdapter not initialized or unknown address.");
            return false;
        }
        manager.setContext(getApplicationContext());
        currentDeviceId = address;
        if (manager.getGatt() != null) {
            return manager.getGatt().connect();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt = device.connectGatt(this, false, manager.getGattCallback(), BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK, new Handler(Looper.getMainLooper()));
        } else {
            gatt = device.connectGatt(this, false, manager.getGattCallback());
        }
        manager.setGatt(gatt);
        return gatt != null;
    }

    public void disconnect(String id) {
        BluetoothGatt gatt = gattOf(id);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Closes the device's GATT. A closed GATT gets no further callbacks, so the end of the link is
     * reported through the manager's callback as a disconnect. A null or unknown id does nothing.
     */
    public void close(String id) {
        BluetoothGatt gatt = gattOf(id);
        if (gatt == null) {
            return;
        }
        GattManager manager = GattManager.instances.get(id);
        gatt.close();
        manager.setGatt(null);
        manager.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Enables notifications of the UART TX characteristic on the current device, so its packets
     * arrive through onCharacteristicChanged.
     */
    public void enableTXNotification() {
        BluetoothGatt gatt = gattOf(currentDeviceId);
        BluetoothGattCharacteristic txChar = uartCharacteristic(gatt, currentDeviceId, GattManager.UART_TX_CHAR_UUID);
        if (txChar != null) {
            GattManager.enableNotification(gatt, txChar);
        }
    }

    public boolean writeRXCharacteristic(byte[] value, String id) {
        BluetoothGatt gatt = gattOf(id);
        BluetoothGattCharacteristic rxChar = uartCharacteristic(gatt, id, GattManager.UART_RX_CHAR_UUID);
        if (rxChar == null) {
            return false;
        }
        rxChar.setValue(value);
        return gatt.writeCharacteristic(rxChar);
    }

    /**
     * Closes every link, without reporting them: the service is going away.
     */
    public void release() {
        for (GattManager manager : GattManager.instances.values()) {
            if (manager.getGatt() != null) {
                manager.getGatt().close();
                manager.setGatt(null);
            }
        }
    }

    private BluetoothGatt gattOf(String id) {
        GattManager manager = id == null ? null : GattManager.instances.get(id);
        return manager == null ? null : manager.getGatt();
    }

    /**
     * The characteristic of the device's UART service. Null without a GATT, and null, reported as
     * DEVICE_DOES_NOT_SUPPORT_UART, when the device lacks it.
     */
    private BluetoothGattCharacteristic uartCharacteristic(BluetoothGatt gatt, String id, UUID characteristic) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService uartService = gatt.getService(GattManager.UART_SERVICE_UUID);
        BluetoothGattCharacteristic gattCharacteristic =
                uartService == null ? null : uartService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            broadcastNoUart(id);
        }
        return gattCharacteristic;
    }

    private void broadcastNoUart(String id) {
        Intent intent = new Intent("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        intent.putExtra("deviceId", id);
        LocalBroadcast.getInstance(this).sendBroadcast(intent);
    }
}
