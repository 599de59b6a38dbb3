/*
 * Receiver contract for location fixes that GPSManager forwards after filtering out failed ones.
 */
package com.dortavan.swddc.gps;

import com.amap.api.location.AMapLocation;

public interface GPSCallback {
    void onGPSUpdate(AMapLocation loc);
}
