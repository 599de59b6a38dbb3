/*
 * Builds the about screen from two parts. A link text opens a web page in an external viewer when
 * the network check passes, and shows a short toast otherwise. A label shows the app's version
 * name, read from the package manager.
 */
package com.dortavan.swddc;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.swddc.utils.NetWorkUtil;

public class AboutFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView textView = view.findViewById(R.id.web_url_tx);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetWorkUtil.isNetAvailable(getActivity())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
                    try {
                        // Starting the activity sits in try/catch because an ACTION_VIEW intent
                        // with no app to handle it throws, and the failure is only printed.
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.connect_network, Toast.LENGTH_SHORT).show();
                }

            }
        });


        TextView versionID = view.findViewById(R.id.version_id);
        // Puts V before the version name, so a versionName of 1.2 shows as V1.2.
        versionID.setText("V" + getVersionName(getActivity()));
        return view;
    }

    /*
 * version name
 */
    public String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * 返回当前程序版本信息
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            // Looks up this app's own package; any exception is printed and null is returned in
            // place of the package info.
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
