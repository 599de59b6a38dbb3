/*
 * Runs as a bound Android service that finds a BLE device, connects to it, exchanges commands with
 * it and sends it the phone's GPS speed. A client binds through LocalBinder, passes a Handler with
 * setNotifyHandler and calls startConnectDevice. Scanning collects advertisers whose names match,
 * and scanRunnable connects to the strongest one through BluetoothCentral. On success it installs
 * the notify and disconnect listeners and queues the startup commands. Notifications are rebuilt
 * into frames, validated with ByteUtil.checkData, decoded into static Config fields and reported
 * to the client Handler under the MSG_ codes; every write goes through sendCommendOfDevice.
 */
package com.dortavan.swddc.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.dortavan.swddc.MainActivity;
import com.dortavan.swddc.R;
import com.dortavan.swddc.ble.listeners.NotifyListener;
import com.dortavan.swddc.ble.model.Profile;
import com.dortavan.swddc.gps.GPSCallback;
import com.dortavan.swddc.gps.GPSManager;
import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;
import com.dortavan.swddc.welcome.DMSystem;

import java.util.ArrayList;
import java.util.List;

public class DrivermateService extends Service implements DrivermateServiceInterface, GPSCallback {
    /**
     * The MSG_ int codes are the Message.what values this service sends to the Handler given in
     * setNotifyHandler; the String constants are the Bundle keys for the payloads attached to some
     * of them.
     */
    public static final int MSG_POSITION_DATA_UPDATE = 1;
    /**
     * Bundle key for the int[4] built from a position frame and sent with
     * MSG_POSITION_DATA_UPDATE.
     */
    public static final String MSG_POSITION_DATA = "MSG_POSITION_DATA";

    public static final int MSG_DEVICE_DISCONNECT = 2;
    public static final int MSG_DEVICE_CONNECTING = 3;
    public static final int MSG_UPDATE_UI_STATUS = 4;
    public static final int MSG_RES_RETURN_DATA_UPDATE = 5;
    public static final int MSG_DEVICE_CONNECTED = 6;
    public static final int MSG_GET_PICTURE_SUCCESS = 7;

    /**
     * Bundle key for a two-byte receipt holding frame bytes 8 and 9, the command group and the
     * command id.
     */
    public static final String MSG_RES_RETURN_DATA = "MSG_RES_RETURN_DATA";
    /**
     * Bundle key for the assembled picture buffer sent with MSG_GET_PICTURE_SUCCESS.
     */
    public static final String MSG_RES_PICTURE_DATA = "MSG_RES_PICTURE_DATA";

    /**
     * Created in initCentral, which onCreate calls, so every method that uses it depends on
     * onCreate having run.
     */
    private BluetoothCentral deviceCentral;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set true only by a successful connect and set false by the disconnect listener, by giving up
     * the scan or by setBluetoothConnectstatus; it gates sending and reconnecting.
     */
    private boolean isConnected = false;
    /**
     * Built when the service object is constructed, so it posts to the looper of that thread; it
     * schedules scanRunnable and the delayed startup commands.
     */
    Handler handler = new Handler();
    /**
     * Kept parallel to bluetoothDevices: both gain an entry for each matching advertiser and are
     * cleared together after each connect attempt.
     */
    private List<DMSystem> dmSystems = new ArrayList<>();
    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    private String TAG = "DrivermateService";
    /**
     * Holds the candidate with the highest RSSI seen since the last clear; scanRunnable connects
     * to the device with its address.
     */
    private DMSystem maxDBDMSystem;
    private Context mContext;
    /**
     * Caller's connect callback, kept from the first startConnectDevice call and told the result
     * of each connect attempt.
     */
    private ActionCallback mConnectActionCallback = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Runs for every advertisement received while scanning. Devices with no name are
                // ignored. A new device is kept only if its name contains "DDC" or the saved
                // Config.DriverNewDeviceName. Each new match reposts scanRunnable to run at once,
                // so a connect attempt usually starts with the first match, choosing the strongest
                // device seen so far.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    if (deviceName == null) {
                        return;
                    }
                    DMSystem tempDMSystem = new DMSystem();
                    tempDMSystem.deviceName = device.getName();
                    tempDMSystem.deviceAddress = device.getAddress();
                    tempDMSystem.rssi = rssi;

                    // Whether a device counts as already listed depends on DMSystem.equals, so the
                    // same advertiser may be compared by more than its address.
                    if (!isInDeviceList(tempDMSystem)) {
                        if (deviceName.contains("DDC") || (Config.DriverNewDeviceName != null && !Config.DriverNewDeviceName.isEmpty() && deviceName.contains(Config.DriverNewDeviceName))) {
                            // Strongest-signal choice: a larger RSSI wins. For example, with -70
                            // already stored, a reading of -55 replaces it and one of -80 does
                            // not.
                            if (maxDBDMSystem == null || maxDBDMSystem.rssi < rssi) {
                                maxDBDMSystem = tempDMSystem;
                            }
                            dmSystems.add(tempDMSystem);
                            bluetoothDevices.add(device);
                            // Removing before posting keeps only one pending run of scanRunnable,
                            // including a delayed retry already queued by startScan.
                            handler.removeCallbacks(scanRunnable);
                            handler.post(scanRunnable);
                        }
                    }
                    Log.w(TAG, "dmSystems bytes =" + ByteUtil.bytesToHexString(scanRecord));
                    Log.w(TAG, "dmSystems size =" + dmSystems.size());
                    Log.w(TAG,
                            "找到附近的蓝牙设备: name:" + device.getName() + ",uuid:"
                                    + device.getUuids() + ",add:" + device.getAddress()
                                    + ",type:" + device.getType() + ",bondState:"
                                    + device.getBondState() + ",rssi:" + rssi);
                }
            };
    /**
     * Buffer for the command frame being rebuilt from notifications. Its size is the length
     * declared in the frame header, and it stays set between notifications so later chunks can be
     * added.
     */
    private byte[] cmdCorrectDataBytes;

    /**
     * Linear search of dmSystems using DMSystem.equals; an empty list returns false.
     */
    private boolean isInDeviceList(DMSystem DMsystem) {
        for (int i = 0; i < dmSystems.size(); i++) {
            if (dmSystems.get(i).equals(DMsystem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Length declared by the current frame header, read little-endian from bytes 2 and 3; zero
     * means no frame is in progress.
     */
    private int cmdCorrectDataLength = 0;
    /**
     * Number of bytes copied into cmdCorrectDataBytes so far; reset to 0 when a frame completes or
     * a header is rejected.
     */
    private int cmdContinueDataLength = 0;
    /**
     * Picture buffer with 15 bytes per packet, allocated when packet index 0 arrives and kept
     * until the next index 0.
     */
    private byte[] cmdCorrectPicDataBytes;
    private IBinder mBinder = new LocalBinder();
    private Handler mHandler;
    /**
     * Callback with empty bodies, used for writes whose result is not needed: the startup commands
     * and the GPS speed frames.
     */
    private ActionCallback InitActionCallback = new ActionCallback() {
        @Override
        public void onSuccess(Object data) {

        }

        @Override
        public void onFail(int errorCode, String msg) {

        }
    };

    /**
     * Called after a successful connect when Config.isLoginSuccessful is true. It starts GPS,
     * tells the client Handler the device is connected, then queues two device commands on
     * handler, at 100 ms and 200 ms, so they go out in that order after the connect work is done.
     */
    public void initDeviceData() {
        startGPSLocation();
        Message msg = new Message();
        msg.what = MSG_DEVICE_CONNECTED;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] mData = {0x03};
                // App-group command 7 with a one-byte payload, built by
                // ByteUtil.getAPPSendWriteData.
                byte[] sendCMd = ByteUtil.getAPPSendWriteData(7, 0x01, mData);
                sendCommendOfDevice(sendCMd, InitActionCallback);
            }
        }, 100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取版本信息
                byte[] mData1 = {0x00, 0x00, 0x00, 0x00};
                // Normal-group command 2 with four zero bytes. Its reply is decoded below as the
                // firmware version into Config.FW_Version.
                byte[] sendCMd1 = ByteUtil.getNormalSendWriteData(2, 0x01, mData1);
                sendCommendOfDevice(sendCMd1, InitActionCallback);
            }
        }, 200);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int alrm_status = Config.alrm_status;
            }
        }, 1500);
    }

    /**
     * Reuses one GPSManager for the service's lifetime. The callback is registered after listening
     * starts; each update reaches onGPSUpdate, which writes the speed to the device.
     */
    public void startGPSLocation() {
        if (gpsManager == null) {
            gpsManager = new GPSManager();
        }
        // Needs MainActivity.mainActivity to be set, because it is passed as the listening
        // context.
        gpsManager.startListening(MainActivity.mainActivity);
        gpsManager.setGPSCallback(this);
    }

    /**
     * Safe to call before GPS was started, because a missing manager is skipped; the manager is
     * kept for the next start.
     */
    public void stopGPSLocation() {
        if (gpsManager != null) {
            gpsManager.stopListening();
        }

    }

    /**
     * Rolling counter sent as the third byte of each speed frame, taken modulo 256. For example,
     * the 257th update sends 1.
     */
    private int cnt = 0;
    /**
     * Count of scanRunnable runs without any candidate; startScan sets it to 1 and the runnable
     * gives up once it reaches 5.
     */
    private int connectTimes = 0;

    /**
     * Runs after a match or on a one-second timer. With candidates, it connects to the device
     * whose address equals maxDBDMSystem's, or the first listed device if none matches. With none,
     * it retries each second and, on the fifth empty run, about 5 s after startScan, stops
     * scanning and reports MSG_DEVICE_DISCONNECT. For example, runs 1 to 4 raise connectTimes from
     * 1 to 5, and run 5 gives up.
     */
    private Runnable scanRunnable = new Runnable() {
        public void run() {
            if (dmSystems.size() > 0) {
                BluetoothDevice bluetoothDevice = bluetoothDevices.get(0);
                for (int i = 0; i < bluetoothDevices.size(); i++) {
                    if (maxDBDMSystem.deviceAddress.equals(bluetoothDevices.get(i).getAddress())) {
                        bluetoothDevice = bluetoothDevices.get(i);
                    }
                }
                deviceCentral.connect(mContext, bluetoothDevice,
                        new ActionCallback() {
                            @Override
                            public void onFail(int errorCode, String msg) {

                                startScan();

                                maxDBDMSystem = null;
                                bluetoothDevices.clear();
                                dmSystems.clear();
                                Log.w(TAG, "onFail =" + msg);
                                if (mConnectActionCallback != null) {
                                    mConnectActionCallback.onFail(errorCode, msg);
                                }
                            }

                            @Override
                            public void onSuccess(Object data) {
                                Log.w(TAG, "onSuccess connect");
                                isConnected = true;
                                // Read before maxDBDMSystem is cleared two lines below, because
                                // the name comes from that object.
                                Config.DriverNewDeviceName = maxDBDMSystem.deviceName;
                                stopScan();
                                maxDBDMSystem = null;
                                bluetoothDevices.clear();
                                dmSystems.clear();
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                }
                                // The listeners are installed here, after the connection exists,
                                // because BluetoothCentral registers them for the connected
                                // device.
                                initNoticeListener();

                                if (mConnectActionCallback != null) {
                                    mConnectActionCallback.onSuccess(data);
                                }

                                if (data != null) {
                                    // The success data is treated as the BluetoothGatt of the new
                                    // connection, so its device and discovered services can be
                                    // read.
                                    BluetoothGatt bluetoothGatt = (BluetoothGatt) data;
                                    String deviceName = bluetoothGatt.getDevice().getName();
                                    for (int i = 0; i < dmSystems.size(); i++) {
                                        if (dmSystems.get(i).deviceName
                                                .equals(deviceName)) {
                                            dmSystems.remove(i);
                                            bluetoothDevices.remove(bluetoothGatt.getDevice());
                                        }
                                    }
                                    Log.w(TAG, "onSuccess = "
                                            + deviceName);

                                    for (int i = 0; i < bluetoothGatt
                                            .getServices().size(); i++) {
                                        Log.w(TAG,
                                                "onSuccess service uuid =  "
                                                        + bluetoothGatt.getServices().get(i)
                                                        .getUuid());
                                        for (int j = 0; j < bluetoothGatt
                                                .getServices().get(i)
                                                .getCharacteristics().size(); j++) {
                                            Log.w(TAG,
                                                    "onSuccess chara uuid =  "
                                                            + bluetoothGatt.getServices()
                                                            .get(i)
                                                            .getCharacteristics()
                                                            .get(j).getUuid());
                                        }
                                    }
                                }
                                if (Config.isLoginSuccessful) {
                                    initDeviceData();
                                }
                                updateUIStatus();
                            }
                        });
                // Scanning and pending runs stop as soon as a connect is issued, so this runnable
                // does not fire again while the attempt is in progress.
                stopScan();
            } else {
                // Below API 20, scanning also stops during each empty retry and queued runs are
                // cleared before the single repost below.
                if (Build.VERSION.SDK_INT < 20) {//版本兼容
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    handler.removeCallbacks(scanRunnable);
                }
                if (connectTimes < 5) {
                    connectTimes++;
                    handler.postDelayed(this, 1000);
                } else {
                    handler.removeCallbacks(scanRunnable);
                    stopScan();
                    isConnected = false;
                    Message msg = new Message();
                    msg.what = MSG_DEVICE_DISCONNECT;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    };
    private GPSManager gpsManager;
    double latitude;
    double longitude;
    double speed;

    @Override
    public void onCreate() {
        super.onCreate();
        initCentral(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (mBluetoothAdapter != null) {
            stopScan();
        }
        stopGPSLocation();
        deviceCentral.disconnect();
        super.onDestroy();
    }

    // 初始化
    @Override
    public void initCentral(Context context) {
        // Stores the context later used for the BLE feature check and for connecting. A new
        // BluetoothCentral replaces any earlier one, and the adapter is null on hardware without
        // Bluetooth.
        mContext = context;
        deviceCentral = new BluetoothCentral();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Binder returned by onBind; a bound client in the same process calls getService to use this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public DrivermateService getService() {
            return DrivermateService.this;
        }
    }

    /**
     * Registers the frame parser for the data-notification characteristic, then the disconnect
     * listener. Normal mode rebuilds command frames from chunks. Picture mode, set by
     * Config.isStartGetPictureData, copies numbered 15-byte packets into a buffer. A valid
     * complete frame is routed by byte 8, the group, and byte 9, the command; it updates Config
     * and notifies the client Handler.
     */
    private void initNoticeListener() {
        setDataNotifyListener(new NotifyListener() {

            @Override
            public void onNotify(byte[] mData) {
                Log.w(TAG, "onNotify: " + ByteUtil.bytesToHexString(mData));
                boolean isNeedRefresh = false;
                byte[] mRsesBytes = {};
                Bundle mBundle = new Bundle();
                Message msg = new Message();
                if (mData.length > 0) {
                    if (!Config.isStartGetPictureData) {
                        // A chunk starting 0x55 0xAA with more than 4 bytes begins a new frame and
                        // drops any half-built one. The length is little-endian: bytes 0x1E 0x00
                        // give 30.
                        if (mData.length > 4 && mData[0] == 0x55 && mData[1] == ((byte) 0xAA)) {
                            cmdCorrectDataLength = (mData[2] & 0xff) + (mData[3] & 0xff) * 256;//一条命令的正确长度
                            // Headers declaring under 14 bytes are rejected: getCommendData strips
                            // 12 leading and 2 trailing bytes, so 14 is the smallest frame that
                            // fits. A first chunk longer than the declared length is also
                            // rejected, and all rebuild state is reset.
                            if (cmdCorrectDataLength < 14 || mData.length > cmdCorrectDataLength) {
                                cmdCorrectDataLength = 0;
                                cmdContinueDataLength = 0;
                                cmdCorrectDataBytes = null;
                                return;
                            }
                            cmdContinueDataLength = mData.length;
                            cmdCorrectDataBytes = new byte[cmdCorrectDataLength];
                            for (int i = 0; i < mData.length; i++) {
                                cmdCorrectDataBytes[i] = mData[i];
                            }
                            // A frame that arrives in one chunk is checked at once; otherwise the
                            // later chunks complete it in the branch below.
                            if (cmdContinueDataLength == cmdCorrectDataLength) {//一次正确
                                cmdContinueDataLength = 0;
                                if (ByteUtil.checkData(cmdCorrectDataBytes)) {
                                    isNeedRefresh = true;
                                }
                            }
                        } else {//分包发送
                            // A chunk is appended only while a frame is open and the total stays
                            // at or under the declared length. For a 30-byte frame with 20 bytes
                            // held, a 10-byte chunk fills it and triggers the check, while an
                            // 11-byte chunk is dropped.
                            if (cmdCorrectDataBytes != null && cmdContinueDataLength + mData.length < (cmdCorrectDataLength + 1)) {
                                for (int i = 0; i < mData.length; i++) {
                                    cmdCorrectDataBytes[cmdContinueDataLength + i] = mData[i];
                                }
                                cmdContinueDataLength = cmdContinueDataLength + mData.length;
                                if (cmdContinueDataLength == cmdCorrectDataLength) {
                                    cmdContinueDataLength = 0;
                                    if (ByteUtil.checkData(cmdCorrectDataBytes)) {
                                        isNeedRefresh = true;
                                    }
                                }
                            }
                        }
                    } else if (mData.length > 4) {
                        // In picture mode each packet carries a big-endian packet count in bytes 1
                        // and 2 and its own index in bytes 3 and 4, with data from byte 5. Only
                        // counts above 100 are handled.
                        int cmdtotallength = ((mData[1] & 0xff) * 256) + (mData[2] & 0xff);
                        int currentlength = ((mData[3] & 0xff) * 256) + (mData[4] & 0xff);
                        if (cmdtotallength > 100) {
                            if (currentlength == 0) {
                                Log.w(TAG, "currentlength == 0: ");
                                // For example, a count of 200 gives a 3000-byte buffer; packet
                                // index 3 writes its data starting at offset 45.
                                cmdCorrectPicDataBytes = new byte[cmdtotallength * 15];
                            }
                            if (cmdtotallength > currentlength && cmdCorrectPicDataBytes != null) {
                                try {
                                    for (int i = 0; i < mData.length - 5; i++) {//分包发送
                                        // Packets with more than 15 data bytes, or an index that
                                        // reaches past the buffer, raise
                                        // ArrayIndexOutOfBoundsException; the catch below logs it
                                        // and the packet's remaining bytes are lost.
                                        cmdCorrectPicDataBytes[currentlength * 15 + i] = mData[5 + i];//抛arraryOut 异常
                                    }
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The packet whose index equals count minus 1 finishes the picture.
                            // Manual capture leaves picture mode here, while auto capture stays in
                            // it, and the buffer is sent as MSG_GET_PICTURE_SUCCESS.
                            if (cmdtotallength == (currentlength + 1)) {
                                Log.w(TAG, "cmdCorrectPicDataBytes: " + ByteUtil.bytesToHexString(cmdCorrectPicDataBytes));
                                Log.w(TAG, "System.currentTimeMillis(): " + System.currentTimeMillis());
                                if (!Config.isAutoStartGetPictureData) {
                                    Config.isStartGetPictureData = false;
                                }
                                mBundle.putByteArray(MSG_RES_PICTURE_DATA, cmdCorrectPicDataBytes);
                                msg.what = MSG_GET_PICTURE_SUCCESS;
                                msg.setData(mBundle);
                                if (mHandler != null) {
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }

                if (isNeedRefresh) {
                    // Payload is bytes 12 up to length minus 2. For a 20-byte frame that is the 6
                    // bytes at indices 12 to 17.
                    mRsesBytes = getCommendData(cmdCorrectDataBytes);
                    boolean isNeedNotify = false;
                    // Byte 8 selects the command group: 0x01 normal, 0x04 dedicated, 0x03 app, as
                    // labelled below. Byte 9 selects the command within the group.
                    switch (cmdCorrectDataBytes[8]) {
                        case 0x01: // normal command
                            Log.w(TAG, "Normal onNotify: " + ByteUtil.bytesToHexString(cmdCorrectDataBytes));
                            switch (cmdCorrectDataBytes[9]) {

                                case 0x02: // firmware version
                                    if (mRsesBytes != null && mRsesBytes.length > 3) {
                                        Config.FW_Version = (mRsesBytes[3] & 0xFF) + "." + (mRsesBytes[2] & 0xFF) + "." + (mRsesBytes[1] & 0xFF) + "." + (mRsesBytes[0] & 0xFF);
                                    }
                                    break;
                                case 0x0c: // history time length
                                    if (mRsesBytes.length > 1) {
                                        // Length 2 is passed to ByteUtil.byte2int, so the history
                                        // length comes from two payload bytes.
                                        Config.historyTimeLength = ByteUtil.byte2int(mRsesBytes, 2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 0x04: // dedicate command
                            Log.w(TAG, "Dedicate onNotify: " + ByteUtil.bytesToHexString(cmdCorrectDataBytes));
                            switch (cmdCorrectDataBytes[9]) {

                                case 0x03: // position data
                                    // Needs more than 16 payload bytes. The payload is then cut
                                    // again with one extra trailing byte removed, and its first 16
                                    // bytes are read as four 4-byte values through
                                    // ByteUtil.byte2int.
                                    if (mRsesBytes.length > 16) {//位置返回数据的个数
                                        mRsesBytes = getPositionCommendData(cmdCorrectDataBytes);
                                        int collectionPositionNumber = 4;
                                        int[] mData1 = new int[collectionPositionNumber];
                                        byte[] _temp = new byte[4];
                                        for (int k = 0; k < mData1.length; k++) {
                                            for (int i = 0; i < 4; i++) {
                                                _temp[i] = mRsesBytes[k * 4 + i];
                                            }
                                            mData1[k] = ByteUtil.byte2int(_temp, 4);
                                        }
                                        Log.w(TAG, "Dedicate onNotify mData1 ints: " + mData1[0] + " " + mData1[1] + " " + mData1[2] + " " + mData1[3]);
                                        mBundle.putIntArray(MSG_POSITION_DATA, mData1);
                                        msg.what = MSG_POSITION_DATA_UPDATE;
                                        msg.setData(mBundle);
                                        if (mHandler != null) {
                                            mHandler.sendMessage(msg);
                                        }
                                    }
                                    break;
                                case 0x02:

                                    break;
                                case 0x01: // device info
                                    // Device-info replies need at least 5 payload bytes because
                                    // index 4 holds the volume.
                                    if (mRsesBytes.length <= 4) {
                                        break;
                                    }
                                    // The history length defaults to 500 unless the payload has
                                    // bytes 5 and 6, read little-endian: 0x2C 0x01 gives 300.
                                    int length1 = 500;
                                    //查询最大时间长度
                                    if (mRsesBytes.length > 6) {
                                        length1 = (mRsesBytes[5] & 0xff) + (mRsesBytes[6] & 0xff) * 256;
                                    }
                                    // MSG_UPDATE_UI_STATUS is sent only when one of the four
                                    // stored settings changes, so repeated identical replies do
                                    // not refresh the client. Config is updated in every case.
                                    if (Config.alrm_status != mRsesBytes[0]
                                            || Config.sentive_status != mRsesBytes[1]
                                            || Config.volume_status != mRsesBytes[4]
                                            || Config.historyTimeLength != length1) {//发送通知
                                        isNeedNotify = true;
                                    }
                                    Config.alrm_status = mRsesBytes[0];
                                    Config.sentive_status = mRsesBytes[1];
                                    Config.volume_status = mRsesBytes[4];
                                    Config.historyTimeLength = length1;//查询最大历史时间

                                    if (isNeedNotify) {
                                        msg.what = MSG_UPDATE_UI_STATUS;
                                        msg.setData(mBundle);
                                        if (mHandler != null) {
                                            mHandler.sendMessage(msg);
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;


                        case 0x03: // APP command
                            Log.w(TAG, "APP onNotify: " + ByteUtil.bytesToHexString(cmdCorrectDataBytes));
                            switch (cmdCorrectDataBytes[9]) {

                                case 0x01: // alarm
                                    if (mRsesBytes.length > 0) {
                                        Config.alrm_status = mRsesBytes[0];
                                    }
                                    break;
                                case 0x03: // sensitivity
                                    if (mRsesBytes.length > 0) {
                                        Config.sentive_status = mRsesBytes[0];
                                    }
                                    break;
                                case 0x02:
                                    if (mRsesBytes.length > 0) {
                                        Config.pos_info = mRsesBytes[0] & 0xff;
                                    }
                                    break;
                                case 0x07: // real-time position
                                    if (mRsesBytes.length > 0) {
                                        Config.real_position_status = mRsesBytes[0];
                                        if (Config.real_position_status == 1) {
                                            // isCheckStatus mirrors whether the real-time position
                                            // status equals 1.
                                            Config.isCheckStatus = true;
                                        } else {
                                            Config.isCheckStatus = false;
                                        }
                                    }
                                    // 更新回执
                                    mBundle.putByteArray(MSG_RES_RETURN_DATA, new byte[]{cmdCorrectDataBytes[8], cmdCorrectDataBytes[9]});
                                    msg.what = MSG_RES_RETURN_DATA_UPDATE;
                                    msg.setData(mBundle);
                                    if (mHandler != null) {
                                        mHandler.sendMessage(msg);
                                    }
                                    break;
                                case 0x08: // speed
                                    if (mRsesBytes.length > 1) {
                                        Config.speed = (mRsesBytes[0] & 0xff) + (mRsesBytes[1] & 0xff) * 256;
                                    }
                                    break;
                                case 0x05: // volume
                                    if (mRsesBytes.length > 0) {
                                        Config.volume_status = mRsesBytes[0];
                                    }
                                    break;
                                case 0x09: // car type
                                    if (mRsesBytes.length > 0) {
                                        Config.car_type = mRsesBytes[0];
                                    }
                                    break;
                                case 0x06: // get picture
                                    // Switches later notifications into picture mode, which skips
                                    // frame rebuilding until the last picture packet arrives.
                                    Config.isStartGetPictureData = true;
                                    break;
                                case 0x0a://自动拍摄图片开关
                                    // An empty payload gives -1, which changes neither flag. A
                                    // status of 1 turns on both picture mode and auto capture, so
                                    // picture mode stays on after each picture completes.
                                    int status = mRsesBytes.length > 0 ? mRsesBytes[0] : -1;
                                    if (status == 0) {
                                        Config.isAutoStartGetPictureData = false;
                                    }
                                    if (status == 1) {
                                        Config.isStartGetPictureData = true;
                                        Config.isAutoStartGetPictureData = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // 更新回执
                    if (cmdCorrectDataBytes[11] == 0x01) {
                        // When frame byte 11 is 1, a receipt carrying bytes 8 and 9 is posted. A
                        // fresh Message is needed because msg may already have been sent above,
                        // and a Message cannot be sent twice.
                        msg = new Message();
                        mBundle.putByteArray(MSG_RES_RETURN_DATA, new byte[]{cmdCorrectDataBytes[8], cmdCorrectDataBytes[9]});
                        msg.what = MSG_RES_RETURN_DATA_UPDATE;
                        msg.setData(mBundle);
                        if (mHandler != null) {
                            try {
                                // IllegalStateException from sendMessage is caught and logged so a
                                // failed receipt does not escape the notify callback.
                                mHandler.sendMessage(msg);
                            } catch (IllegalStateException e) {
                                Log.d(TAG, "onNotify: " + e.getMessage());
                            }
                        }

                    }
                }
            }
        });
        setDisconnectNotify();
    }

    /**
     * Drops the 12 leading bytes and the 2 trailing bytes of a frame; the caller must pass at
     * least 14 bytes, which the header check ensures.
     */
    private byte[] getCommendData(byte[] mData) {
        byte[] mRsesBytes = new byte[mData.length - 14];
        for (int i = 0; i < mRsesBytes.length; i++) {
            mRsesBytes[i] = mData[12 + i];
        }
        return mRsesBytes;
    }

    /**
     * Like getCommendData but drops 3 trailing bytes, so a 31-byte position frame gives a 16-byte
     * payload.
     */
    private byte[] getPositionCommendData(byte[] mData) {
        byte[] mRsesBytes = new byte[mData.length - 15];
        for (int i = 0; i < mRsesBytes.length; i++) {
            mRsesBytes[i] = mData[12 + i];
        }
        return mRsesBytes;
    }

    /**
     * On link loss the flag is cleared and MSG_DEVICE_DISCONNECT is sent. GPS is stopped and the
     * menu refreshed only when a client Handler is set.
     */
    private void setDisconnectNotify() {
        deviceCentral.setDisconnectedListener(new NotifyListener() {
            @Override
            public void onNotify(byte[] mData) {
                isConnected = false;
                Message msg = new Message();
                msg.what = MSG_DEVICE_DISCONNECT;
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                    stopGPSLocation();
                    updateUIStatus();
                }

            }
        });
    }

    /**
     * Posts the menu refresh through the client Handler so it runs on that Handler's thread.
     * mHandler is used without a null check, so setNotifyHandler must have been called first, and
     * MainActivity.mainActivity must be set.
     */
    private void updateUIStatus() {
        mHandler.post(new Runnable() {
             @Override
             public void run() {
                 //刷新UI
                 MainActivity.mainActivity.setMenuPicture();
             }
         }
        );
    }

    @Override
    public void readRssi(ActionCallback readRssiCallback) {
    }

    @Override
    public void startConnectDevice(ActionCallback connectActionCallback) {
        if (!isConnected) {
            if (mConnectActionCallback == null) {
                mConnectActionCallback = connectActionCallback;
            }
            scanAndConnect();
        }
    }

    /**
     * Starts scanning and tells the client Handler a connection is being attempted.
     */
    private void scanAndConnect() {
        startScan();
        Message msg = new Message();
        msg.what = MSG_DEVICE_CONNECTING;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Does nothing without an adapter or without BLE support. Any earlier scan and queued run are
     * stopped first, so the LE callback is registered once. The retry count is then reset and the
     * first check is scheduled 1 s later.
     */
    private void startScan() {
        if (mBluetoothAdapter == null || !isBluetoothLEEnable(mContext)) {
            return;
        }
        stopScan();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        if (Build.VERSION.SDK_INT < 20) {//版本兼容
            handler.removeCallbacks(scanRunnable);
        }
        connectTimes = 1;
        handler.postDelayed(scanRunnable, 1000);
    }

    @Override
    public void setDeviceName(String newDeviceName) {
    }

    /**
     * Returns false with no adapter; otherwise the result is whether the system reports the BLE
     * feature.
     */
    public static boolean isBluetoothLEEnable(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Cancels queued scanRunnable runs before stopping the LE scan; mBluetoothAdapter must be
     * non-null here.
     */
    public void stopScan() {
        handler.removeCallbacks(scanRunnable);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public void disConnectDevice() {
        // Disconnects only when connected. The flag itself is cleared later by the disconnect
        // listener.
        if (isConnected) {
            deviceCentral.disconnect();
        }
    }

    @Override
    public BluetoothDevice getDevice() {
        return null;
    }

    @Override
    public void sendCommendOfDevice(byte[] mData, ActionCallback sendCommendCallback) {
        // Writes to the device's write characteristic only when connected and logged in. Otherwise
        // a toast is shown through MainActivity.mainActivity and the callback is never called.
        if (isConnected) {
            if (Config.isLoginSuccessful) {
                deviceCentral.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, mData, sendCommendCallback);
            } else {
                Toast.makeText(MainActivity.mainActivity.getApplication(), R.string.please_login_first, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MainActivity.mainActivity.getApplication(), R.string.please_connect_device, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean getConnectedStatus() {
        return isConnected;
    }

    /**
     * Routes notifications from the data characteristic to the listener through BluetoothCentral.
     */
    @Override
    public void setDataNotifyListener(NotifyListener listener) {
        deviceCentral.setNotifyListener(Profile.UUID_DATA_NOTIFICATION, listener);
    }

    // 设置Handler
    @Override
    public void setNotifyHandler(Handler handler) {
        // Replaces the client Handler. Until it is set, most status messages are skipped, but
        // updateUIStatus uses it directly.
        mHandler = handler;
    }

    @Override
    public void onGPSUpdate(AMapLocation location) {
        speed = location.getSpeed();

        long roundSpeed = Math.round(speed);
        Log.w(TAG, "GPS: speed = " + roundSpeed);
        cnt++;
        byte[] _speed2DeviceData = new byte[3];
        _speed2DeviceData[0] = (byte) ((roundSpeed * 10) % 256);
        _speed2DeviceData[1] = (byte) ((roundSpeed * 10) / 256);
        _speed2DeviceData[2] = (byte) (cnt % 256);

        byte[] mData = ByteUtil.getAPPSendWriteData(8, 0x01, _speed2DeviceData);
        sendCommendOfDevice(mData, InitActionCallback);
    }

    public void setBluetoothConnectstatus(boolean bluetoothConnectstatus) {
        // Clears the connected flag and sends MSG_DEVICE_DISCONNECT, refreshing the menu only when
        // a client Handler is set; it does not close the BLE link.
        isConnected = false;
        Message msg = new Message();
        msg.what = MSG_DEVICE_DISCONNECT;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
            updateUIStatus();
        }
    }
}
