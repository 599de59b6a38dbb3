/*
 * Shows the installed app version, the device firmware version and the auto-update setting, and
 * checks a server for a newer app. onCreateView asks the device for its version, sending up to
 * three times, and displays Config.FW_Version as it stands at that moment. The auto-check switch
 * is saved to MainActivity.preferences, and when it is on a check starts immediately. A check runs
 * HttpClientUtils.OKGet on a new thread with this fragment as the okhttp Callback. onResponse
 * pulls softwareVersion out of the reply, compares it with the installed versionName, and posts
 * the result back to the UI thread through the button.
 */
package com.dortavan.swddc;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.swddc.ble.ActionCallback;
import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;
import com.dortavan.swddc.utils.HttpClientUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * okhttp calls these Callback methods off the UI thread, so every view change in them goes through
 * update_bt.post.
 */
public class UpdateHelperFragment extends Fragment implements Callback {
    private TextView app_version_status;
    private TextView fw_version_status;


    private TextView update_status_title;
    private Switch update_switch;
    private TextView update_status;
    private View view;
    private Button update_bt;
    private String[] _version;
    /**
     * Holds the last server version that matched. It stays "" until a match and keeps its previous
     * value if a later reply has no match.
     */
    private String newVer = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_update_helper, container, false);
        update_switch = view.findViewById(R.id.update_switch);
        update_status = view.findViewById(R.id.update_status);
        app_version_status = view.findViewById(R.id.app_version_status);
        fw_version_status = view.findViewById(R.id.fw_version_status);
        //Get the Current Version Id
        final byte[] data = ByteUtil.getNormalSendWriteData(2, 1, new byte[]{0x00, 0x00, 0x00, 0x00});
        ActionCallback cmdCallback = new ActionCallback() {
            // Counts the sends so far, starting with the one made below in onCreateView.
            private int sends = 1;

            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // A failure resends the same data with this same callback, up to three sends in
                // all.
                if (sends++ < 3) {
                    MainActivity.mainActivity.getDrivermateService().sendCommendOfDevice(data, this);
                }
            }
        };
        MainActivity.mainActivity.getDrivermateService().sendCommendOfDevice(data, cmdCallback);
        // Read once here; nothing in this fragment refreshes it when the device replies.
        fw_version_status.setText(Config.FW_Version);
        update_status_title = view.findViewById(R.id.update_status_title);
        update_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    update_status_title.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                    update_status.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                    update_status.setText(R.string.upgrade_opened);
                } else {
                    update_status_title.setTextColor(getActivity().getResources().getColor(R.color.gray));
                    update_status.setTextColor(getActivity().getResources().getColor(R.color.gray));
                    update_status.setText(R.string.update_status_close);
                }
                // Every change is saved, so the next onCreateView restores the switch and decides
                // whether to check automatically.
                MainActivity.preferences.putBoolean(Config.AotoCheckVersion, isChecked);

            }
        });

        update_bt = view.findViewById(R.id.update_bt);
        update_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAppVersion();

            }
        });

        String appVersionStatus = getVersionName(getActivity());
        app_version_status.setText(appVersionStatus);

        _version = appVersionStatus.split("\\.");
        boolean isAotoCheckVersion = MainActivity.preferences.getBoolean(Config.AotoCheckVersion);
        // If the saved value differs from the switch's current state, setChecked fires the
        // listener above, which writes the same value back.
        update_switch.setChecked(isAotoCheckVersion);
        if (!isAotoCheckVersion) {
            update_status_title.setTextColor(getActivity().getResources().getColor(R.color.gray));
            update_status.setTextColor(getActivity().getResources().getColor(R.color.gray));
        } else {
            checkAppVersion();

        }

        Button change_password_bt = view.findViewById(R.id.change_password_bt);
        change_password_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                getActivity().startActivity(intent);
            }
        });


        return view;
    }

    private void checkAppVersion() {
        // The label stays "checking" until onFailure or onResponse restores it.
        update_bt.setText(R.string.upgrade_checking);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // OKGet runs on this worker thread, and the answer arrives through onFailure
                    // or onResponse.
                    HttpClientUtils.OKGet(Config.versionURL, UpdateHelperFragment.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        update_bt.post(new Runnable() {
            @Override
            public void run() {
                update_bt.setText(R.string.check_button_name);
                Toast.makeText(MainActivity.mainActivity, R.string.error_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        String newestVersion = response.body().string();
        // Captures the digits and dots after the softwareVersion key, skipping any quote, colon or
        // space between them. For {"softwareVersion": "2.1.3"} it yields 2.1.3.
        Pattern p = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");
        Matcher m = p.matcher(newestVersion);
        if (m.find()) newVer = m.group(1);

        // Versions are compared part by part as numbers. An empty newVer sorts below any version
        // name, so it counts as already latest. The button's context stays valid after the user
        // leaves the page.
        if (compareVersions(newVer, getVersionName(update_bt.getContext())) <= 0) {
            update_bt.post(new Runnable() {
                @Override
                public void run() {
                    update_bt.setText(R.string.check_button_name);
                    Toast.makeText(MainActivity.mainActivity, R.string.notice_is_latest, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            update_bt.post(new Runnable() {
                @Override
                public void run() {
                    update_bt.setText(R.string.check_button_name);
                    Toast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.notice_new_version, newVer), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Compares dotted versions part by part as whole numbers, so 1.10.0 is newer than 1.9.0; a
     * missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Stripping leading zeros turns "0" into "", the same as a missing part, so 1.0 and 1
            // compare equal.
            String p = i < x.length ? x[i].replaceFirst("^0+", "") : "";
            String q = i < y.length ? y[i].replaceFirst("^0+", "") : "";
            // A part with more digits is larger; parts of equal length compare as text, which
            // matches numeric order for digits. Only the sign of the result matters. Comparing
            // 1.10.0 with 1.9.0 returns 2 - 1 = 1 at the second part.
            int order = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    public String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * Returns null if the lookup throws, because pi is still null at that point.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
