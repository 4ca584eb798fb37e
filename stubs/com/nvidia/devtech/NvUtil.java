/*
 * Stand-in for NVIDIA's NvUtil (the NVIDIA Tegra Android layer under the Trainz engine):
 * only the members that the app calls. It answers launch parameters from the current
 * activity's intent and the app's local folders.
 */
package com.nvidia.devtech;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

public class NvUtil
{
    private static final NvUtil instance = new NvUtil();

    private Activity activity = null;

    public static NvUtil getInstance()
    {
        return instance;
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    // The launch parameter of that name: the current activity's intent extra, or null.
    public String getParameter(String name)
    {
        return activity.getIntent().getStringExtra(name);
    }

    // STORAGE_DATA: the app's data folder, kept in the NVApkPreferences preferences where
    // N3vPreferences reads it; PUBLIC_DOWNLOAD_PATH: the public Downloads folder.
    public String getAppLocalValue(String name)
    {
        if (name.equals("PUBLIC_DOWNLOAD_PATH"))
        {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        if (!name.equals("STORAGE_DATA"))
        {
            return null;
        }
        SharedPreferences settings = activity.getSharedPreferences("NVApkPreferences", Activity.MODE_PRIVATE);
        if (!settings.contains("appInstalledExternal"))
        {
            // First run: the data goes where the app is installed, if that storage is there.
            boolean external = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            String dataDir = external ? activity.getExternalFilesDir(null).getAbsolutePath()
                : activity.getFilesDir().getAbsolutePath();
            settings.edit().putBoolean("appInstalledExternal", external).putString("dataDir", dataDir).commit();
        }
        return settings.getString("dataDir", null);
    }
}
