/*
 * Shows the driver's detected face box inside a camera frame and drives calibration and picture
 * capture on a connected device. Each command is built by ByteUtil.getAPPSendWriteData and sent
 * through drivermateService.sendCommendOfDevice, but results come back later as messages on the
 * fragment's handler, which onCreateView registers with the service. The handler acts only while
 * Config.currentFragmentID is nav_position, and it uses views found in onCreateView, so that
 * method must run before any reply arrives. State shared with the rest of the app lives in Config:
 * isCheckStatus chooses between starting and finishing calibration, and mPicButtonStatus records
 * whether automatic capture is on.
 */
package com.dortavan.swddc;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavan.swddc.ble.ActionCallback;
import com.dortavan.swddc.ble.DrivermateService;
import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;

public class RealtimePositionFragment extends Fragment {
    /**
     * Default box size set in onCreateView: 260 high and, after setDriverPosition widens it, 317
     * wide.
     */
    private static final int STANDARD_WITH = 260;
    private static final int STANDARD_HEIGHT = 260;

    /**
     * Calibration sub-commands, sent as the one payload byte of command cmdGotPosition.
     * CHECK_CALIBRATION is also matched as byte 0 of a reply; START_CALIBRATION is an int and is
     * cast to byte where it is sent.
     */
    private static final int START_CALIBRATION = 1;
    private static final byte FINISHED_CALIBRATION = 2;
    private static final byte CHECK_CALIBRATION = 3;
    /**
     * Command codes passed as the first argument of getAPPSendWriteData.
     */
    private static final byte GET_PICTURE = 6;
    private static final byte AUTO_GET_PICTURE = 10;


    private static final int STANDARD_LEFT = 190;
    private static final int STANDARD_TOP = 60;

    private Button driver_position_control;
    private Button get_picture_bt;
    private Button auto_get_picture_bt;
    private Button auto_get_picture_stop_bt;


    private ImageView driver_realtime_position;
    private TextView adjust_camera_position;

    private View view;
    private DrivermateService drivermateService;

    private int testId = 1;
    /**
     * Calibration command code; the handler also matches it against byte 1 of a reply.
     */
    private int cmdGotPosition = 7;

    /**
     * Built with no Looper argument, so messages and the delayed Runnable run on the looper of the
     * thread that constructs the fragment.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (Config.currentFragmentID == R.id.nav_position) {
                if (msg.what == DrivermateService.MSG_POSITION_DATA_UPDATE) {
                    int[] currentPositionData = msg.getData().getIntArray(DrivermateService.MSG_POSITION_DATA);
                    // The array is read as left, top, right, bottom, and all four zero means no
                    // face was found, so only the camera hint is shown. For {100, 50, 300, 250}
                    // the box becomes 200 by 200 at margins 100, 50, and setDriverPosition widens
                    // it to 244.
                    if (currentPositionData[0] == 0 && currentPositionData[1] == 0 && currentPositionData[2] == 0 && currentPositionData[3] == 0) {
                        adjust_camera_position.setVisibility(View.VISIBLE);
                    } else {
                        driver_realtime_position.setVisibility(View.VISIBLE);
                        setDriverPosition((currentPositionData[2] - currentPositionData[0]), (currentPositionData[3] - currentPositionData[1]), currentPositionData[0], currentPositionData[1]);
                        adjust_camera_position.setVisibility(View.GONE);
                    }
                } else if (msg.what == DrivermateService.MSG_RES_RETURN_DATA_UPDATE) {
                    byte[] currentPositionStatusData = msg.getData().getByteArray(DrivermateService.MSG_RES_RETURN_DATA);

                    // The one-second delay means Config.isCheckStatus is read when the Runnable
                    // runs, not when the reply arrives.
                    if (currentPositionStatusData[0] == CHECK_CALIBRATION && currentPositionStatusData[1] == cmdGotPosition) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // While isCheckStatus is true the button offers finishing,
                                // matching the click handler, which then sends
                                // FINISHED_CALIBRATION.
                                if (Config.isCheckStatus) {
                                    driver_realtime_position.setImageDrawable(getResources().getDrawable(R.drawable.face));
                                    driver_position_control.setText(R.string.calibration_finished);
                                } else {
                                    adjust_camera_position.setVisibility(View.GONE);
                                    driver_position_control.setText(R.string.realtime_position_start);
                                    driver_realtime_position.setImageDrawable(getResources().getDrawable(R.drawable.face));
                                }
                            }
                        }, 1000);
                    }
                } else if (msg.what == DrivermateService.MSG_GET_PICTURE_SUCCESS) {
                    byte[] picture = msg.getData().getByteArray(DrivermateService.MSG_RES_PICTURE_DATA);
                    // A null result means the bytes did not decode, and the message is then
                    // ignored; the same bytes are decoded a second time below for display.
                    if (ByteUtil.Bytes2Bitmap(picture) != null) {
                        driver_realtime_position.setVisibility(View.VISIBLE);
                        //设置图片的缩放
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(ByteUtil.getZoomImage(ByteUtil.Bytes2Bitmap(picture), 640, 480));
                        // Each picture is saved as a PNG named from the current time, in
                        // Config.imagePath under external storage.
                        String folder = Environment.getExternalStorageDirectory().getPath() + Config.imagePath;
                        ByteUtil.createFile(folder);
                        String fileName = folder + ByteUtil.ms2Date(System.currentTimeMillis()) + ".png";
                        ByteUtil.saveBitmapToSDCard(bitmapDrawable.getBitmap(), fileName);
                        driver_realtime_position.setImageDrawable(bitmapDrawable);
                        // The 640 by 480 picture is laid out 782 wide after the 11/9 widening,
                        // shifted 70 pixels left.
                        setDriverPosition(640, 480, -70, 0);
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_position, container, false);

        // MainActivity.mainActivity and its service must exist before this view is built.
        drivermateService = MainActivity.mainActivity.getDrivermateService();


        // Without this registration the service's replies would not reach this fragment's handler.
        drivermateService.setNotifyHandler(handler);

        driver_realtime_position = view.findViewById(R.id.driver_realtime_position);

        get_picture_bt = view.findViewById(R.id.get_picture_bt);
        auto_get_picture_bt = view.findViewById(R.id.auto_get_picture_bt);
        auto_get_picture_stop_bt = view.findViewById(R.id.auto_get_picture_stop_bt);


        adjust_camera_position = view.findViewById(R.id.adjust_camera_position);


        adjust_camera_position.setText(getString(R.string.adjust_camera) + " " + Config.DriverNewDeviceName + getString(R.string.adjust_camera_end));
        adjust_camera_position.setVisibility(View.GONE);

        get_picture_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicture(GET_PICTURE);
                // The old box stays hidden until MSG_GET_PICTURE_SUCCESS shows it again with the
                // new picture.
                driver_realtime_position.setVisibility(View.GONE);
            }
        });

        auto_get_picture_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: status 0 sends 1 to start automatic capture, and any other status sends
                // 0 to stop it.
                byte picBtStatus = Config.mPicButtonStatus == 0 ? (byte) 1 : 0;
                autoGetPicture(picBtStatus);
            }
        });

        auto_get_picture_stop_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success setPicButtonColor(0) resets the buttons; a failure leaves them
                // unchanged.
                stoAautoGetPicture((byte) 0);
            }
        });


        // Placeholder box shown until the first position data arrives.
        setDriverPosition(STANDARD_WITH, STANDARD_HEIGHT, 160, 72);
        // Asks the device for its calibration state; the answer comes back as
        // MSG_RES_RETURN_DATA_UPDATE.
        setCalibrationPositionStatus(CHECK_CALIBRATION);


        //开始校准
        driver_position_control = view.findViewById(R.id.driver_position_control);
        driver_position_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driver_realtime_position.setVisibility(View.GONE);
                // Config.isCheckStatus decides which sub-command the same button sends.
                if (!Config.isCheckStatus) {
                    setCalibrationPositionStatus((byte) START_CALIBRATION);
                } else {
                    setCalibrationPositionStatus(FINISHED_CALIBRATION);
                }
            }
        });


        Button install_guideline_bt = view.findViewById(R.id.install_guideline_bt);
        install_guideline_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GuidelineActivity.class);
                getActivity().startActivity(intent);
            }
        });


        return view;
    }

    /**
     * Button state and Config.mPicButtonStatus change only while the service reports a connection.
     * A status of 1 means capture is running: the toggle offers stopping and the stop button turns
     * white. Any other value also clears Config.isStartGetPictureData.
     */
    private void setPicButtonColor(int autoGetPictureStatus) {

        if (drivermateService.getConnectedStatus()) {
            Config.mPicButtonStatus = autoGetPictureStatus;
            if (autoGetPictureStatus == 1) {
                auto_get_picture_bt.setText(getResources().getString(R.string.stop_auto_get_picture));
                auto_get_picture_stop_bt.setTextColor(getResources().getColor(R.color.title_white));
                driver_realtime_position.setVisibility(View.GONE);
            } else {
                Config.isStartGetPictureData = false;
                auto_get_picture_bt.setText(getResources().getString(R.string.auto_get_picture));
                auto_get_picture_stop_bt.setTextColor(getResources().getColor(R.color.titleBlack));
            }
        }


    }

    private void stoAautoGetPicture(final byte autoGetPicture) {
        byte[] autoGetPictureData = getSendAutoGetPictureData(autoGetPicture);
        drivermateService.sendCommendOfDevice(autoGetPictureData, new ActionCallback() {

            @Override
            public void onSuccess(Object data) {
                setPicButtonColor(0);
            }

            @Override
            public void onFail(int errorCode, String error) {
            }
        });
    }

    private void autoGetPicture(final byte autoGetPicture) {
        byte[] autoGetPictureData = getSendAutoGetPictureData(autoGetPicture);
        drivermateService.sendCommendOfDevice(autoGetPictureData, new ActionCallback() {

            @Override
            public void onSuccess(Object data) {
                // Passes the byte that was sent, so the buttons reflect what the device accepted.
                setPicButtonColor(autoGetPicture);
            }

            @Override
            public void onFail(int errorCode, String error) {
            }
        });
    }

    private byte[] getSendAutoGetPictureData(byte autoGetPicture) {
        // The payload is one byte: 1 starts automatic capture and 0 stops it.
        return ByteUtil.getAPPSendWriteData(AUTO_GET_PICTURE, 1, new byte[]{autoGetPicture});
    }


    /**
     * Requests one picture. The picture itself arrives later as MSG_GET_PICTURE_SUCCESS, not
     * through this callback.
     */
    private void getPicture(byte autoGetPicture) {
        byte[] pictureData = getSendPictureData();
        drivermateService.sendCommendOfDevice(pictureData, new ActionCallback() {

            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String error) {
            }
        });
    }

    private byte[] getSendPictureData() {
        // A single picture request carries an empty payload.
        return ByteUtil.getAPPSendWriteData(GET_PICTURE, 1, new byte[]{});
    }


    private void setCalibrationPositionStatus(byte calibrationStatus) {
        byte[] positionData = getSendCalibrationnData(calibrationStatus);
        drivermateService.sendCommendOfDevice(positionData, new ActionCallback() {

            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String error) {
            }
        });
    }

    private byte[] getSendCalibrationnData(byte calibrationStatus) {
        // For example, CHECK_CALIBRATION produces command 7 with payload {3}.
        return ByteUtil.getAPPSendWriteData(cmdGotPosition, 1, new byte[]{calibrationStatus});
    }

    private void setDriverPosition(int driverWith, int driverHeight, int driverLeft, int driverTop) {
        // The width is multiplied before the integer division so that little is lost: 260 * 11 =
        // 2860, and 2860 / 9 = 317, truncated. NO_GRAVITY makes the margins place the box from the
        // top-left corner.
        FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(driverWith * 11 / 9, driverHeight);
        linearParams.gravity = Gravity.NO_GRAVITY;
        linearParams.leftMargin = driverLeft;
        linearParams.topMargin = driverTop;
        driver_realtime_position.setLayoutParams(linearParams);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Sends the finish command whenever the fragment is destroyed, whatever the current
        // calibration state.
        setCalibrationPositionStatus(FINISHED_CALIBRATION);
        // The delayed redraw after a calibration reply needs this fragment, so it goes with it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
