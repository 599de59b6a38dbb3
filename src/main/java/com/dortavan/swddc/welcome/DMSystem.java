/*
 * Holds a device's address, name and rssi; equality compares deviceAddress only.
 */
package com.dortavan.swddc.welcome;

public class DMSystem {
    public String deviceAddress;
    public String deviceName;
    public int rssi;


    @Override
    public boolean equals(Object o) {
        // Subclass instances pass isInstance, and a null deviceAddress on o throws
        // NullPointerException.
        return DMSystem.class.isInstance(o) && ((DMSystem)o).deviceAddress.equals(this.deviceAddress);
    }
}
