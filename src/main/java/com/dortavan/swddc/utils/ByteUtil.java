/*
 * Static helpers for a byte-oriented device protocol: big- and little-endian integer packing, hex
 * text, a table-driven 16-bit CRC and builders for command frames, plus image, file, date and
 * soft-keyboard utilities. The frame builders share one layout: a 4-byte lead holding the total
 * length, a CRC over those 4 bytes, six command bytes, an optional payload, and a CRC over
 * everything before it. crc16_head_check is the single CRC routine, so frames built here pass
 * checkData. The only state is the CRC table and the password prefix.
 */
package com.dortavan.swddc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ByteUtil {
    /**
     * int到byte[] 由高位到低位
     *
     * @param arg 需要转换的int
     * @return 转换后的byte[]
     */
    public static byte[] int2Byte(int arg) {
        // Shifts by 24, 16, 8 and 0 bits for i = 0..3, so 0x12345678 becomes {0x12, 0x34, 0x56,
        // 0x78}; negative ints keep their two's-complement bytes.
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) ((arg >> ((3 - i) * 8)) & 0xFF);
        }
        return result;
    }

    /**
     * Reads b[0..3] big-endian into a long so the top bit is not a sign, e.g. {0xFF, 0xFF, 0xFF,
     * 0xFF} gives 4294967295; needs at least 4 bytes and ignores any beyond.
     */
    public static final long unsignedIntToLong(byte[] b) {
        long i = 0;
        i |= b[0] & 0xff;
        i <<= 8;
        i |= b[1] & 0xff;
        i <<= 8;
        i |= b[2] & 0xff;
        i <<= 8;
        i |= b[3] & 0xff;
        return i;
    }

    /**
     * Reads b[0..1] big-endian without sign, e.g. {0x12, 0x34} gives 4660 and {0xFF, 0xFF} gives
     * 65535.
     */
    public static final int unsignedShortToInt(byte[] b) {
        int i = 0;
        i |= b[0] & 0xff;
        i <<= 8;
        i |= b[1] & 0xff;
        return i;
    }

    /**
     * Little-endian 4-byte read with res[0] lowest; shifting res[2] left then unsigned right puts
     * it in bits 16 to 23 with no sign bits, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    public static int byte2int(byte[] res) {
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
    }

    //按大字节序将从offset开始的length个字节合成int
    public static int bytes2Int(byte[] src, int offset, int length) {
        // Decrementing length inside the shift gives the first byte the largest shift, e.g. {0x01,
        // 0x02} with offset 0 and length 2 gives 0x0102 = 258; adding acts like OR because each
        // byte lands in its own 8 bits.
        int value = 0;
        int n = offset + length;
        for (int i = offset; i < n; i++) {
            value += (src[i] & 0xff) << (8 * --length);
        }
        return value;

    }

    // byte数组转换为int，小字节序，直接将bytesresult的内容转int
    public static int byte2int(byte[] bytesresult, int byteslength) {
        // Any length other than 1 to 4 leaves the result 0; with length 2, {0x34, 0x12} gives
        // 0x1234.
        int bigNum = 0;
        switch (byteslength) {
            case 1:
                bigNum = (0 << 24) | (0 << 16) | (0 << 8)
                        | (bytesresult[0] & 0xFF);
                break;
            case 2:
                bigNum = (0 << 24) | (0 << 16) | ((bytesresult[1] & 0xFF) << 8)
                        | (bytesresult[0] & 0xFF);
                break;
            case 3:
                bigNum = ((bytesresult[2] & 0xFF) << 16)
                        | ((bytesresult[1] & 0xFF) << 8) | (bytesresult[0] & 0xFF);
                break;
            case 4:
                bigNum = ((bytesresult[3] & 0xFF) << 24)
                        | ((bytesresult[2] & 0xFF) << 16)
                        | ((bytesresult[1] & 0xFF) << 8)
                        | (bytesresult[0] & 0xFF);
                break;
        }
        return bigNum;
    }

    // byte数组转换为int，大字节序，需要将其逆序再转成数字
    public static int byte2intL(byte[] bytesresult, int byteslength) {
        // Mirror of byte2int with bytesresult[0] as the most significant byte, so {0x12, 0x34}
        // with length 2 gives 0x1234; other lengths return 0.
        int bigNum = 0;
        switch (byteslength) {
            case 1:
                bigNum = (0 << 24) | (0 << 16) | (0 << 8)
                        | (bytesresult[0] & 0xFF);
                break;
            case 2:
                bigNum = (0 << 24) | (0 << 16) | ((bytesresult[0] & 0xFF) << 8)
                        | (bytesresult[1] & 0xFF);
                break;
            case 3:
                bigNum = ((bytesresult[0] & 0xFF) << 16)
                        | ((bytesresult[1] & 0xFF) << 8) | (bytesresult[2] & 0xFF);
                break;
            case 4:
                bigNum = ((bytesresult[0] & 0xFF) << 24)
                        | ((bytesresult[1] & 0xFF) << 16)
                        | ((bytesresult[2] & 0xFF) << 8)
                        | (bytesresult[3] & 0xFF);
                break;
        }
        return bigNum;
    }

    /**
     * Null or empty input returns null, not text. Each byte is masked to 0..255 and padded to two
     * lowercase hex digits, so {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Same as the array form, with b1 as the high byte, so (0x01, 0x00) gives 256.
     */
    public static final int unsignedShortToInt(byte b1, byte b2) {
        int i = 0;
        i |= b1 & 0xff;
        i <<= 8;
        i |= b2 & 0xff;
        return i;
    }

    // 查表CRC校验用的表
    private static int[] CRC16Table = new int[]
            {0, 63737, 63985, 264, 64481, 792, 528, 64233, 65473, 1848, 1584, 65225, 1056,
                    64729, 64977, 1320, 63361, 3960, 3696, 63113, 3168, 62617, 62865, 3432, 2112, 61625, 61873, 2376, 62369,
                    2904, 2640, 62121, 59137, 8184, 7920, 58889, 7392, 58393, 58641, 7656, 6336, 57401, 57649, 6600, 58145,
                    7128, 6864, 57897, 4224, 59513, 59761, 4488, 60257, 5016, 4752, 60009, 61249, 6072, 5808, 61001, 5280,
                    60505, 60753, 5544, 50689, 16120, 16368, 50953, 15840, 50457, 50193, 15592, 14784, 49465, 49201, 14536,
                    49697, 15064, 15312, 49961, 12672, 51577, 51313, 12424, 51809, 12952, 13200, 52073, 52801, 14008, 14256,
                    53065, 13728, 52569, 52305, 13480, 8448, 55801, 55537, 8200, 56033, 8728, 8976, 56297, 57025, 9784, 10032,
                    57289, 9504, 56793, 56529, 9256, 54913, 11896, 12144, 55177, 11616, 54681, 54417, 11368, 10560, 53689,
                    53425, 10312, 53921, 10840, 11088, 54185, 33793, 31992, 32240, 34057, 32736, 34585, 34321, 32488, 31680,
                    33593, 33329, 31432, 32801, 30936, 31184, 33065, 29568, 35705, 35441, 29320, 34913, 28824, 29072, 35177,
                    35905, 29880, 30128, 36169, 30624, 36697, 36433, 30376, 25344, 39929, 39665, 25096, 39137, 24600, 24848,
                    39401, 40129, 25656, 25904, 40393, 26400, 40921, 40657, 26152, 38017, 27768, 28016, 38281, 28512, 38809,
                    38545, 28264, 27456, 37817, 37553, 27208, 37025, 26712, 26960, 37289, 16896, 47865, 48113, 17160, 47585,
                    16664, 16400, 47337, 48577, 17720, 17456, 48329, 17952, 48857, 49105, 18216, 46465, 19832, 19568, 46217,
                    20064, 46745, 46993, 20328, 19008, 45753, 46001, 19272, 45473, 18776, 18512, 45225, 42241, 24056, 23792,
                    41993, 24288, 42521, 42769, 24552, 23232, 41529, 41777, 23496, 41249, 23000, 22736, 41001, 21120, 43641,
                    43889, 21384, 43361, 20888, 20624, 43113, 44353, 21944, 21680, 44105, 22176, 44633, 44881, 22440};

    /**
     * Prefix that getInitPassword places before a device code.
     */
    private static String NumberStr = "44";

    /**
     * Table-driven CRC starting from 0: each byte is XORed with the low byte of crc to pick a
     * CRC16Table entry, which is XORed with crc shifted right by 8. Masking keeps crc in 16 bits
     * while table entries stay below 65536. The two result bytes are low then high, e.g. crc
     * 0x1234 gives {0x34, 0x12}, the same order checkData compares.
     */
    private static byte[] crc16_head_check(byte[] data) {
        int crc = 0;
        int a, i = 0;
        while (i < data.length) {
            a = (((crc) & 0xff) ^ (data[i] & 0xff));
            crc = (((crc >> 8) & 0xff) ^ CRC16Table[a]);
            i++;
        }
        byte[] crc_16 = new byte[2];
        crc_16[0] = (byte) (crc % 256);
        crc_16[1] = (byte) (crc / 256);
        return crc_16;
    }

    //得到透传读取字节
    public static byte[] getReadData(int header, int data_type, int sensor_type) {
        // Builds a fixed 14-byte read request in which header, data_type and sensor_type keep only
        // their low 8 bits: bytes 0-3 are lead and length, 4-5 the CRC of bytes 0-3, 6-11 command
        // fields, 12-13 the CRC of bytes 0-11.
        byte check_ble[] = new byte[14];
        byte check_crc_16[];
        byte check_normal[] = new byte[4];
        byte check_crc[];
        check_ble[0] = (byte) 0x55;//头
        check_ble[1] = (byte) 0xaa;
        check_ble[2] = (byte) 0x0e;//长度
        check_ble[3] = (byte) 0x00;
        for (int i = 0; i < check_normal.length; i++) {
            check_normal[i] = check_ble[i];//头合并校验
        }
        // The lead CRC can be computed before the rest of the frame is filled because it covers
        // only bytes 0 to 3.
        check_crc = crc16_head_check(check_normal);
        check_ble[4] = check_crc[0];//头校验
        check_ble[5] = check_crc[1];
        check_ble[6] = (byte) 0x02;//CMD_VERSION 版本号
        check_ble[7] = (byte) 0x03;//CMD_TYPE
        check_ble[8] = (byte) header;//数据头
        check_ble[9] = (byte) data_type;//数据类型
        check_ble[10] = (byte) sensor_type;//传感器类型
        check_ble[11] = (byte) 0x00;//校验帧 前字全部 已无 空

        // The full-frame CRC has to come last, after bytes 6 to 11 are set, since it covers all of
        // them.
        byte check[] = new byte[12];
        for (int i = 0; i < check.length; i++) {
            check[i] = check_ble[i];
        }
        check_crc_16 = crc16_head_check(check);
        check_ble[12] = check_crc_16[0];//校验帧  前字全部 校验
        check_ble[13] = check_crc_16[1];//校验帧  前字全部 校验
        return check_ble;
    }

    /**
     * 获取发送到蓝牙的指令
     *
     * @param header        数据类型
     * @param sensorType    传感器类型
     * @param writeSendData 需要写的内容
     * @return 带头校验和整帧校验的指令
     */
    public static byte[] getAPPSendWriteData(int header, int sensorType, byte[] writeSendData) {
        // The frame is 14 bytes plus the payload, e.g. a 3-byte payload gives 17; an empty payload
        // gives 14 and a null one throws NullPointerException here.
        byte check_ble[] = new byte[12 + writeSendData.length + 2];
        byte check_crc_16[];
        byte check_normal[] = new byte[12 + writeSendData.length];
        byte check_head[] = new byte[4];
        byte check_crc[];
        check_ble[0] = (byte) 0x55;//头
        check_ble[1] = (byte) 0xaa;
        // Only the low 8 bits of the total length fit in this byte, and byte 3 stays 0.
        check_ble[2] = (byte) (check_ble.length);//长度
        check_ble[3] = (byte) 0x00;
        for (int i = 0; i < check_head.length; i++) {
            check_head[i] = check_ble[i];//头合并校验
        }
        check_crc = crc16_head_check(check_head);
        check_ble[4] = check_crc[0];//头校验
        check_ble[5] = check_crc[1];
        check_ble[6] = (byte) 0x02;//CMD_VERSION 版本号
        check_ble[7] = (byte) 0x03;//CMD_TYPE
        // Unlike getReadData, the header argument goes into byte 9 while byte 8 is fixed;
        // getNormalSendWriteData differs from this method only in this byte.
        check_ble[8] = (byte) 0x03;//数据头
        check_ble[9] = (byte) header;//数据类型
        check_ble[10] = (byte) sensorType;//传感器类型
        check_ble[11] = (byte) 0x00;//校验帧 前字全部 已无 空

        for (int i = 0; i < writeSendData.length; i++) {
            check_ble[12 + i] = writeSendData[i];
        }

        // The payload must already be copied in when this snapshot is taken, so that the trailing
        // CRC covers it.
        for (int i = 0; i < check_normal.length; i++) {
            check_normal[i] = check_ble[i];//整帧合并校验
        }

        check_crc_16 = crc16_head_check(check_normal);
        check_ble[12 + writeSendData.length] = check_crc_16[0];//校验帧  前字全部 校验
        check_ble[12 + writeSendData.length + 1] = check_crc_16[1];//校验帧  前字全部 校验
        return check_ble;
    }

    /**
     * Same frame layout and checks as getAPPSendWriteData, with byte 8 set to 0x01 instead of
     * 0x03.
     */
    public static byte[] getNormalSendWriteData(int header, int sensorType, byte[] writeSendData) {
        byte check_ble[] = new byte[12 + writeSendData.length + 2];
        byte check_crc_16[];
        byte check_normal[] = new byte[12 + writeSendData.length];
        byte check_head[] = new byte[4];
        byte check_crc[];
        check_ble[0] = (byte) 0x55;//头
        check_ble[1] = (byte) 0xaa;
        check_ble[2] = (byte) (check_ble.length);//长度
        check_ble[3] = (byte) 0x00;
        for (int i = 0; i < check_head.length; i++) {
            check_head[i] = check_ble[i];//头合并校验
        }
        check_crc = crc16_head_check(check_head);
        check_ble[4] = check_crc[0];//头校验
        check_ble[5] = check_crc[1];
        check_ble[6] = (byte) 0x02;//CMD_VERSION 版本号
        check_ble[7] = (byte) 0x03;//CMD_TYPE
        check_ble[8] = (byte) 0x01;//数据头
        check_ble[9] = (byte) header;//数据类型
        check_ble[10] = (byte) sensorType;//传感器类型
        check_ble[11] = (byte) 0x00;//校验帧 前字全部 已无 空

        for (int i = 0; i < writeSendData.length; i++) {
            check_ble[12 + i] = writeSendData[i];
        }

        for (int i = 0; i < check_normal.length; i++) {
            check_normal[i] = check_ble[i];//整帧合并校验
        }

        check_crc_16 = crc16_head_check(check_normal);
        check_ble[12 + writeSendData.length] = check_crc_16[0];//校验帧  前字全部 校验
        check_ble[12 + writeSendData.length + 1] = check_crc_16[1];//校验帧  前字全部 校验
        return check_ble;
    }

    /**
     * Adds all bytes as unsigned values and writes the lowest a bytes of the sum big-endian, e.g.
     * msg {0xFF, 0x02} with a = 2 gives {0x01, 0x01}.
     */
    private byte[] SumCheck(byte[] msg, int a) {
        byte[] bytes = new byte[a];
        long SumCheck = 0;

        for (byte b : msg) {
            long mSum = b & 0xff;
            SumCheck += mSum;
        }
        for (int i = 0; i < a; i++) {
            bytes[a - i - 1] = (byte) ((SumCheck >> (i * 8)) & 0xff);
        }


        return bytes;
    }

    /**
     * Treats the last two bytes as the CRC, low byte first, of everything before them, so any
     * frame built above passes; input shorter than 2 bytes throws NegativeArraySizeException.
     */
    public static boolean checkData(byte[] data) {
        boolean check = false;
        byte[] crc_16;
        byte[] data_head = new byte[data.length - 2];
        for (int i = 0; i < data_head.length; i++) {
            data_head[i] = data[i];
        }
        crc_16 = crc16_head_check(data_head);

        if ((crc_16[0] == data[data.length - 2]) && (crc_16[1] == data[data.length - 1])) {
            check = true;
        }
        return check;
    }

    public static void byte2image(byte[] data, String path) {
        // Inputs under 3 bytes or an empty path are dropped silently; write failures are printed,
        // not thrown.
        if (data.length < 3 || path.equals("")) return;// 判断输入的byte[]是否正确
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream imageOutput = new FileOutputStream(new File(path))) {// 打开输出流
            imageOutput.write(data, 0, data.length);// 将byte[]写入文件
            System.out.println("Make Picture success,Please find image in " + path);
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
            ex.printStackTrace();
        }
    }

    public static Bitmap Bytes2Bitmap(byte[] data) {
        // Empty input returns null, and BitmapFactory also returns null for bytes it cannot
        // decode.
        if (data.length != 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            return null;
        }
    }

    /**
     * Stretches to the exact target size without keeping the aspect ratio; a null or recycled
     * bitmap or a non-positive target returns null.
     */
    public static Bitmap getZoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        if (newWidth <= 0 || newHeight <= 0) {
            return null;
        }

        // 获取这个图片的宽和高
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The whole source area is used, and filter true smooths the scaled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width,
                (int) height, matrix, true);
    }

    /**
     * 保存bitmap到SDCard
     */
    public static void saveBitmapToSDCard(Bitmap bitmap, String filepath) {

        // Any existing file is deleted first and then rewritten as PNG; errors are printed, not
        // thrown.
        File file = new File(filepath);
        if (file.exists()) {//如果已存在文件,则删除
            file.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);// 把数据写入文件
            fos.close();
            System.out.println("----------save success-------------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createFile(String filepath) {
        // 路径中带"."的建文件，否则建文件夹
        int index = filepath.indexOf(".");
        File file = new File(filepath);

        if (index != -1) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("创建了文件");
        } else {
            file.mkdir();
            System.out.println("创建了文件夹");
        }

    }

    /**
     * 保存图片到SD卡上
     */
    public static void saveBitmapToSD(Bitmap bitmap) {
        // The file name is imagePath plus the current time in milliseconds, so saves at least 1 ms
        // apart get distinct names; the folder must already exist or a FileNotFoundException is
        // printed.
        long currentTimeMillis = System.currentTimeMillis();
        File extFile = new File(Environment
                .getExternalStorageDirectory(), Config.imagePath + currentTimeMillis + ".jpg");

        System.out.println(Environment.getExternalStorageState() + "/Cool/000000000000000000000000000");
        try {
            FileOutputStream fos = new FileOutputStream(extFile);
            // JPEG at quality 90, flushed before the stream is closed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static String ms2Date(long _ms) {
        Date date = new Date(_ms);
        // Formats in the default locale and time zone, e.g. 0 gives "1970-01-01 00:00:00" when the
        // zone is UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    public static void showInput(EditText et, Context context) {
        // Focus is requested first so that the keyboard attaches to this field.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

    }

    public static void hideInput(Activity act) {
        InputMethodManager imm = (InputMethodManager) act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window content exists, and then nothing is hidden.
        View v = act.getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * The initial password is NumberStr followed by deviceCode as given.
     */
    public static String getInitPassword(String deviceCode) {
        return NumberStr + deviceCode;
    }
}
