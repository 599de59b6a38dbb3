/*
 * Drives the AMap location client to deliver continuous high-accuracy fixes to one registered
 * GPSCallback. startListening builds or reuses the client, attaches a listener that forwards only
 * non-null fixes with error code 0, applies the options and starts updates. The callback field is
 * read on every fix, so setGPSCallback may be called before or after starting, and while it is
 * null fixes are silently dropped. stopListening stops, destroys and clears the client, so the
 * next start builds a fresh one.
 */
package com.dortavan.swddc.gps;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class GPSManager {
    /**
     * Update interval in milliseconds, passed to setInterval below.
     */
    private final static int gpsMinTime = 500;
    private final static int gpsMinDistance = 0;
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
    private GPSCallback gpsCallback = null;
    private AMapLocationListener locationListener = null;
    private Context context;

    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * 定位方法，获取位置的经纬度等信息
     **/
    private  void startLocation(Context ctx) {
        // A client left from an earlier start with no stop in between is reused, and it gets a new
        // listener and new options below.
        if (null == mLocationClient) {
            mLocationClient = new AMapLocationClient(ctx);
        }
        //设置定位监听
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // Fixes with a non-zero error code are discarded here, so the callback only ever
                // sees successful locations.
                if (null != amapLocation && amapLocation.getErrorCode() == 0 && gpsCallback != null) {
                    gpsCallback.onGPSUpdate(amapLocation);
                }
            }
        };
        mLocationClient.setLocationListener(locationListener);
        //设置定位参数
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(false);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        // 设置定位间隔,单位毫秒
        mLocationOption.setInterval(gpsMinTime);
        //给定位客户端对象设置参数
        mLocationClient.setLocationOption(mLocationOption);

        //启动定位
        mLocationClient.startLocation();
    }

    public GPSCallback getGPSCallback() {
        return gpsCallback;
    }

    public void setGPSCallback(GPSCallback gpsCallback) {
        this.gpsCallback = gpsCallback;
    }

    public void startListening(Context ctx) {
        startLocation(ctx);
    }

    public void stopListening() {
        try {
            // Calling stop before any start does nothing, because both fields are still null.
            if (mLocationClient != null && locationListener != null) {
                mLocationClient.stopLocation();//停止定位
                mLocationClient.onDestroy();//销毁定位客户端。
                // A destroyed client is not reused, so clearing the field makes the next
                // startLocation build a new one.
                mLocationClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
