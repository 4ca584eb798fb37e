package com.talvitia.android;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.talvitia.android.mfts.R;
import com.nvidia.devtech.NvAPKFileHelper;
import com.nvidia.devtech.NvEventQueueActivity;
import com.nvidia.devtech.NvUtil;

/**
 * Base activity that loads the main native library through a shared static loader and drives the
 * native event loop from the activity lifecycle. reloadSO is given mainSoname, so it must hold the
 * library name before onCreate runs.
 */
public abstract class N3vMainActivity extends NvEventQueueActivity
{
    // A reference to the loader object.
    private static N3vAndroidLoader loader = null;
    // Name of the app. Can be used to imply app specific names for files and extension tests.
    public static String AppName = "N3V";

    protected String mainSoname;

    /**
     * Copied from paused in onResume. It is true only when this resume follows an onPause that ran
     * while jniOK held, and then the libraries are reloaded.
     */
    boolean restartFromPause = false;
    /**
     * Reported by isFirstStart. It is true from onCreate until the first onPause.
     */
    boolean firstStart = true;

    protected N3vMainActivity(String appName)
    {
        // AppName is static, so the most recently constructed activity sets the name every class
        // logs with.
        AppName = appName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        System.out.println("**** onCreate");

        super.onCreate(savedInstanceState);
        //app just started
        firstStart = true;
        NvUtil.getInstance().setActivity(this);
        NvAPKFileHelper.getInstance().setContext(this);

        // see if run in devkit mode
        String devKitStr = NvUtil.getInstance().getParameter("devKitHacks");
        if (devKitStr != null)
        {
            // Only "true", "1" or "on", in any case, enable devkit mode. Any other value turns it
            // off, and an absent parameter leaves it unchanged.
            devKitHacks = (devKitStr.equalsIgnoreCase("true") || devKitStr.equalsIgnoreCase("1") || devKitStr.equalsIgnoreCase("on"));
        }

        // The loader is static and shared by all instances, so it is created once and survives
        // activity recreation.
        checkLoader();

        N3vAndroidLoader.LoadStatus ls = loader.reloadSO(mainSoname, true);
        if (!ls.status)
        {
            ShowFatalDialog(ls.reason);
        }
        sosLoaded = true;

        if (jniOK)
        {
            // Make the volume control do the right thing.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Create a handler.
            handler = new Handler();

            // If we want accelerometer input, get access to the sensor manager
            if (wantsAccelerometer && mSensorManager == null)
            {
                mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            }

            // Only with pause/resume support is the native side initialised here.
            if (supportPauseResume)
            {
                System.out.println("onCreate calling init (aka NVEventJNIInit)");
                init();
            }

            display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            systemInit();
        }
    }

    @Override
    protected void onResume()
    {
        System.out.println("**** onResume");
        // Must be read before paused is cleared below. paused is only set by onPause while jniOK
        // holds.
        restartFromPause = paused;
        super.onResume();

        if (jniOK)
        {
            // Enable access to the sensors.
            if (mSensorManager != null)
            {
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), mSensorDelay);
            }

            paused = false;
            // restart JNI if we were paused
            if (restartFromPause)
            {
                System.out.println("Reloading so's");
                checkLoader();
                N3vAndroidLoader.LoadStatus ls = loader.reloadSO(mainSoname, true);
                if (!ls.status)
                {
                    ShowFatalDialog(ls.reason);
                }
                System.out.println("Finished reloading so's");
                sosLoaded = true;

                // Tell the engine that we need to be started.
                if (!sysInitCalled && !restartCalled)
                {
                    System.out.println("doResume calling init()");
                    init();
                    System.out.println("entering resumeEvent");
                    resumeEvent();
                    System.out.println("returned from resumeEvent");
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        System.out.println("**** onRestart");
        super.onRestart();
        restartCalled = true;
    }

    @Override
    protected void onPause()
    {
        System.out.println("**** onPause");
        super.onPause();
        // Reset what the next onResume checks, so the flags reflect only events after this pause.
        sysInitCalled = false;
        restartCalled = false;
        restartFromPause = false;
        firstStart = false;

        if (jniOK)
        {
            paused = true;

            // Without either pause mode the native side is shut down and the activity finishes
            // instead of pausing.
            if (!supportPauseResume && !supportUnloadOnPause)
            {
                System.out.println("onPause() calling quitAndWait");
                quitAndWait();
                System.out.println("onPause() calling finish");
                finish();
            }
            else
            {
                System.out.println("java is invoking pauseEvent(), this will block until\nthe client calls NVEventPauseProcessed");
                pauseEvent();
                System.out.println("pauseEvent() returned");
            }
            // Libraries stay loaded while any download is active. onResume still calls reloadSO
            // after a pause either way.
            if ((supportPauseResume || supportUnloadOnPause) && (!N3vDownloadService.getAnyActive()))
            {
                // Unload dynamic libraries unless a download is still active.
                System.out.println("Unloading so's");
                checkLoader();
                loader.unloadSO();
                System.out.println("Finished unloading so's");
                sosLoaded = false;
            }
        }
    }

    @Override
    protected void onStop()
    {
        System.out.println("**** onStop");
        if (jniOK)
        {
            // Disable access to the sensors.
            if (mSensorManager != null)
            {
                mSensorManager.unregisterListener(this);
            }
        }

        super.onStop();

        // if we aren't PauseResume or UnloadOnPause, then on stop we finish.
        if (!supportUnloadOnPause && !supportPauseResume)
        {
            System.out.println("onStop() calling finish");
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        // if we are calling onDestroy on an old instance,
        //  do nothing except call super.onDestroy()
        if (getInstance() == this)        // ie, if its really our current instance of this class
        {
            System.out.println("**** onDestroy");
            // Give the client chance to shutdown.
            if (jniOK)
            {
                if (supportPauseResume)
                {
                    System.out.println("onDestroy() calling quitAndWait");
                    quitAndWait();
                    System.out.println("onDestroy() calling finish");
                    finish();
                }
            }

            super.onDestroy();

            // Cleanup activity.
            systemCleanup();

            // Unload dynamic libraries.
            checkLoader();
            loader.unloadSO();
            sosLoaded = false;
        }
        else        // else if we're calling onDestroy on an old instance
        {
            System.out.println("**** onDestroy on old instance - ignoring.");
            super.onDestroy();
        }
    }

    /**
     * Every use of loader goes through this first, so the static loader exists before any call on
     * it.
     */
    protected void checkLoader()
    {
        // See if we need to create the so loader.
        if (loader == null)
        {
            loader = new N3vAndroidLoader();
        }
    }

    @Override
    public boolean isFirstStart()
    {
        return firstStart;
    }

    @Override
    public void setFilesUpToDate()
    {
        // In dev data config mode the installed version is never recorded.
        if (!NvAPKFileHelper.devDataConfig)
        {
            // get version codes and names from the AndroidManifest
            PackageManager pm = getPackageManager();
            String pkgName = getApplicationInfo().packageName;
            System.out.println("getVersionInfo pkg name " + pkgName);
            try
            {
                PackageInfo info = pm.getPackageInfo(pkgName, 0);
                int vcd = info.versionCode;
                System.out.println("getVersionInfo versionCode " + vcd);

                // save off the info we got
                SharedPreferences settings = getSharedPreferences(N3vPreferences.VersionPreferencesName, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // getInstalledVersion in N3vPreferences reads this key back, with 0 when it was
                // never written.
                editor.putInt(N3vPreferences.InstalledVersTag, vcd);
                editor.commit();
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                System.out.println("PackageManager.NameNotFoundException: exception getting version info.");
                ShowFatalDialog(getString(R.string.AllicationMisConfigured));
            }
        }
    }

    @Override
    public int getLoadCount()
    {
        checkLoader();
        // The loader is created if needed, so a count can be returned even before onCreate has
        // run.
        return loader.getLoadCount();
    }
}
