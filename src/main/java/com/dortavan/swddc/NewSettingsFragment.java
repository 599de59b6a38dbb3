/*
 * Settings screen that sends alarm mode, volume, sensitivity and a pulse width to the device
 * through DrivermateService, then shows whether each send was confirmed. A tap on a switch or its
 * row goes through onClick to a set method. That method turns the flags into a level byte and
 * redraws the switches from the static Config values. When connected, it shows an "updating"
 * label, arms a 3000 ms fail runnable and sends the command. Replies come back to the shared
 * handler, which matches reply bytes to a command code, cancels that command's fail runnable and
 * later hides the label. A failure from onFail or the timer shows red text instead. onCreateView
 * must register the handler and fetch the service before initView runs, and onDestroy removes the
 * named pending runnables.
 */
package com.dortavan.swddc;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.swddc.ble.ActionCallback;
import com.dortavan.swddc.ble.DrivermateService;
import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;

/**
 * 设置fragment UI页面
 */
public class NewSettingsFragment extends Fragment implements View.OnClickListener{

    /**
     * Root view inflated in onCreateView and passed to initView.
     */
    private View view;

    //报警和声音设置
    private Switch settings_close; //关闭警报
    private Switch settings_warming_open; //打开警报
    private Switch settings_warming_only_highway; //高速优先

    /**
     * Status label for alarm-mode sends; it is made visible on send, shows updating, finished or
     * failed text, and WarmingTypeRunnable hides it again.
     */
    private TextView settings_warming_updating;

    private Switch settings_sound_low;//音量：低
    private Switch settings_sound_mid;//音量：中
    private Switch settings_sound_high;//音量：高

    private TextView settings_sound_updating;

    //敏感度
    private Switch settings_sensitivity_low; //敏感度：低
    private Switch settings_sensitivity_normal; //敏感度：中
    private Switch settings_sensitivity_high; //敏感度：高
    private TextView settings_sensitivity_updating;

    //脉冲宽度设置
    private EditText gpio_input;
    private TextView gpio_notice;
    private Button gpio_send;

    //更新UI状态
    private boolean isOpen =false;
    /**
     * Delay in milliseconds before a finished or failed status label is hidden, and before the
     * pulse-width button text goes back to "send" after success.
     */
    private long UpdateUITime = 3000;//更新UI时间设置
    //cmd设置值
    private int cmdSpeedAndWarming = 0x01;
    /**
     * These command codes are passed as the first argument to the ByteUtil builders when sending
     * and are compared with the second reply byte to tell which setting a reply confirms.
     */
    private int cmdSensitivity = 0x03;
    private int cmdSound = 0x05;
    private int cmdGPIOWidth = 0x0C;
    /**
     * Handler created without a looper argument, so it runs on the looper of the thread that
     * builds the fragment; the service gets it through setNotifyHandler, and all timers below are
     * posted on it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The service can deliver messages to this handler while another screen is active;
            // returning early stops it from touching this fragment's views then.
            if (Config.currentFragmentID != R.id.nav_settings) {
                // 只响应与本fragment有关的handler消息
                return;
            }
            // A status-change notice only redraws the switches, and it is posted so the redraw
            // runs after the current message is handled.
            if (msg.what == DrivermateService.MSG_UPDATE_UI_STATUS) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateViewStatus();
                    }
                });
            } else if (msg.what == DrivermateService.MSG_RES_RETURN_DATA_UPDATE) {
                Bundle bundle = msg.getData();
                byte[] byte_return_data = bundle.getByteArray(DrivermateService.MSG_RES_RETURN_DATA);
                // The first reply byte picks the branch and the second names the command; a first
                // byte of 1 with cmdGPIOWidth confirms the pulse width, cancels its fail timer,
                // shows success, reloads the input from Config.historyTimeLength and restores the
                // "send" text after UpdateUITime.
                if (byte_return_data[0] == 1) {
                    if(byte_return_data[1] == cmdGPIOWidth){
                        removeCallbacks(PulseWidthFailRunnable);
                        gpio_send.setText(getString(R.string.update_success));
                        gpio_input.setText(String.valueOf(Config.historyTimeLength));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gpio_send.setText(R.string.send);
                            }
                        }, UpdateUITime);
                    }
                } else if (byte_return_data[0] == 3) {
                    // A first byte of 3 confirms one of the three switch settings: the matching
                    // fail timer is cancelled before it can fire, the label turns black with
                    // finished text, and its hide runnable is scheduled.
                    if (byte_return_data[1] == cmdSpeedAndWarming) {
                        removeCallbacks(WarmingFailRunnable);
                        settings_warming_updating.setText(getString(R.string.update_finished));
                        settings_warming_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(WarmingTypeRunnable, UpdateUITime);
                    } else if (byte_return_data[1] == cmdSensitivity) {
                        removeCallbacks(SensitivityFailRunnable);
                        settings_sensitivity_updating.setText(getString(R.string.update_finished));
                        settings_sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(SensitityTypeRunnable, UpdateUITime);
                    } else if (byte_return_data[1] == cmdSound) {
                        removeCallbacks(SoundFailRunnable);
                        settings_sound_updating.setText(getString(R.string.update_finished));
                        settings_sound_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(SoundTypeRunnable, UpdateUITime);
                    }
                    // Runs for every reply whose first byte is 3, even when the second byte
                    // matches none of the three codes, so the switches follow Config after each
                    // such reply.
                    updateViewStatus();//更新设备状态
                }
            }
        }
    };

    //定时返回重置
    private Runnable WarmingTypeRunnable = new Runnable() {
        @Override
        public void run() {
            // The success path and the failure path both post this same instance, so one
            // removeCallbacks in onDestroy cancels either.
            settings_warming_updating.setVisibility(View.GONE);
        }
    };

    private Runnable SensitityTypeRunnable = new Runnable() {
        @Override
        public void run() {
            settings_sensitivity_updating.setVisibility(View.GONE);
            String noticeStr = "";
            // Rebuilds the pulse-width hint: " 1~900 " goes between the two hint strings only when
            // sensitivity is 1, 2 or 3; any other value leaves an empty string there.
            if(Config.sentive_status == 1 || Config.sentive_status == 2 || Config.sentive_status == 3) {
                noticeStr = " 1~900 ";
            }
            gpio_notice.setText(getString(R.string.gpio_notice)+noticeStr+getString(R.string.gpio_notice2));
        }
    };

    private Runnable SoundTypeRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the volume status label once the finished or failed text has been shown for
            // UpdateUITime.
            settings_sound_updating.setVisibility(View.GONE);
        }
    };

    //定义 更新状态失败 计时器
    private long UpdateFailTime = 3000;
    /**
     * Each fail runnable is posted with UpdateFailTime (3000 ms) when a command is sent; if no
     * matching reply removes it first, it runs the failure display for that setting.
     */
    private Runnable WarmingFailRunnable = new Runnable() {
        @Override
        public void run() {
            //更新失败时 更新状态
            setWarmingFailUpdate();
        }
    };

    private Runnable SensitivityFailRunnable = new Runnable() {
        @Override
        public void run() {
            //更新失败时 更新状态
            setSensitivityFailUpdate();
        }
    };

    private Runnable SoundFailRunnable = new Runnable() {
        @Override
        public void run() {
            //更新失败时 更新状态
            setSoundFailUpdate();
        }
    };

    /**
     * Timeout path for the pulse-width send, posted with the same 3000 ms delay by setPulseWidth.
     */
    private Runnable PulseWidthFailRunnable = new Runnable() {
        @Override
        public void run() {
            //更新失败时 更新状态
            setPulseWidthFail();
        }
    };

    /**
     * Restores the input from Config.historyTimeLength and puts the button back to white "send"
     * text; setPulseWidthFail posts it 1000 ms after the red failure text appears.
     */
    private Runnable PulseWidthTypeRunnable = new Runnable() {
        @Override
        public void run() {
            gpio_input.setText(String.valueOf(Config.historyTimeLength));
            gpio_send.setText(getActivity().getString(R.string.send));
            gpio_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
        }
    };

    //蓝牙服务
    private DrivermateService drivermateService;

    /**
     * The service is taken from the static MainActivity.mainActivity and assigned before initView,
     * because initView calls updateViewStatus, which reads its connection state.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        drivermateService = MainActivity.mainActivity.getDrivermateService();
        drivermateService.setNotifyHandler(handler);
        initView(view);
        return view;
    }

    /**
     * Binds every view, limits and checks the pulse-width input, and routes clicks on both the
     * switches and their surrounding rows to onClick before drawing the first state.
     */
    private void initView(View view) {
        settings_close = view.findViewById(R.id.settings_close);
        settings_warming_open = view.findViewById(R.id.settings_warming_open);
        settings_warming_only_highway = view.findViewById(R.id.settings_warming_only_highway);

        settings_warming_updating = view.findViewById(R.id.settings_warming_updating);

        settings_sound_low = view.findViewById(R.id.settings_sound_low);
        settings_sound_mid = view.findViewById(R.id.settings_sound_mid);
        settings_sound_high = view.findViewById(R.id.settings_sound_high);

        settings_sound_updating = view.findViewById(R.id.settings_sound_updating);

        settings_sensitivity_low = view.findViewById(R.id.settings_sensitivity_low);
        settings_sensitivity_normal = view.findViewById(R.id.settings_sensitivity_normal);
        settings_sensitivity_high = view.findViewById(R.id.settings_sensitivity_high);

        settings_sensitivity_updating = view.findViewById(R.id.settings_sensitivity_updating);

        gpio_notice = view.findViewById(R.id.gpio_notice);
        gpio_input = view.findViewById(R.id.gpio_input);
        gpio_send = view.findViewById(R.id.gpio_send);
        // Prefills the field with the stored pulse width so that sending without editing resends
        // the current value.
        gpio_input.setText(String.valueOf(Config.historyTimeLength));
        gpio_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //一次输入4个字符时提示已达最大长度
                if(count==4){
                    // A count of 4 means four characters arrived in one change, such as a paste,
                    // which is reported as the maximum input length.
                    Toast.makeText(MainActivity.mainActivity,R.string.is_input_max,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //超过900时删除最后一位并提示范围
                try {
                    String longetStr = editable.toString();
                    // Editing the Editable here fires the watcher again, so trimming repeats until
                    // the value is at most 900: pasting 12345 gives 1234, then 123. Typing 9001
                    // drops back to 900. An empty field makes parseInt throw, and the catch only
                    // prints the exception.
                    if (Integer.parseInt(longetStr) > 900) {
                        editable.delete(longetStr.length() - 1, longetStr.length());
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.gpio_notice)+" 1~900"+getString(R.string.gpio_notice2), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout settings_close_layout = view.findViewById(R.id.settings_close_layout);
        LinearLayout settings_warming_open_layout = view.findViewById(R.id.settings_warming_open_layout);
        LinearLayout settings_warming_only_highway_layout = view.findViewById(R.id.settings_warming_only_highway_layout);
        LinearLayout settings_sound_low_layout = view.findViewById(R.id.settings_sound_low_layout);
        LinearLayout settings_sound_mid_layout = view.findViewById(R.id.settings_sound_mid_layout);
        LinearLayout settings_sound_high_layout = view.findViewById(R.id.settings_sound_high_layout);
        LinearLayout settings_sensitivity_low_layout = view.findViewById(R.id.settings_sensitivity_low_layout);
        LinearLayout settings_sensitivity_normal_layout = view.findViewById(R.id.settings_sensitivity_normal_layout);
        LinearLayout settings_sensitivity_high_layout = view.findViewById(R.id.settings_sensitivity_high_layout);

        settings_close.setOnClickListener(this);
        settings_warming_open.setOnClickListener(this);
        settings_warming_only_highway.setOnClickListener(this);

        settings_sound_low.setOnClickListener(this);
        settings_sound_mid.setOnClickListener(this);
        settings_sound_high.setOnClickListener(this);

        settings_sensitivity_low.setOnClickListener(this);
        settings_sensitivity_normal.setOnClickListener(this);
        settings_sensitivity_high.setOnClickListener(this);

        gpio_send.setOnClickListener(this);

        updateViewStatus();

        // Number input type keeps the keyboard to digits, which is what lets the parseInt calls
        // expect numeric text.
        gpio_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The row layouts use the same listener, so tapping anywhere on a row acts like tapping
        // its switch.
        settings_close_layout.setOnClickListener(this);
        settings_warming_open_layout.setOnClickListener(this);
        settings_warming_only_highway_layout.setOnClickListener(this);

        settings_sound_low_layout.setOnClickListener(this);
        settings_sound_mid_layout.setOnClickListener(this);
        settings_sound_high_layout.setOnClickListener(this);

        settings_sensitivity_low_layout.setOnClickListener(this);
        settings_sensitivity_normal_layout.setOnClickListener(this);
        settings_sensitivity_high_layout.setOnClickListener(this);
    }

    //更新设备的警报状态
    private void updateViewStatus() {
        // Every switch is checked only when its Config value matches, so a switch the user just
        // toggled is set back to the stored state. alrm_status 0, 1 or 2 picks close, open or
        // highway-only; any other value leaves all three unchecked.
        settings_close.setChecked(Config.alrm_status == 0);

        settings_warming_open.setChecked(Config.alrm_status == 1);

        settings_warming_only_highway.setChecked(Config.alrm_status == 2);

        //设置音量
        settings_sound_low.setChecked(Config.volume_status == 1);
        settings_sound_mid.setChecked(Config.volume_status == 2);
        settings_sound_high.setChecked(Config.volume_status == 3);

        String noticeStr = "";
        if(Config.sentive_status == 1 || Config.sentive_status == 2 || Config.sentive_status == 3) {
            noticeStr = " 1~900 ";
        }
        // The input is overwritten from Config only while connected, so text typed while
        // disconnected stays in the field.
        if(drivermateService.getConnectedStatus()){
            gpio_input.setText(String.valueOf(Config.historyTimeLength));
        }
        // getString needs the fragment to be attached; delayed handler runnables can reach this
        // method after detach, so the hint is skipped then.
        if(isAdded()) {
            gpio_notice.setText(getString(R.string.gpio_notice) + noticeStr + getString(R.string.gpio_notice2));
        }
        //设置敏感度
        settings_sensitivity_low.setChecked(Config.sentive_status == 1);
        settings_sensitivity_normal.setChecked(Config.sentive_status == 2);
        settings_sensitivity_high.setChecked(Config.sentive_status == 3);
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
        // Removes the eight named runnables; runnables posted as anonymous objects through post or
        // postDelayed are not in this list.
        super.onDestroy();
        //移除所有未执行的定时任务
        handler.removeCallbacks(WarmingTypeRunnable);
        handler.removeCallbacks(SensitityTypeRunnable);
        handler.removeCallbacks(SoundTypeRunnable);
        handler.removeCallbacks(PulseWidthTypeRunnable);
        handler.removeCallbacks(WarmingFailRunnable);
        handler.removeCallbacks(SensitivityFailRunnable);
        handler.removeCallbacks(SoundFailRunnable);
        handler.removeCallbacks(PulseWidthFailRunnable);
    }

    @Override
    public void onClick(View v) {
        // Each switch id and its row id fall into the same case, so either view gives the same
        // call.
        switch (v.getId()){
            case R.id.gpio_send:
                String input = gpio_input.getText().toString();
                // Only non-empty text is parsed; an empty field shows a prompt and nothing is
                // sent.
                if(input!=null && input.length()>0){
                    setPulseWidth(Integer.parseInt(input));
                }else{
                    Toast.makeText(getActivity(),R.string.gpio_input_notice,Toast.LENGTH_SHORT).show();
                }
                break;
            // Each set method takes three flags with exactly one true, chosen by which row or
            // switch was tapped.
            case R.id.settings_close_layout:
            case R.id.settings_close:
                //设置震动和声音
                setWarmingType(true,false,false);
                break;
            case R.id.settings_warming_open_layout:
            case R.id.settings_warming_open:
                //设置震动和声音
                setWarmingType(false,true,false);
                break;
            case R.id.settings_warming_only_highway:
            case R.id.settings_warming_only_highway_layout:
                //设置震动和声音
                setWarmingType(false,false,true);
                break;

            case R.id.settings_sound_low_layout:
            case R.id.settings_sound_low:
                //设置音量
                setSoundType(true,false,false);
                break;
            case R.id.settings_sound_mid_layout:
            case R.id.settings_sound_mid:
                //设置音量
                setSoundType(false,true,false);
                break;
            case R.id.settings_sound_high_layout:
            case R.id.settings_sound_high:
                //设置音量
                setSoundType(false,false,true);
                break;

            case R.id.settings_sensitivity_low_layout:
            case R.id.settings_sensitivity_low:
                //设置敏感度
                setSensitivityType(true,false,false);
                break;
            case R.id.settings_sensitivity_normal_layout:
            case R.id.settings_sensitivity_normal:
                //设置敏感度
                setSensitivityType(false,true,false);
                break;
            case R.id.settings_sensitivity_high_layout:
            case R.id.settings_sensitivity_high:
                //设置敏感度
                setSensitivityType(false,false,true);
                break;
        }
    }

    //点击发送发送脉冲宽度至驱梦
    private void setPulseWidth(int pulseWidth) {
        // The updating text and the fail timer are set up only while connected, but the command
        // below is sent either way.
        if (drivermateService.getConnectedStatus()) {
            //显示升级中 三秒后未收到回复则显示失败信息
            gpio_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
            gpio_send.setText(getString(R.string.updating));
            handler.removeCallbacks(PulseWidthFailRunnable);
            handler.postDelayed(PulseWidthFailRunnable, UpdateFailTime);
        }
        // Splits the width into two bytes: 900 gives high8 = 900 / 256 = 3 and low8 = 900 % 256 =
        // 132, stored as the signed byte -124 (0x84). The low byte is sent first.
        byte high8 = (byte)(pulseWidth / 256);
        byte low8 = (byte)(pulseWidth % 256);

        // The pulse width is built with getNormalSendWriteData, while the three switch settings
        // use getAPPSendWriteData.
        byte[] gpioData = ByteUtil.getNormalSendWriteData(cmdGPIOWidth,1,new byte[]{low8,high8});

        drivermateService.sendCommendOfDevice(gpioData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // A send error cancels the pending timeout first, so the failure display is not
                // shown a second time by the timer.
                handler.removeCallbacks(PulseWidthFailRunnable);
                setPulseWidthFail();
            }
        });
    }

    //点击发送反馈 发送失败更新异常
    private void setPulseWidthFail() {
        //主线程
        handler.removeCallbacks(PulseWidthFailRunnable);
        // The view changes are posted to the handler because this method is reached from the
        // service callback as well as from the timer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                gpio_send.setText(getString(R.string.send_fail));
                gpio_send.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        // Posted 1000 ms out, so the red failure text stays briefly before PulseWidthTypeRunnable
        // resets the button and input.
        handler.postDelayed(PulseWidthTypeRunnable, 1000);
    }

    /**
     * Flags are checked high, then normal, then low: (false, true, false) gives 2, and all false
     * gives 0.
     */
    private void setSensitivityType(boolean sensitiv_low,boolean sensitiv_normal,boolean sensitiv_high) {
        byte sensitivity = 0;
        if (sensitiv_high) {
            sensitivity = 3;
        } else if (sensitiv_normal) {
            sensitivity = 2;
        } else if (sensitiv_low) {
            sensitivity = 1;
        }else {
            sensitivity = 0;
        }
        // Redrawing from Config before sending makes the switches show the stored sensitivity
        // until a reply updates it.
        updateViewStatus();
        //根据蓝牙连接状态显示更新中提示
        if (drivermateService.getConnectedStatus()) {
            // The label is shown and the timer armed only when connected; removing the timer first
            // means repeated taps restart one 3000 ms window instead of queuing several.
            settings_sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            settings_sensitivity_updating.setVisibility(View.VISIBLE);

            //显示升级中 三秒后未收到回复则显示失败信息
            handler.removeCallbacks(SensitivityFailRunnable);
            handler.postDelayed(SensitivityFailRunnable, UpdateFailTime);
        }
        // The text is set even when disconnected, but then the label's visibility is left as it
        // was.
        settings_sensitivity_updating.setText(getString(R.string.updating));
        byte[] sensitivityData = getSensitivityData(sensitivity);
        drivermateService.sendCommendOfDevice(sensitivityData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                // Sends that fail right away go to the same failure display as a timeout.
                setSensitivityFailUpdate();
            }
        });
    }

    //通讯失败则显示异常
    private void setSensitivityFailUpdate() {
        //置失败提示
        //主线程
        handler.removeCallbacks(SensitivityFailRunnable);
        // Cancels the timeout, posts red failure text and a redraw, then schedules the same hide
        // runnable that the success path uses.
        handler.post(new Runnable() {
            @Override
            public void run() {
                settings_sensitivity_updating.setText(getString(R.string.update_fail));
                settings_sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                //更新当前状态
                updateViewStatus();
            }
        });
        handler.postDelayed(SensitityTypeRunnable, UpdateUITime);
    }

    //敏感度设置：0x01:低灵敏度；0x02:中灵敏度；0x03:高灵敏度
    private byte[] getSensitivityData(byte sensitiv_status) {
        // The payload is the single level byte, 1 to 3, or 0 when no flag was set.
        return ByteUtil.getAPPSendWriteData(cmdSensitivity, 1, new byte[]{sensitiv_status});
    }

    /**
     * Same flow as setSensitivityType: high beats mid beats low, so (true, false, false) gives 1.
     */
    private void setSoundType(boolean sound_low,boolean sound_mid,boolean sound_high) {
        byte sound = 0;
        if (sound_high) {
            sound = 3;
        } else if (sound_mid) {
            sound = 2;
        } else if (sound_low) {
            sound = 1;
        }else {
            sound = 0;
        }
        updateViewStatus();
        //根据蓝牙连接状态显示更新中提示
        if (drivermateService.getConnectedStatus()) {
            settings_sound_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            // The label is shown and the 3000 ms fail timer restarted only when the service
            // reports a connection.
            settings_sound_updating.setVisibility(View.VISIBLE);

            //显示升级中 三秒后未收到回复则显示失败信息
            handler.removeCallbacks(SoundFailRunnable);
            handler.postDelayed(SoundFailRunnable, UpdateFailTime);
        }
        settings_sound_updating.setText(getString(R.string.updating));
        byte[] soundData = getSoundData(sound);
        drivermateService.sendCommendOfDevice(soundData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // An immediate send error shows the same red failure as the timeout.
                setSoundFailUpdate();
            }
        });
    }


    /**
     * Cancels the volume timeout, posts the red failure text and a redraw, and hides the label
     * after UpdateUITime.
     */
    private void setSoundFailUpdate() {
        //置失败提示
        //主线程
        handler.removeCallbacks(SoundFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                settings_sound_updating.setText(getString(R.string.update_fail));
                settings_sound_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                //更新当前状态
                updateViewStatus();
            }
        });
        handler.postDelayed(SoundTypeRunnable, UpdateUITime);
    }

    private byte[] getSoundData(byte sound_status) {
        // Volume payload is one byte holding the level chosen in setSoundType.
        return ByteUtil.getAPPSendWriteData(cmdSound, 1, new byte[]{sound_status});
    }

    /**
     * Only the open and highway-only flags are checked; the close flag is never read and reaches 0
     * through the else, so (true, false, false) gives 0, (false, true, false) gives 1 and (false,
     * false, true) gives 2.
     */
    private void setWarmingType(boolean warming_close,boolean warming_open,boolean warming_only_highway) {
        byte alarm = 0;
        if (warming_only_highway) {
            alarm = 2;
        } else if (warming_open) {
            alarm = 1;
        }else {
            alarm = 0;
        }
        updateViewStatus();
        //根据蓝牙连接状态显示更新中提示
        if (drivermateService.getConnectedStatus()) {
            settings_warming_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            // As with the other settings, the updating label and the fail timer depend on the
            // connection state read here.
            settings_warming_updating.setVisibility(View.VISIBLE);

            //显示升级中 三秒后未收到回复则显示失败信息
            handler.postDelayed(WarmingFailRunnable, UpdateFailTime);
        }
        settings_warming_updating.setText(getString(R.string.updating));
        byte[] warmingData = getWarmingData(alarm);
        drivermateService.sendCommendOfDevice(warmingData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String msg) {
                setWarmingFailUpdate();
            }
        });
    }

    /**
     * Cancels the alarm-mode timeout, posts the red failure text and a redraw, then hides the
     * label after UpdateUITime.
     */
    private void setWarmingFailUpdate() {
        //置失败提示
        //主线程
        handler.removeCallbacks(WarmingFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                settings_warming_updating.setText(getString(R.string.update_fail));
                settings_warming_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                //更新当前状态
                updateViewStatus();
            }
        });
        handler.postDelayed(WarmingTypeRunnable, UpdateUITime);
    }

    /**
     * Alarm-mode payload is one byte: 0, 1 or 2 from setWarmingType.
     */
    private byte[] getWarmingData(byte warming_status) {
        return ByteUtil.getAPPSendWriteData(cmdSpeedAndWarming, 1, new byte[]{warming_status});
    }
}
