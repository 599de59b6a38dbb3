package com.dortavan.swddc.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import com.dortavan.swddc.ble.model.Profile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the driver-monitoring camera, a Bluetooth LE peripheral that can't be had here.
 * Through Robolectric's Bluetooth shadows it advertises to the app's LE scan, offers the
 * Profile service when the app connects, takes the frames that the app writes and answers each
 * from its own state by the frame protocol: 55 AA, length (2 bytes, low first), head check,
 * version 02, type 03, header, command, sensor, reply flag, payload, frame check. The checks are
 * CRC-16 (reflected polynomial 0x8401, start 0), low byte first. Frames over 20 bytes go out in
 * 20-byte notifications; a picture goes out as numbered 20-byte packets of 15 data bytes.
 */
public class CameraDevice {
    public static final int NORMAL = 0x01, APP = 0x03, DEDICATE = 0x04;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 20;

    public final BluetoothDevice device;
    /** Every frame that the app wrote, as written. */
    public final List<byte[]> received = new ArrayList<>();
    /** While true, frames are taken but not answered. */
    public boolean mute;
    /** The signal strength that the phone hears. */
    public int rssi = -55;

    public String name;
    public int alarm = 1, sensitivity = 1, volume = 1, position = 1, carType = 1, speed, calibrating,
            autoPicture, pulseWidth = 500;
    public byte[] version = {1, 2, 3, 4};
    /** The driver's box as x1, y1, x2, y2, sent while calibrating. */
    public int[] box = {60, 40, 240, 200};

    /**
     * Every advertisement, connection report, answer and calibration update is posted to the main
     * looper, so this device acts only when the test lets that looper run, not on its own clock as
     * a real peripheral would.
     */
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean advertising, notifying;

    public CameraDevice(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises every 100 ms until a central connects. */
    public void powerOn() {
        advertising = true;
        radio.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            byte[] localName = name.getBytes(StandardCharsets.US_ASCII);
            byte[] record = new byte[5 + localName.length];
            record[0] = 2;
            record[1] = 0x01;
            record[2] = 0x06;
            record[3] = (byte) (localName.length + 1);
            record[4] = 0x09;
            System.arraycopy(localName, 0, record, 5, localName.length);
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                scan.onLeScan(device, rssi, record);
            }
            radio.postDelayed(this, 100);
        }
    };

    private void accept(BluetoothGatt connecting) {
        advertising = false;
        gatt = connecting;
        BluetoothGattService service = new BluetoothGattService(Profile.UUID_SERVICE_DRIVERMATE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(Profile.UUID_DATA_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt link = shadowOf(connecting);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(notify);
        app = link.getGattCallback();
        link.setGattCallback(new Air());
        radio.post(() -> link.notifyConnection(device.getAddress()));
    }

    /** Makes the phone's writes fail to start, as when its radio is busy. */
    public void refuseWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
    }

    /** Drops the link, as when the device loses power. */
    public void dropLink() {
        BluetoothGatt link = gatt;
        gatt = null;
        notifying = false;
        shadowOf(link).notifyDisconnection(device.getAddress());
    }

    /** What crosses the air between the app's GATT client and this device. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            app.onConnectionStateChange(link, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            app.onServicesDiscovered(link, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(link, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            received.add(frame);
            app.onCharacteristicWrite(link, characteristic, status);
            if (!mute) {
                radio.post(() -> answer(frame));
            }
        }
    }

    private void answer(byte[] frame) {
        if (frame.length < 14 || (frame[0] & 0xff) != 0x55 || (frame[1] & 0xff) != 0xAA
                || (frame[2] & 0xff) + (frame[3] & 0xff) * 256 != frame.length
                || crc(frame, 0, 4) != u16(frame, 4) || crc(frame, 0, frame.length - 2) != u16(frame, frame.length - 2)) {
            return;
        }
        int header = frame[8], command = frame[9];
        byte[] in = Arrays.copyOfRange(frame, 12, frame.length - 2);
        if (header == APP) {
            switch (command) {
                case 0x01: alarm = in[0]; reply(frame, alarm); break;
                case 0x03: sensitivity = in[0]; reply(frame, sensitivity); break;
                case 0x05: volume = in[0]; reply(frame, volume); break;
                case 0x02: position = in[0] & 0xff; reply(frame, position); break;
                case 0x09: carType = in[0]; reply(frame, carType); break;
                case 0x08: speed = u16(in, 0); reply(frame, in[0], in[1]); break;
                case 0x07:
                    if (in[0] == 1 && calibrating == 0) {
                        calibrating = 1;
                        radio.postDelayed(sendPosition, 1000);
                    } else if (in[0] == 2) {
                        calibrating = 0;
                    }
                    reply(frame, calibrating);
                    break;
                case 0x06: reply(frame, 1); sendPicture(); break;
                case 0x0a:
                    autoPicture = in[0];
                    reply(frame, autoPicture);
                    if (autoPicture == 1) {
                        sendPicture();
                    }
                    break;
                default: break;
            }
        } else if (header == NORMAL) {
            switch (command) {
                case 0x02:
                    reply(frame, version[0], version[1], version[2], version[3]);
                    if (in.length == 0) {
                        send(frame(DEDICATE, 0x01, 0, alarm, sensitivity, 0, 0, volume, pulseWidth % 256, pulseWidth / 256));
                    }
                    break;
                case 10:
                    int end = 0;
                    while (end < in.length && in[end] != 0) {
                        end++;
                    }
                    name = new String(in, 0, end, StandardCharsets.US_ASCII);
                    shadowOf(device).setName(name);
                    reply(frame, Arrays.copyOf(in, in.length));
                    break;
                case 0x0C: pulseWidth = u16(in, 0); reply(frame, in[0], in[1]); break;
                default: break;
            }
        }
    }

    private final Runnable sendPosition = new Runnable() {
        @Override
        public void run() {
            if (calibrating == 0 || gatt == null) {
                return;
            }
            ByteBuffer data = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
            for (int value : box) {
                data.putInt(value);
            }
            data.put((byte) box.length);
            send(frame(DEDICATE, 0x03, 0, data.array()));
            radio.postDelayed(this, 1000);
        }
    };

    private void reply(byte[] request, int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            payload[i] = (byte) values[i];
        }
        reply(request, payload);
    }

    private void reply(byte[] request, byte[] payload) {
        send(frame(request[8], request[9], 1, payload));
    }

    /** A whole frame from this device: the header kind, the command, the reply flag and the payload. */
    public static byte[] frame(int header, int command, int flag, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return frame(header, command, flag, bytes);
    }

    public static byte[] frame(int header, int command, int flag, byte[] payload) {
        byte[] frame = new byte[14 + payload.length];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) frame.length;
        frame[3] = (byte) (frame.length >> 8);
        putU16(frame, 4, crc(frame, 0, 4));
        frame[6] = 0x02;
        frame[7] = 0x03;
        frame[8] = (byte) header;
        frame[9] = (byte) command;
        frame[10] = 0x01;
        frame[11] = (byte) flag;
        System.arraycopy(payload, 0, frame, 12, payload.length);
        putU16(frame, frame.length - 2, crc(frame, 0, frame.length - 2));
        return frame;
    }

    /** Sends a frame as the link carries it: in notifications of at most 20 bytes. */
    public void send(byte[] frame) {
        for (int start = 0; start < frame.length; start += PACKET) {
            notify(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + PACKET)));
        }
    }

    private void notify(byte[] packet) {
        if (gatt == null || !notifying) {
            return;
        }
        notify.setValue(packet);
        app.onCharacteristicChanged(gatt, notify, packet);
    }

    /** Takes a picture (a small image that it encodes as PNG) and sends it in numbered packets. */
    private void sendPicture() {
        // The picture is a fixed 48 by 36 pattern drawn here and encoded as PNG, not an image from
        // a camera, so every request gets the same picture.
        BufferedImage image = new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int shade = (x * 37 + y * 91 + x * y * 13) & 0xff;
                image.setRGB(x, y, (x * 5) << 16 | shade << 8 | (y * 7));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] data = png.toByteArray();
        int count = Math.max(101, (data.length + 14) / 15);
        for (int index = 0; index < count; index++) {
            byte[] packet = new byte[PACKET];
            packet[0] = (byte) 0xA5;
            packet[1] = (byte) (count >> 8);
            packet[2] = (byte) count;
            packet[3] = (byte) (index >> 8);
            packet[4] = (byte) index;
            int from = index * 15;
            if (from < data.length) {
                System.arraycopy(data, from, packet, 5, Math.min(15, data.length - from));
            }
            notify(packet);
        }
    }

    private static int crc(byte[] bytes, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8401 : crc >>> 1;
            }
        }
        return crc;
    }

    private static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xff) + (bytes[at + 1] & 0xff) * 256;
    }

    private static void putU16(byte[] bytes, int at, int value) {
        bytes[at] = (byte) value;
        bytes[at + 1] = (byte) (value >> 8);
    }
}
