/*
 * Holds at most one GATT link at a time. connect drops any earlier link, opens a new one and
 * reports success only after service discovery finds the Drivermate service. Notification
 * listeners are kept per characteristic UUID and dispatched from onCharacteristicChanged. Write
 * callbacks wait in pendingWrites, and each onCharacteristicWrite answers the oldest one. Setting
 * gatt to null in disconnect makes later writes fail with "not connected" and makes
 * onConnectionStateChange ignore the old link's events. Once a connect has succeeded, a drop is
 * passed to the disconnected listener as an empty byte array.
 */
package com.dortavan.swddc.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dortavan.swddc.ble.listeners.NotifyListener;
import com.dortavan.swddc.ble.model.Profile;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * GATT client for one device: connects and discovers its services, enables notifications, writes
 * characteristics of the Profile service and reports a dropped link.
 */
public class BluetoothCentral {
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it turns on the peripheral's notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    /**
     * Non-null only while a connect is under way. Every path that reports the result clears it
     * first, so the result is given once.
     */
    private ActionCallback connectCallback;
    private NotifyListener disconnectedListener;
    /**
     * Entries outlive disconnect; a second put for the same UUID replaces the earlier listener.
     */
    private final Map<UUID, NotifyListener> notifyListeners = new HashMap<>();
    // Writes are answered in the order they were made.
    private final LinkedList<ActionCallback> pendingWrites = new LinkedList<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            if (changed != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // If discovery cannot start, the connect fails at once with the status of this
                // event, which is GATT_SUCCESS here.
                if (!changed.discoverServices()) {
                    failConnect(status, "service discovery did not start");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The link is closed first. A drop during a connect then fails that connect, while
                // a drop after success counts as a lost link.
                disconnect();
                if (connectCallback != null) {
                    failConnect(status, "connection failed");
                } else if (disconnectedListener != null) {
                    // NotifyListener carries only bytes, so an empty array signals the drop.
                    disconnectedListener.onNotify(new byte[0]);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discovered, int status) {
            // Taken and cleared before use, so a repeated discovery event after the result does
            // nothing.
            ActionCallback callback = connectCallback;
            connectCallback = null;
            if (callback == null) {
                return;
            }
            // Success needs both a successful discovery and the Profile service on the device.
            // Otherwise the link is closed before onFail is called.
            if (status == BluetoothGatt.GATT_SUCCESS && discovered.getService(Profile.UUID_SERVICE_DRIVERMATE) != null) {
                callback.onSuccess(discovered);
            } else {
                disconnect();
                callback.onFail(status, "service not found");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
            // Pairs results with callbacks by order. An event with nothing queued, as after
            // disconnect has cleared the queue, is ignored.
            ActionCallback callback = pendingWrites.poll();
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess(characteristic);
            } else {
                callback.onFail(status, "write failed");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic) {
            // Characteristics with no registered listener are dropped.
            NotifyListener listener = notifyListeners.get(characteristic.getUuid());
            if (listener != null) {
                listener.onNotify(characteristic.getValue());
            }
        }
    };

    public void connect(Context context, BluetoothDevice device, ActionCallback callback) {
        // Closes any current link first, so only one link is ever open.
        disconnect();
        connectCallback = callback;
        // autoConnect false asks for a direct connection attempt.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    private void failConnect(int status, String msg) {
        // The callback is detached before disconnect and called after it, so the link is already
        // closed when the caller learns of the failure.
        ActionCallback callback = connectCallback;
        connectCallback = null;
        disconnect();
        callback.onFail(status, msg);
    }

    public void setNotifyListener(UUID uuid, NotifyListener listener) {
        // The listener is stored even when there is no link or characteristic; in that case the
        // device is not told to notify.
        notifyListeners.put(uuid, listener);
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        // getCharacteristic returns null when gatt is null, so this check also keeps gatt from
        // being used while disconnected.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // setCharacteristicNotification only enables local delivery; the peripheral sends
            // notifications only after this descriptor write.
            gatt.writeDescriptor(descriptor);
        }
    }

    public void setDisconnectedListener(NotifyListener listener) {
        disconnectedListener = listener;
    }

    public void writeCharacteristic(UUID uuid, byte[] data, ActionCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            callback.onFail(BluetoothGatt.GATT_FAILURE, "not connected");
            return;
        }
        // Queued before the write starts. If the write cannot start, the entry is taken out again
        // and the failure is reported directly, so the queue holds only writes in flight.
        pendingWrites.add(callback);
        characteristic.setValue(data);
        // remove returns false when the callback is no longer queued, so onFail is not called for
        // a callback that was already answered or cleared.
        if (!gatt.writeCharacteristic(characteristic) && pendingWrites.remove(callback)) {
            callback.onFail(BluetoothGatt.GATT_FAILURE, "write not started");
        }
    }

    public void disconnect() {
        BluetoothGatt current = gatt;
        // Events of a link that is no longer current are ignored.
        gatt = null;
        // Queued callbacks are discarded and get neither onSuccess nor onFail.
        pendingWrites.clear();
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // Null when not connected, when the Profile service is absent, or when the UUID is not one
        // of that service's characteristics.
        BluetoothGattService service = gatt == null ? null : gatt.getService(Profile.UUID_SERVICE_DRIVERMATE);
        return service == null ? null : service.getCharacteristic(uuid);
    }
}
