package com.dortavan.swddc.ble.model;

import java.util.UUID;

/**
 * The camera device's GATT service: the app writes command frames to one characteristic and
 * receives the device's frames as notifications of the other.
 */
public class Profile {
    public static final UUID UUID_SERVICE_DRIVERMATE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_DATA_2_DEVICE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DATA_NOTIFICATION = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
}
