/*
 * isNetAvailable returns false when the connectivity service or an active network is missing, and
 * true only if the active network is connected. setWindowStatusBarColor paints the status bar with
 * a color resource, which takes effect only with the window's system-bar-background flag set.
 */
package com.dortavan.swddc.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.view.WindowManager;

public class NetWorkUtil {
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setWindowStatusBarColor(Activity activity, int colorId) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorId));
    }
}
