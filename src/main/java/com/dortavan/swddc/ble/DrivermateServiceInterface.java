/*
 * Connecting, signal-strength reads and command sends take an ActionCallback for their result.
 * setDataNotifyListener and setNotifyHandler register receivers, and getConnectedStatus and
 * getDevice answer at once about the current link.
 */
package com.dortavan.swddc.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.dortavan.swddc.ble.listeners.NotifyListener;

/**
 * What the pages ask of the device service.
 */
public interface DrivermateServiceInterface {
    void initCentral(Context context);

    void readRssi(ActionCallback readRssiCallback);

    void startConnectDevice(ActionCallback connectActionCallback);

    void setDeviceName(String newDeviceName);

    void disConnectDevice();

    BluetoothDevice getDevice();

    void sendCommendOfDevice(byte[] mData, ActionCallback sendCommendCallback);

    boolean getConnectedStatus();

    void setDataNotifyListener(NotifyListener listener);

    void setNotifyHandler(Handler handler);
}
