/*
 * Stand-in for NVIDIA's NvAPKFileHelper (the NVIDIA Tegra Android layer under the Trainz
 * engine): only the members that the app calls. It keeps the app's context and opens files
 * from the APK's assets.
 */
package com.nvidia.devtech;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class NvAPKFileHelper
{
    // False: the data comes from downloads and versions are checked.
    public static boolean devDataConfig = false;

    private static final NvAPKFileHelper instance = new NvAPKFileHelper();

    private Context context = null;

    public static class NvAPKFile
    {
        public InputStream is;
    }

    public static NvAPKFileHelper getInstance()
    {
        return instance;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    // The file at 'path' in the APK's assets, or null when there is none.
    public NvAPKFile openFileAndroid(String path)
    {
        try
        {
            NvAPKFile file = new NvAPKFile();
            file.is = context.getAssets().open(path);
            return file;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public void closeFileAndroid(NvAPKFile file)
    {
        try
        {
            file.is.close();
        }
        catch (IOException e)
        {
            System.out.println("NvAPKFileHelper.closeFileAndroid: " + e);
        }
    }
}
