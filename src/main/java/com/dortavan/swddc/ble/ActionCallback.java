package com.dortavan.swddc.ble;

/**
 * Result of an asynchronous Bluetooth operation: a connect, a write or a service call.
 */
public interface ActionCallback {
    void onSuccess(Object data);

    void onFail(int errorCode, String msg);
}
