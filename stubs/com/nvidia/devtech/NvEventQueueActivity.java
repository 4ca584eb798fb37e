/*
 * Stand-in for NVIDIA's NvEventQueueActivity, the Activity that hosts the native Trainz
 * engine (NVIDIA Tegra Android layer). The engine is not here: its calls only keep the
 * state that N3vMainActivity reads and print what the engine would be asked to do.
 */
package com.nvidia.devtech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

public abstract class NvEventQueueActivity extends Activity implements SensorEventListener
{
    private static NvEventQueueActivity instance = null;

    protected boolean devKitHacks = false;
    protected boolean sosLoaded = false;
    protected boolean jniOK = true;
    protected Handler handler = null;
    protected boolean wantsMultitouch = false;
    protected boolean wantsAccelerometer = false;
    protected SensorManager mSensorManager = null;
    protected int mSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    protected boolean supportPauseResume = false;
    protected boolean supportUnloadOnPause = false;
    protected int depthSize = 0;
    protected Display display = null;
    protected boolean paused = false;
    protected boolean sysInitCalled = false;
    protected boolean restartCalled = false;

    public static class ViewSize
    {
        public int width;
        public int height;
    }

    public static NvEventQueueActivity getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    // The engine's entry points.
    public void init()
    {
        System.out.println("engine: init");
    }

    public void systemInit()
    {
        System.out.println("engine: systemInit");
        sysInitCalled = true;
    }

    public void systemCleanup()
    {
        System.out.println("engine: systemCleanup");
    }

    public void pauseEvent()
    {
        System.out.println("engine: pauseEvent");
    }

    public void resumeEvent()
    {
        System.out.println("engine: resumeEvent");
    }

    public void quitAndWait()
    {
        System.out.println("engine: quitAndWait");
    }

    // Called by the engine; the app overrides them.
    public boolean isFirstStart()
    {
        return true;
    }

    public void setFilesUpToDate()
    {
    }

    public int getLoadCount()
    {
        return 0;
    }

    public void onSensorChanged(SensorEvent event)
    {
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    // A dialog with the message whose button closes the activity.
    public static void ExShowFatalDialog(final Activity activity, String message)
    {
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
            .show();
    }

    public void ShowFatalDialog(String message)
    {
        ExShowFatalDialog(this, message);
    }

    // The view size that the device query measured, kept in the app's preferences.
    public static void saveRealViewSize(Context context, int width, int height)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("NVApkPreferences", Context.MODE_PRIVATE).edit();
        editor.putInt("realViewWidth", width).putInt("realViewHeight", height).commit();
    }

    public static ViewSize getRealViewSize(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("NVApkPreferences", Context.MODE_PRIVATE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewSize size = new ViewSize();
        size.width = settings.getInt("realViewWidth", metrics.widthPixels);
        size.height = settings.getInt("realViewHeight", metrics.heightPixels);
        return size;
    }
}
