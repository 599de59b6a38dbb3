/*
 * Drives the device home screen for a Bluetooth LE device reached through DrivermateService:
 * connection status, a 4-digit login, renaming the device, and two groups of switches that write a
 * driver type and a driver position to it. User actions go through sendCommendOfDevice, and the
 * service reports connection changes and device replies as Messages to the shared handler, which
 * updates the labels and switches. Each type or position write arms a 3-second fail timeout on the
 * handler, which a matching device reply cancels; either way a hide runnable clears the "updating"
 * label 3 seconds later. Switch states are rebuilt from Config.car_type and Config.pos_info, and
 * only once login succeeded and the device has confirmed a value. onCreateView must run initView
 * before initBluetoothView, because the latter uses login_fl, which initView looks up.
 */
package com.dortavan.swddc;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.swddc.ble.ActionCallback;
import com.dortavan.swddc.ble.DrivermateService;
import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;

/**
 * Acts as the ActionCallback passed to startConnectDevice, so onSuccess and onFail at the end of
 * the class report the outcome of each connection attempt started here.
 */
public class DeviceHomeFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        ActionCallback
{
    private EditText login;
    private Switch left_driver_rb,right_driver_rb,left_of_driver_rb,header_of_driver_rb,
            right_of_driver_rb;
    private Button password_input_bt,driver_note,bluetooth_connect_bt;
    private ImageView bluetooth_connect_iv;
    private TextView home_driver_type_updating ,home_driver_position_updating;
    private boolean isCheck = false;
    private String TAG = DeviceHomeFragment.class.getSimpleName();
    /**
     * Delay in milliseconds (3000) before an "updating"/"finished"/"failed" label is hidden again.
     */
    private long UpdateUITime = 3 * 1000;
    private int cmdReName = 10; //改名cmd
    /**
     * Command ids for the position and driver-type writes; the handler's reply case 3 compares
     * resData[1] against them to tell which write the device answered.
     */
    private byte cmdPosType= 2;
    private byte cmdType = 9;
    private BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
    /**
     * Each is set only when the device confirms the matching write, and together they decide which
     * switch groups updateSwichView and updateFailSwitch may resync.
     */
    private boolean isSelectedPosition = false;
    private boolean isSelectedDriverType = false;
    /**
     * Every UI-changing callback in this class funnels through this handler, and its messages run
     * on the looper of the thread that built the fragment. The service gets it in onCreateView
     * through setNotifyHandler, and the runnables below are posted to and removed from it.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            //当前界面被关闭，不处理Message
            if (!isAdded())
            {
                // A message can still arrive after the fragment is detached, when getString and
                // getActivity would no longer work, so it is dropped.
                return;
            }

            // The icon colour tells "adapter on but failed" (red) apart from "adapter off"
            // (yellow).
            if (msg.what == DrivermateService.MSG_DEVICE_DISCONNECT)//connection failed
            {
                // The rename button and the login frame only make sense while connected, so both
                // are hidden whatever the adapter state.
                driver_note.setVisibility(View.GONE);
                login_fl.setVisibility(View.GONE);
                if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
                {
                    bluetooth_connect_bt.setText(getString(R.string.connect_status_failed));
                    bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.red_warn));
                    bluetooth_connect_iv.setVisibility(View.VISIBLE);
                }
                else
                {
                    bluetooth_connect_iv.setVisibility(View.VISIBLE);
                    bluetooth_connect_bt.setText(getString(R.string.connect_status_disconnect));
                    bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.yellow_warn));
                }
                // Disables the switches again, because updateViewStatus enables them only while
                // the service reports a connection.
                updateViewStatus();
            }
            else if (msg.what == DrivermateService.MSG_UPDATE_UI_STATUS)
            {
                updateViewStatus();
            }
            else if (msg.what == DrivermateService.MSG_DEVICE_CONNECTED) //connected
            {
                updateViewStatus();
                // Persisting the cleared flag lets initBluetoothView auto-connect the next time
                // this screen opens, even after an app restart.
                Config.isFirstConnect = false;
                MainActivity.preferences.putBoolean(Config.ISFIRSTCONNECT, Config.isFirstConnect);
                driver_note.setVisibility(View.VISIBLE);
                bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.done));
                login_fl.setVisibility(View.VISIBLE);
                String tempStatus = getString(R.string.connect_status_connected) + " " + Config.DriverNewDeviceName;
                bluetooth_connect_bt.setText(tempStatus);
            }
            else if(msg.what == DrivermateService.MSG_RES_RETURN_DATA_UPDATE) //device data received
            {
                // resData[0] selects the reply kind and resData[1] carries the id of the command
                // it answers, e.g. {3, 2, ...} confirms a position write.
                byte[] resData = msg.getData().getByteArray(DrivermateService.MSG_RES_RETURN_DATA);
                byte cmd = resData[0];
                switch (cmd)
                {
                    case 1:
                        // A confirmed rename (command 10) stores the name that the rename dialog
                        // already put into Config.DriverNewDeviceName and refreshes the status
                        // label with it.
                        if(resData[1] == cmdReName)
                        {
                            MainActivity.preferences.putString(Config.DriverNewDeviceNameTag,Config.DriverNewDeviceName);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bluetooth_connect_bt.setText(getString(R.string.connect_status_connected) + " " + Config.DriverNewDeviceName);
                                }
                            });
                        }
                        break;
                    case 3:
                        // A reply to a position (cmdPosType) or a type (cmdType) write finishes
                        // that write's "updating" label if it is showing. The pending fail timeout
                        // is cancelled first so it cannot overwrite "finished".
                        if (resData[1] == cmdPosType || resData[1] == cmdType)
                        {
                            if (resData[1] == cmdPosType && home_driver_position_updating.getVisibility() == View.VISIBLE)
                            {
                                handler.removeCallbacks(DriverPositionFailRunnable);
                                home_driver_position_updating.setText(getString(R.string.update_finished));
                                // The "finished" text stays up for UpdateUITime, then
                                // DriverPositionRunnable hides it.
                                handler.postDelayed(DriverPositionRunnable, UpdateUITime);
                                // Once true it lets updateSwichView show the position switches
                                // from Config.pos_info even without the global flag.
                                isSelectedPosition = true;
                            }
                            if (resData[1] == cmdType && home_driver_type_updating.getVisibility() == View.VISIBLE) {
                                handler.removeCallbacks(DriverTypeFailRunnable);
                                home_driver_type_updating.setText(getString(R.string.update_finished));
                                handler.postDelayed(DriverTypeRunnable, UpdateUITime);
                                isSelectedDriverType = true;
                            }
                            // Only after both the type and the position have been confirmed is the
                            // global flag set, so later views sync all five switches, and the main
                            // menu picture is refreshed.
                            if(isSelectedPosition && isSelectedDriverType)
                            {
                                Config.isUserSelectedDriverType = true;
                                MainActivity.mainActivity.setMenuPicture();
                            }
                            // Re-reads the connection and Config values, so the confirmed choice
                            // is what the switches show.
                            updateViewStatus();
                        }
                        break;
                }
            }
            else if (msg.what == DrivermateService.MSG_DEVICE_CONNECTING) //正在连接
            {
                // While connecting, renaming is hidden; with the adapter off the label reports
                // "disconnected" instead of "connecting".
                driver_note.setVisibility(View.GONE);
                if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
                {
                    bluetooth_connect_bt.setText(getString(R.string.connect_status_connecting));
                    bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wait));
                    bluetooth_connect_iv.setVisibility(View.VISIBLE);
                }
                else
                {
                    bluetooth_connect_iv.setVisibility(View.VISIBLE);
                    bluetooth_connect_bt.setText(getString(R.string.connect_status_disconnect));
                    bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.yellow_warn));
                }
            }
        }
    };

    /**
     * Hides the driver-type label; posted UpdateUITime after a confirmed or failed type write.
     */
    private Runnable DriverTypeRunnable = new Runnable() {
        @Override
        public void run() {
            home_driver_type_updating.setVisibility(View.GONE);
        }
    };
    /**
     * Hides the position label; posted UpdateUITime after a confirmed or failed position write.
     */
    private Runnable DriverPositionRunnable = new Runnable() {
        @Override
        public void run() {
            home_driver_position_updating.setVisibility(View.GONE);
        }
    };
    /**
     * Runs 1500 ms after a successful connect (see onSuccess) to show the connected state. If the
     * user is already logged in from an earlier session, it sends the same read request that a
     * fresh login sends, so the device values are fetched again without typing the password.
     */
    private Runnable ConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            bluetooth_connect_bt.setText(getString(R.string.connect_status_connected) + " " + Config.DriverNewDeviceName);
            bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.done));
            login_fl.setVisibility(View.VISIBLE);
            if(Config.isLoginSuccessful)
            {
                byte[] tempLoginData = ByteUtil.getReadData(1,2,1);
                drivermateService.sendCommendOfDevice(tempLoginData, new ActionCallback() {
                    @Override
                    public void onSuccess(Object data) {

                    }

                    @Override
                    public void onFail(int errorCode, String msg) {

                    }
                });
            }
            updateViewStatus();
        }
    };
    /**
     * How long, in milliseconds (3000), a type, position or rename write may wait for its reply
     * before the matching fail runnable reports it as failed.
     */
    private long UpdateFailTime  = 3*1000;
    /**
     * Posted when a position write is sent; the device reply in the handler removes it, so it only
     * runs if no reply came within UpdateFailTime.
     */
    private Runnable DriverPositionFailRunnable = new Runnable() {
        @Override
        public void run() {
            setPositionFailUpdate();
        }
    };
    /**
     * Type-write counterpart of DriverPositionFailRunnable, cancelled by a type reply in the
     * handler.
     */
    private Runnable DriverTypeFailRunnable = new Runnable() {
        @Override
        public void run() {
            setDriverTypeFailUpdate();
        }
    };
    /**
     * Armed by the rename dialog; removed only on an explicit send failure, otherwise it runs
     * after UpdateFailTime.
     */
    private Runnable NewDeviceNameFailRunnable = new Runnable() {
        @Override
        public void run() {
            setNewDeviceNameFail();
        }
    };
    /**
     * Re-reads the default adapter when it runs rather than when it was posted, so it either asks
     * the user to enable Bluetooth or connects right away; onDestroy removes it.
     */
    private Runnable DelayConnectRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter == null || !adapter.isEnabled())
            {
                showOpenBluetoothDialog();
            }
            else
            {
                connectToDevice();
            }
        }
    };

    /**
     * Starts a connection with this fragment as callback and shows the "connecting" state at once;
     * the result comes back through onSuccess or onFail and through the handler's messages.
     */
    private void connectToDevice()
    {
        MainActivity.mainActivity.getDrivermateService().startConnectDevice(this);
        bluetooth_connect_bt.setText(getString(R.string.connect_status_connecting));
        bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wait));
        bluetooth_connect_iv.setVisibility(View.VISIBLE);
    }

    private View view;
    private FrameLayout login_fl;
    /**
     * Taken from MainActivity in onCreateView rather than from a binding; all reads of the
     * connection state and every device write go through it.
     */
    private DrivermateService drivermateService;
    /**
     * Marks the fragment live, registers the handler with the service, then builds the views.
     * initView runs before initBluetoothView because the latter reads login_fl, and
     * updateViewStatus needs the views from both.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState )
    {
        // Set before any connection is started here, so onSuccess from the auto-connect in
        // initBluetoothView posts ConnectedRunnable.
        isDeviceHomeFragment = true;
        drivermateService = MainActivity.mainActivity.getDrivermateService();

        drivermateService.setNotifyHandler(handler);
        view = inflater.inflate(R.layout.fragment_device_home,container,false);

        initView(view);

        initBluetoothView(view);

        updateViewStatus();

        return view;
    }

    /**
     * Starts the service and then binds with flags 0, so the binding itself does not create the
     * service; the startService call does. The connection callbacks it registers are empty.
     */
    private void initDriverMateService() {
        Intent intent = new Intent(getActivity(),DrivermateService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent,mServiceConnection, 0);
    }

    /**
     * Sets the connection button text and icon from the current state and may start a connection
     * on its own. The text comes from three cases: connected shows "connected <name>", adapter
     * missing or off shows "disconnected", otherwise "to connect".
     */
    private void initBluetoothView(View view) {
        bluetooth_connect_iv = view.findViewById(R.id.bluetooth_connect_iv);

        Button install_guideline_bt = view.findViewById(R.id.install_guideline_bt);
        install_guideline_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GuidelineActivity.class);
                getActivity().startActivity(intent);
            }
        });

        bluetooth_connect_bt = view.findViewById(R.id.bluetooth_connect_bt);
        String tempLocalDeviceID;

        if(drivermateService.getConnectedStatus())
        {
            tempLocalDeviceID =getString(R.string.connect_status_connected) + " " + Config.DriverNewDeviceName;
        }
        else
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter == null || !adapter.isEnabled())
            {
                tempLocalDeviceID = getString(R.string.connect_status_disconnect);
            }
            else
            {
                tempLocalDeviceID=getString(R.string.to_connect_device);
            }
        }
        bluetooth_connect_bt.setText(tempLocalDeviceID);
        // A tap only acts while disconnected: with Bluetooth off it asks to enable it, otherwise
        // it connects; while connected it does nothing.
        bluetooth_connect_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!drivermateService.getConnectedStatus())
                {
                    if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
                    {
                        showOpenBluetoothDialog();
                    }
                    else
                    {
                        connectToDevice();
                    }
                }

            }
        });

        // Connected shows the done icon and the login frame. Disconnected with the adapter on
        // hides the icon (INVISIBLE keeps its space); with the adapter off the icon is left as the
        // layout defines it.
        if(drivermateService.getConnectedStatus())
        {
            bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.done));
            login_fl.setVisibility(View.VISIBLE);
        }
        else
        {
            if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
            {
                bluetooth_connect_bt.setText(getString(R.string.to_connect_device));
                bluetooth_connect_iv.setVisibility(View.INVISIBLE);
            }
        }

        // Auto-connect only after one connection has ever succeeded (isFirstConnect is cleared on
        // MSG_DEVICE_CONNECTED). The very first connection always waits for a tap.
        if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled() && !Config.isFirstConnect)
        {
            if(!drivermateService.getConnectedStatus())
            {
                drivermateService.startConnectDevice(this);
                bluetooth_connect_bt.setText(getString(R.string.connect_status_connecting));
                bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wait));
                bluetooth_connect_iv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks to turn Bluetooth on. "Yes" enables the adapter and connects after a delay; "no" shows
     * the disconnected state with the yellow warning icon.
     */
    private void showOpenBluetoothDialog()
    {

        // Uses the activity held by MainActivity as the dialog context, while the title view is
        // built with getActivity().
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);

        TextView tv = new TextView(getActivity());
        tv.setText(R.string.open_bluetooth_notice);    //标题
        tv.setPadding(10, 10, 10, 10);  //内边距
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.titleBlack));
        tv.setTextSize(18);  //文本大小


        builder.setCustomTitle(tv);
        builder.setPositiveButton(R.string.yes_notice, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int which)
            {
               // enable() only starts switching the adapter on and returns before it is ready.
               BluetoothAdapter.getDefaultAdapter().enable();
                // The 2-second wait gives the adapter time to come up before connecting; if the
                // fragment was detached in the meantime the connect is skipped.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isAdded())
                        {
                            return;
                        }
                        connectToDevice();
                    }
                },2*1000);


            }
        });
        builder.setNegativeButton(R.string.no_notice, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int which)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bluetooth_connect_bt.setText(getString(R.string.connect_status_disconnect));
                        bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.yellow_warn));
                        bluetooth_connect_iv.setVisibility(View.VISIBLE);
                    }
                });

            }
        });
        builder.show();
    }

    /**
     * Passed to bindService in initDriverMateService; both callbacks ignore the service, which is
     * reached through MainActivity instead.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Asks for a new device name of at most 11 letters or digits and writes it to the device. The
     * local name is updated once the write succeeds, and the device's reply in the handler (case
     * 1) stores it again.
     */
    private void showRenameDialog()
    {
        final EditText editText=new EditText(getActivity());

        editText.setHint(R.string.input_name_notice);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this single edit, not the text
                // length, so the notice appears when one edit (for example a paste) brings in
                // exactly 11 characters.
                if(count == 11)
                {
                    Toast.makeText(MainActivity.mainActivity,R.string.input_max_notice,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // only 0-9, A-Z and a-z are allowed; anything else is removed again
                try
                {
                    String temp = s.toString();
                    // Every character is checked, wherever it was typed or pasted, and the last
                    // one that is not allowed is removed.
                    for (int i = temp.length() - 1; i >= 0; i--)
                    {
                        char tempChar = temp.charAt(i);
                        if( tempChar >= '0' && tempChar <= '9' )
                        {
                            continue;
                        }
                        if(tempChar >= 'A' &&  tempChar <= 'Z')
                        {
                            continue;
                        }
                        if(tempChar >= 'a' &&  tempChar <= 'z')
                        {
                            continue;
                        }
                        // Deleting re-enters afterTextChanged, which removes the next one that is not
                        // allowed, if any.
                        s.delete(i,i + 1);
                        Toast.makeText(MainActivity.mainActivity, R.string.input_format_notice,Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                catch (Exception e)
                {
                    // Any exception while cleaning the text is only printed, and the text is left
                    // as it is.
                    e.printStackTrace();
                }

            }
        });
        // Caps the name at 11 characters, which also keeps it well below the 30-byte payload built
        // in getNameSendData.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        editText.setPadding(60,0,60,0);
        editText.setHeight(120);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(R.string.rename_title);    //标题
        tv.setPadding(10, 10, 10, 10);  //内边距
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.titleBlack));
        tv.setTextSize(17);  //文本大小

        builder.setCustomTitle(tv);
        builder.setMessage(R.string.device_name_tips_warning);
        builder.setView(editText);
        builder.setPositiveButton(R.string.dialog_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty name does nothing: no timeout is armed and nothing is sent.
                final String tempNewName = editText.getText().toString();
                if(tempNewName != null &&  tempNewName.length() > 0)
                {
                    // The timeout is armed before sending, so even a write that never calls back
                    // ends in setNewDeviceNameFail.
                    handler.postDelayed(NewDeviceNameFailRunnable,UpdateFailTime);

                    byte[] bytes =  getNameSendData(tempNewName);
                    Log.w(TAG,"bluetoothGatt bytes =" + ByteUtil.bytesToHexString(bytes));

                    drivermateService.sendCommendOfDevice(bytes, new ActionCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            Log.w(TAG,"send onSuccess " + data);
                            // The success data is taken to be the written GATT characteristic;
                            // only its value is logged.
                            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)data;
                            Log.w(TAG,"bluetoothGatt bytes =" + ByteUtil.bytesToHexString(characteristic.getValue()));
                            // The new name is stored locally on write success, before the device's
                            // reply (handler case 1) saves it a second time.
                            Config.DriverNewDeviceName= tempNewName;
                            MainActivity.preferences.putString(Config.DriverNewDeviceNameTag,Config.DriverNewDeviceName);
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    bluetooth_connect_bt.setText(getString(R.string.connect_status_connected)+ " " + Config.DriverNewDeviceName );
                                }
                            });
                        }

                        @Override
                        public void onFail(int errorCode, String msg) {
                            Log.w(TAG,"onFail" + msg);
                            // The timeout is dropped so the failure is handled once, right away,
                            // instead of again after UpdateFailTime.
                            handler.removeCallbacks(NewDeviceNameFailRunnable);
                            setNewDeviceNameFail();
                        }

                    });

                }
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                // Cancel restores the status label with the current, unchanged name.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bluetooth_connect_bt.setText(getString(R.string.connect_status_connected)+ " " + Config.DriverNewDeviceName );
                            }
                        });
                    }
                });

            }

        });
        builder.create();
        builder.show();
    }

    /**
     * Copies the name's bytes into a zero-filled 30-byte buffer and wraps it as a rename write.
     * Example: "Car01" gives 5 bytes followed by 25 zero bytes. The input rules above allow only
     * ASCII letters and digits, at most 11, so each character takes one byte and the copy stays
     * inside the buffer.
     */
    private byte[] getNameSendData(String name) {
        byte[] tempName = name.getBytes();
        byte[] tempData = new byte[30];
        for(int i = 0 ;i < tempName.length;i++)
        {
            tempData[i] = tempName[i];
        }
        // cmdReName is the command id that the handler's reply case 1 matches in resData[1].
        return ByteUtil.getNormalSendWriteData(cmdReName,1,tempData);
    }

    /**
     * Looks up the switches, their surrounding layouts, the two "updating" labels, the login frame
     * and the password controls, and wires their listeners. It then sets the login UI from
     * Config.isLoginSuccessful: logged in shows a disabled "logged in" button and the frame,
     * otherwise a tappable "log in" button with the frame hidden.
     */
    private void initView(View view) {

        driver_note = view.findViewById(R.id.driver_note);
        driver_note.setOnClickListener(this);

        left_driver_rb = view.findViewById(R.id.left_driver_rb);
        right_driver_rb = view.findViewById(R.id.right_driver_rb);
        home_driver_type_updating = view.findViewById(R.id.home_driver_type_updating);

        left_of_driver_rb = view.findViewById(R.id.left_of_driver_rb);
        header_of_driver_rb = view.findViewById(R.id.header_of_driver_rb);
        right_of_driver_rb = view.findViewById(R.id.right_of_driver_rb);
        home_driver_position_updating = view.findViewById(R.id.home_driver_position_updating);

        LinearLayout left_driver_rb_layout = view.findViewById(R.id.left_driver_rb_layout);
        LinearLayout right_driver_rb_layout = view.findViewById(R.id.right_driver_rb_layout);
        LinearLayout left_of_driver_rb_layout = view.findViewById(R.id.left_of_driver_rb_layout);
        LinearLayout header_of_driver_rb_layout = view.findViewById(R.id.header_of_driver_rb_layout);
        LinearLayout right_of_driver_rb_layout = view.findViewById(R.id.right_of_driver_rb_layout);

        login_fl  = view.findViewById(R.id.login_fl);

        password_input_bt = view.findViewById(R.id.password_input_bt);
        password_input_bt.setOnClickListener(this);
        login = view.findViewById(R.id.log_in);


        if(Config.isLoginSuccessful)
        {
            password_input_bt.setVisibility(View.VISIBLE);
            password_input_bt.setEnabled(false);
            password_input_bt.setTextColor(getResources().getColor(R.color.titleBlack));
            password_input_bt.setText(R.string.logged_in_success);
            login.setVisibility(View.GONE);
            login_fl.setVisibility(View.VISIBLE);
        }
        else
        {
            login.setVisibility(View.GONE);
            password_input_bt.setEnabled(true);
            password_input_bt.setTextColor(getResources().getColor(R.color.title_white));
            password_input_bt.setText(R.string.tap_to_log_in_enter);
            login_fl.setVisibility(View.GONE);
        }
        // Checks the password once 4 characters have been typed. A wrong entry clears the field
        // and locks it for 3 seconds, or for 60 seconds with a countdown from the sixth wrong
        // entry on. A right entry logs in and asks the device for its data.
        login.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Like the rename field, count is the size of this one edit, so this fires when a
                // single edit inserts 4 characters.
                if(count== 4)
                {
                    Toast.makeText(MainActivity.mainActivity,R.string.is_input_max,Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                // Shorter input is left alone, so nothing is checked until the fourth character
                // arrives.
                if(temp.length() == 4)
                {
                    String initTemp = ByteUtil.getInitPassword(Config.StingNumber);
                    String cachLogin = MainActivity.preferences.getString(Config.DriverNewDevicePassword);
                    // the stored password is used only when it has 4 digits, otherwise the initial one
                    String loginPassword = cachLogin;
                    if(cachLogin == null || cachLogin.length() !=4)
                    {
                        loginPassword = initTemp;
                    }

                    // Input is accepted if it equals the effective password, or the stored one.
                    // Example: stored "12" is not 4 long, so only the initial password derived
                    // from Config.StingNumber logs in; stored "4821" makes "4821" the only
                    // accepted entry.
                    if(!temp.equals(loginPassword) && !temp.equals(cachLogin))
                    {
                        // errorTimes counts wrong entries for as long as this fragment lives; the
                        // shown code never lowers it.
                        errorTimes ++;
                        login.setText("");

                        // With errorTimes above 5, i.e. from the sixth wrong entry, the longer
                        // lockout applies.
                        if(errorTimes > 5)
                        {
                            times = 60;
                            login.setHint(getResources().getText(R.string.retry_60s)  + " " + times + " " + getResources().getText(R.string.seconds));
                            // Counts down once per second through times and reposts itself until
                            // times reaches 0, updating the hint each tick; it stops if the
                            // fragment is detached.
                            login.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (!isAdded())
                                    {
                                        return;
                                    }
                                    times--;
                                    if(times > 0)
                                    {
                                        login.setHint(getResources().getText(R.string.retry_60s) + " "  + times + " "+ getResources().getText(R.string.seconds));
                                        login.postDelayed(this,1000);
                                    }
                                }
                            },1000);
                            login.setEnabled(false);
                            // After 60000 ms the field is enabled, focused and cleared again and
                            // the keyboard is shown, unless the fragment is gone by then.
                            login.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded())
                                    {
                                        return;
                                    }
                                    login.setEnabled(true);
                                    login.setFocusable(true);
                                    login.setFocusableInTouchMode(true);
                                    login.requestFocus();
                                    login.setHint(getResources().getText(R.string.enter_4_numbers));
                                    login.setText("");
                                    ByteUtil.showInput(login,getActivity());
                                }
                            },60000);
                        }
                        else
                        {
                            // The first five wrong entries only lock the field for 3 seconds, then
                            // restore it the same way.
                            login.setHint(R.string.error_passwords);
                            login.setEnabled(false);
                            login.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (!isAdded())
                                    {
                                        return;
                                    }
                                    login.setEnabled(true);
                                    login.setFocusable(true);
                                    login.setFocusableInTouchMode(true);
                                    login.requestFocus();
                                    login.setHint(getResources().getText(R.string.enter_4_numbers));
                                    login.setText("");
                                    ByteUtil.showInput(login,getActivity());

                                }
                            },3000);
                        }
                    }
                    else
                    {
                        // Success hides the keyboard and the field and shows the disabled "logged
                        // in" button. Setting Config.isLoginSuccessful before updateViewStatus is
                        // what lets that call enable the switches.
                        ByteUtil.hideInput(getActivity());

                        password_input_bt.setVisibility(View.VISIBLE);
                        password_input_bt.setEnabled(false);
                        password_input_bt.setTextColor(getResources().getColor(R.color.titleBlack));
                        password_input_bt.setText(R.string.logged_in_success);
                        login.setText("");
                        login.setVisibility(View.GONE);
                        Config.isLoginSuccessful = true;
                        // Sends the read request with arguments 1, 2, 1, the same request
                        // ConnectedRunnable sends on reconnect when already logged in; its
                        // callbacks ignore the result.
                        byte[] tempLoginData = ByteUtil.getReadData(1,2,1);
                        updateViewStatus();
                       drivermateService.sendCommendOfDevice(tempLoginData, new ActionCallback() {
                           @Override
                           public void onSuccess(Object data) {

                           }

                           @Override
                           public void onFail(int errorCode, String msg) {

                           }
                       });
                        drivermateService.initDeviceData();
                    }

                }
            }
        });

        // Each switch and its surrounding layout share onClick, so a tap on either triggers the
        // same write.
        left_driver_rb.setOnClickListener(this);
        right_driver_rb.setOnClickListener(this);
        left_of_driver_rb.setOnClickListener(this);
        header_of_driver_rb.setOnClickListener(this);
        right_of_driver_rb.setOnClickListener(this);

        left_driver_rb_layout.setOnClickListener(this);
        right_driver_rb_layout.setOnClickListener(this);
        left_of_driver_rb_layout.setOnClickListener(this);
        header_of_driver_rb_layout.setOnClickListener(this);
        right_of_driver_rb_layout.setOnClickListener(this);

    }

    /**
     * Wrong password entries so far; above 5 the 60-second lockout is used.
     */
    private int errorTimes = 0;
    /**
     * Seconds left in the 60-second lockout countdown shown in the hint.
     */
    private int times = 0;
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks the fragment as gone, so a late onSuccess posts nothing, and drops the status and
     * timeout runnables still queued on the handler.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isDeviceHomeFragment = false;
        handler.removeCallbacks(ConnectedRunnable);
        handler.removeCallbacks(DriverTypeRunnable);
        handler.removeCallbacks(DriverPositionRunnable);
        handler.removeCallbacks(DriverPositionFailRunnable);
        handler.removeCallbacks(DriverTypeFailRunnable);
        handler.removeCallbacks(DelayConnectRunnable);

        Log.w(TAG,"onDestroy");
    }
    /**
     * True from onCreateView until onDestroy; gates onSuccess.
     */
    private boolean isDeviceHomeFragment = false;
    /**
     * Maps each switch and its layout to a type or position write, the rename button to the rename
     * dialog, and the password button to revealing the 4-digit field.
     */
    @Override
    public void onClick(View v)
    {
        int  seletedID  = v.getId();
        switch (seletedID)
        {
            case R.id.left_driver_rb:
            case R.id.left_driver_rb_layout:
                setDriverType(true,false);
                break;
            case R.id.right_driver_rb:
            case R.id.right_driver_rb_layout:
                setDriverType(false,true);
                break;
            case R.id.left_of_driver_rb:
            case R.id.left_of_driver_rb_layout:
                setDriverPositionType(true,false,false);
                break;
            case R.id.header_of_driver_rb:
            case R.id.header_of_driver_rb_layout:
                setDriverPositionType(false,true,false);
                break;
            case R.id.right_of_driver_rb:
            case R.id.right_of_driver_rb_layout:
                setDriverPositionType(false,false,true);
                break;
            case R.id.driver_note:
                showRenameDialog();
                break;
            // The button gives way to an empty, focused 4-digit field with the keyboard shown; the
            // watcher set up in initView takes over from there.
            case R.id.password_input_bt:
                password_input_bt.setVisibility(View.GONE);
                login.setEnabled(true);
                login.setFocusable(true);
                login.setFocusableInTouchMode(true);
                login.requestFocus();
                login.setHint(getResources().getText(R.string.enter_4_numbers));
                login.setText("");
                login.setVisibility(View.VISIBLE);
                ByteUtil.showInput(login,getActivity());
                break;
        }
    }

    /**
     * Writes a driver position (left, header or right) to the device, whatever the connection or
     * login state. Connected and logged in, it shows "updating" and arms the 3-second fail
     * timeout; otherwise the label stays hidden and the fail path runs after 100 ms to restore the
     * switches from Config.
     */
    private void setDriverPositionType(boolean isLeft,boolean isHeatder,boolean isRight)
    {
        if(drivermateService.getConnectedStatus() && Config.isLoginSuccessful)
        {
            home_driver_position_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            home_driver_position_updating.setVisibility(View.VISIBLE);
            // Removing before posting restarts the timeout on repeated taps instead of queuing
            // several.
            handler.removeCallbacks(DriverPositionFailRunnable);
            handler.postDelayed(DriverPositionFailRunnable,UpdateFailTime);
            home_driver_position_updating.setText(getString(R.string.updating));
        }
        else
        {
            // Not connected or not logged in: the fail runnable runs almost at once, undoing the
            // user's toggle through updateFailSwitch.
            home_driver_position_updating.setVisibility(View.GONE);
            handler.removeCallbacks(DriverPositionFailRunnable);
            handler.postDelayed(DriverPositionFailRunnable,100L);
        }
        // Device values: left 0, header -1, right 1. The byte -1 is 0xFF, i.e. 255 read unsigned,
        // the value the header switch is compared against.
        byte tempValue=0;
        // The checks run right, header, left, so the first true flag wins; with all three false
        // the value stays 0.
        if(isRight)
        {
            tempValue =1;
        }
        else if(isHeatder)
        {
            tempValue =-1;
        }
        else if(isLeft)
        {
            tempValue =0;
        }
        byte[] tempData =  getPositionData( tempValue);
        // A failed write reports failure at once; a successful one waits for the device's reply in
        // the handler or for the timeout.
        drivermateService.sendCommendOfDevice(tempData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
               setPositionFailUpdate();
            }
        });
    }

    /**
     * Shared by the timeout runnable and a failed write: shows "failed" in red and resyncs the
     * switches through updateFailSwitch, then hides the label after UpdateUITime. The text change
     * is posted because onFail may run off the handler's thread.
     */
    private void setPositionFailUpdate()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                home_driver_position_updating.setText(getString(R.string.update_fail));
                home_driver_position_updating.setTextColor(getActivity().getResources().getColor(R.color.red));

                updateFailSwitch();
            }
        });
        handler.postDelayed(DriverPositionRunnable,UpdateUITime);
    }

    /**
     * Resyncs the switches from Config before building the write, so they show the last known
     * device value until the reply arrives.
     */
    private byte[] getPositionData(byte tempValue)
    {
        updateSwichView();
        return ByteUtil.getAPPSendWriteData(cmdPosType,1,new byte[]{tempValue});
    }

    /**
     * Writes the driver type to the device; only isRight decides the value, true sends 1 and false
     * sends 0. Unlike the position write, the label and the fail timeout are touched only while
     * connected; when disconnected only the write's onFail can report a failure.
     */
    private void setDriverType(boolean isLeft,boolean isRight)
    {
        if(drivermateService.getConnectedStatus())
        {
            home_driver_type_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));

            if(Config.isLoginSuccessful)
            {

                home_driver_type_updating.setVisibility(View.VISIBLE);
                handler.removeCallbacks(DriverTypeFailRunnable);
                handler.postDelayed(DriverTypeFailRunnable,UpdateFailTime);
                home_driver_type_updating.setText(getString(R.string.updating));
            }
            else
            {
                home_driver_type_updating.setVisibility(View.GONE);
                handler.removeCallbacks(DriverTypeFailRunnable);
                handler.postDelayed(DriverTypeFailRunnable,100L);
            }
        }
        // Left (or both false) is 0, right is 1; these match the Config.car_type values that
        // updateSwichView checks.
        byte tempValue = 0;
        if (isRight)
        {
            tempValue = 1;
        }
        byte[] tempData =  getTypeData(tempValue);
        drivermateService.sendCommendOfDevice(tempData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                setDriverTypeFailUpdate();
            }
        });
    }
    /**
     * Type counterpart of setPositionFailUpdate: shows "failed" in red, resyncs the switches and
     * hides the label after UpdateUITime.
     */
    private void setDriverTypeFailUpdate()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                home_driver_type_updating.setText(getString(R.string.update_fail));
                home_driver_type_updating.setTextColor(getActivity().getResources().getColor(R.color.red));

                updateFailSwitch();
            }
        });

        handler.postDelayed(DriverTypeRunnable,UpdateUITime);
    }
    /**
     * Resyncs the switches before building the type write, the same way getPositionData does.
     */
    private byte[] getTypeData(byte tempValue)
    {
        updateSwichView();
        return ByteUtil.getAPPSendWriteData(cmdType,1,new byte[]{tempValue});
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        buttonView.getId();
    }

    /**
     * Called when a connection started with this callback fails. It posts through the button so
     * the text and icon change runs on the UI thread, and it leaves the icon's visibility as it
     * is.
     */
    @Override
    public void onFail(int errorCode, String msg) {
        bluetooth_connect_bt.post(new Runnable() {
            @Override
            public void run() {
                bluetooth_connect_bt.setText(getString(R.string.connect_status_failed));
                bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.red_warn));
            }
        });
    }

    /**
     * Waits 1500 ms before showing the connected state, and only while the fragment is still live.
     */
    @Override
    public void onSuccess(Object data) {
        if(isDeviceHomeFragment)
        {
            handler.postDelayed(ConnectedRunnable, 1500L);
        }
    }

    /**
     * Enables the five switches only when connected and logged in. When connected it also shows
     * the rename button, puts the name in the status label and resyncs the switches; when not
     * connected it leaves the label and switch states alone.
     */
    private void updateViewStatus()
    {
        boolean isConnected = drivermateService.getConnectedStatus();
        left_driver_rb.setEnabled(isConnected && Config.isLoginSuccessful);
        right_driver_rb.setEnabled(isConnected && Config.isLoginSuccessful);
        left_of_driver_rb.setEnabled(isConnected && Config.isLoginSuccessful);
        header_of_driver_rb.setEnabled(isConnected && Config.isLoginSuccessful);
        right_of_driver_rb.setEnabled(isConnected && Config.isLoginSuccessful);
        if(isConnected)
        {

            driver_note.setVisibility(View.VISIBLE);
            String tempStatus  = getString(R.string.connect_status_connected) + " " + Config.DriverNewDeviceName;
            bluetooth_connect_bt.setText(tempStatus);
            updateSwichView();
        }

    }

    /**
     * Does nothing before login. Once connected with both choices confirmed at some time
     * (Config.isUserSelectedDriverType), all five switches follow Config. Otherwise only the
     * groups confirmed in this fragment are updated. car_type 0/1 maps to left/right; pos_info 0,
     * 255 and 1 map to left, header and right.
     */
    private void updateSwichView()
    {
        if(Config.isLoginSuccessful)
        {
            boolean isConnected = drivermateService.getConnectedStatus();
            if(isConnected && Config.isUserSelectedDriverType)
            {
                left_driver_rb.setChecked(Config.car_type == 0);
                right_driver_rb.setChecked(Config.car_type == 1);
                left_of_driver_rb.setChecked(Config.pos_info == 0);
                header_of_driver_rb.setChecked(Config.pos_info == 255);
                right_of_driver_rb.setChecked(Config.pos_info == 1);
            }
            else
            {
                if(isSelectedDriverType)
                {
                    left_driver_rb.setChecked(Config.car_type == 0);
                    right_driver_rb.setChecked(Config.car_type == 1);
                }
                if (isSelectedPosition)
                {
                    left_of_driver_rb.setChecked(Config.pos_info == 0);
                    header_of_driver_rb.setChecked(Config.pos_info == 255);
                    right_of_driver_rb.setChecked(Config.pos_info == 1);
                }
            }
        }
    }

    /**
     * Same mapping as updateSwichView, but a connection alone is enough to reset all five switches
     * to the Config values, so a failed write always undoes the user's toggle while connected and
     * logged in.
     */
    private void updateFailSwitch()
    {
        if(Config.isLoginSuccessful)
        {
            boolean isConnected = drivermateService.getConnectedStatus();
            if(isConnected)
            {
                left_driver_rb.setChecked(Config.car_type == 0);
                right_driver_rb.setChecked(Config.car_type == 1);
                left_of_driver_rb.setChecked(Config.pos_info == 0);
                header_of_driver_rb.setChecked(Config.pos_info == 255);
                right_of_driver_rb.setChecked(Config.pos_info == 1);
            }
            else
            {
                if(isSelectedDriverType)
                {
                    left_driver_rb.setChecked(Config.car_type == 0);
                    right_driver_rb.setChecked(Config.car_type == 1);
                }
                if (isSelectedPosition)
                {
                    left_of_driver_rb.setChecked(Config.pos_info == 0);
                    header_of_driver_rb.setChecked(Config.pos_info == 255);
                    right_of_driver_rb.setChecked(Config.pos_info == 1);
                }
            }
        }
    }

    /**
     * Runs from the rename timeout and from a failed rename write; it changes nothing, so the
     * label and the stored name stay as they were.
     */
    private void setNewDeviceNameFail()
    {

    }


}
