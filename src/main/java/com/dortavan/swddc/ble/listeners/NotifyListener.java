/*
 * Callback contract that receives each notification payload as raw bytes.
 */
package com.dortavan.swddc.ble.listeners;

public interface NotifyListener {
    void onNotify(byte[] data);
}
