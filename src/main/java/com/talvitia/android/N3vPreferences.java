/*
 * A bound Android service that works out where the app keeps its data and which package version is
 * running, then hands that out along with file-install helpers through the N3vIPreferences binder.
 * onCreate runs GetInfo once, which fixes dataDir and fills the static package and version fields;
 * each binder method reads those values or delegates to a protected helper here. dataDir is shared
 * state: the redirect file, the options path and installed JA files all resolve under it.
 * Command-line options sit in their own preference file, and version markers in
 * VersionPreferencesName.
 */
package com.talvitia.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class N3vPreferences extends Service
{
    /**
     * Read by GetInfo: the absence of appInstalledExternal marks a first run, and dataDir is
     * recalled from here on later runs.
     */
    public static final String ApkPreferencesName        = "NVApkPreferences";
    public static final String LocalPreferencesName      = "N3VPreferences";
    /**
     * N3vMainActivity.setFilesUpToDate writes InstalledVersTag into this same file, and
     * installJAFiles writes the launcher's ignore-delete tag here; the binder's version getters
     * read it back.
     */
    public static final String VersionPreferencesName    = "N3VMainActivityPreferences";

    /**
     * Returned as is by the binder's getInterfaceVersion.
     */
    public static final int interfaceVersion = 4;

    /**
     * These statics keep their defaults until GetInfo's package lookup succeeds, and keep them if
     * it throws.
     */
    public static String packageName = "";
    public static String releaseVersion = "0.0";
    public static int apkVersion = 0;
    public static final String InstalledVersTag = "InstalledVersion";
    public static final String CheckedVersTag = "CheckedVersion";
    /**
     * Null until GetInfo runs; base directory for remoteDataUrl.txt, the options path and
     * TrainzResources.
     */
    private String dataDir;

    private N3vLauncher.LauncherConfig appConfig = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before any bind can be served, so dataDir and the version fields are set before a
        // binder method reads them.
        GetInfo();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets the same stub instance.
        return ifBinder;
    }

    /**
     * Picks dataDir and reads version info. On a first run with the app installed to external
     * storage and the media mounted, dataDir becomes the external files dir; in any other
     * first-run case it is the internal files dir. Later runs take the stored dataDir string.
     */
    protected void GetInfo()
    {
        // If the appInstalledExternal entry is not present it's the first run. On the first run the data
        // directory is chosen from where the app is installed and whether external storage is available.
        boolean appInstalledExternal = false;
        boolean firstRun = false;
        SharedPreferences settings = getSharedPreferences(ApkPreferencesName, MODE_PRIVATE);
        // Only the presence of the key matters here, not its stored value.
        if (!settings.contains("appInstalledExternal"))
        {
            firstRun = true;    // set flag
        }

        // is external storage available?
        boolean externalAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // were we installed to external?
        appInstalledExternal = ((getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);

        // set these two directories
        String internalDataDir = getFilesDir().getAbsolutePath();
        // Placeholder kept when storage is not mounted; the first-run branch only picks
        // externalDataDir when externalAvailable is true, so it is never used as a path.
        String externalDataDir = "noExternalData";
        if (externalAvailable)
        {
            // App-specific directory on external storage; only called once the mount state says
            // MEDIA_MOUNTED.
            externalDataDir = getExternalFilesDir(null).getAbsolutePath();
        }

        // get the correct data dir
        if (firstRun)
        {
            if (appInstalledExternal && externalAvailable)
            {
                // we're external, and so is our data.
                System.out.println("First run - installing data externally.");
                dataDir = externalDataDir;
            }
            else
            {
                // our data is internal
                System.out.println("First run - installing data internally.");
                dataDir = internalDataDir;
            }
        }
        else        // else this is not the first run, so determine the existing data location
            dataDir = settings.getString("dataDir", "This should be set for not first run.");

        // get version codes and names from the AndroidManifest
        PackageManager pm = getPackageManager();
        // packageName is assigned before the lookup, so it is set even when getPackageInfo throws.
        packageName = getApplicationInfo().packageName;
        try
        {
            // Flag 0 asks for basic package info only, which is enough for versionCode and
            // versionName.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            apkVersion = info.versionCode;
            releaseVersion = info.versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            System.out.println("PackageManager.NameNotFoundException: exception getting version info.");
        }
    }

    /**
     * Builds a class name from the lowercased app name and instantiates it reflectively, e.g.
     * "Foo" gives com.talvitia.android.foo.fooConfig. A missing class, failed construction or
     * wrong type all land in the catch, so callers get null and must check for it.
     */
    protected N3vLauncher.LauncherConfig getLauncherConfig(String app)
    {
        N3vLauncher.LauncherConfig config = null;
        try
        {
            app = app.toLowerCase();
            String cfgCls = String.format("com.talvitia.android.%s.%sConfig", app, app);
            config = (N3vLauncher.LauncherConfig)Class.forName(cfgCls).newInstance();
        }
        catch (Exception e)
        {
            System.out.println("N3vPreferences.getLauncherConfig: exception while getting config class. " + e.toString());
            config = null;
        }
        return config;
    }

    /**
     * Returns "" when remoteDataUrl.txt is absent, cannot be read, or extractRedirect yields null;
     * otherwise the text trimmed with trailing slashes cut, e.g. " data/remote// " becomes
     * "data/remote".
     */
    protected String checkForRedirect()
    {
        String redirect = "";

        // Read remote data redirect
        File rdu = new File(dataDir, "remoteDataUrl.txt");
        if (rdu.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(rdu);
                redirect = N3vLauncher.extractRedirect(fis);
                fis.close();
                if (null == redirect)
                    return "";
            }
            catch (IOException e)
            {
                System.out.println("checkForLocalRedirect file " + rdu.getAbsolutePath() + " not found.");
                return "";
            }
            // Same normalisation as updateRedirect, so a value written there reads back unchanged
            // here.
            redirect = redirect.trim();
            while (redirect.endsWith("/"))
            {
                redirect = redirect.substring(0, redirect.length() - 1);
            }
        }

        return redirect;
    }

    // ---------------------------------------------------------------------------
    // updateRedirect
    //
    protected void updateRedirect(String redirect)
    {
        // Same file that checkForRedirect reads, under dataDir.
        File rdu = new File(dataDir, "remoteDataUrl.txt");

        // remove the redirect if none is given
        if ((null == redirect) || redirect.equals(""))
        {
            // A null or empty redirect removes the file, so the next checkForRedirect returns "".
            rdu.delete();
        }
        else
        {
            redirect = redirect.trim();
            while (redirect.endsWith("/"))
            {
                redirect = redirect.substring(0, redirect.length() - 1);
            }

            // false opens for overwrite, so the file holds only the newest redirect; getBytes uses
            // the platform default charset.
            try (FileOutputStream fos = new FileOutputStream(rdu, false))
            {
                fos.write(redirect.getBytes());
            }
            catch (IOException e)
            {
                System.out.println("updateRedirect exception when writing redirect file.");
            }
        }
    }

    // ---------------------------------------------------------------------------
    // getSavedCommandLineOptions
    //
    protected Map getSavedCommandLineOptions()
    {
        // Options live in their own preference file named by N3vLauncher, apart from the version
        // and data-dir files.
        SharedPreferences settings = getSharedPreferences(N3vLauncher.CLArgsPreferencesName, MODE_PRIVATE);
        Map opts = null;
        try
        {
            opts = settings.getAll();
        }
        catch (NullPointerException e)
        {
            System.out.println("getSavedCommandLineOptions exception when reading command line preferences.");
        }
        // Null here only when getAll threw a NullPointerException, so callers must handle a null
        // map.
        return opts;
    }

    // ---------------------------------------------------------------------------
    // saveCommandLineOptions
    //
    protected void saveCommandLineOptions(Map options)
    {
        SharedPreferences settings = getSharedPreferences(N3vLauncher.CLArgsPreferencesName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing first means keys missing from the new map are removed, not left over from the
        // last save.
        editor.clear();
        try
        {
            // A null options map throws here, the catch swallows it, and the cleared editor is
            // still committed, wiping all saved options. Each key and value must be a String
            // because of the casts below.
            Set keys = options.keySet();
            Iterator itr = keys.iterator();
            while (itr.hasNext())
            {
              String key = (String)itr.next();
              String value = (String)options.get(key);
              editor.putString(key, value);
            }
        }
        catch (NullPointerException e)
        {
            // no options given: the cleared preferences are saved
        }
        editor.commit();
    }

    // ---------------------------------------------------------------------------
    // installJAFiles
    //
    public boolean installJAFiles(final String extStoragePath, final String app, final boolean copyOnly)
    {
        // Where did we get our download?
        boolean success = false;
        boolean anyFailed = false;
        File downloadedDir = new File(extStoragePath);
        Log.i(N3vMainActivity.AppName, "installJAFiles: to " + app);
        Log.i(N3vMainActivity.AppName, "Reading data from: " + extStoragePath);
        if (downloadedDir.exists())
        {
            if (downloadedDir.isDirectory())        // theoretically we always expect this to be a directory of ja files.
            {
                try
                {
                    // Start with a collection of the data files
                    File[] jaFiles = downloadedDir.listFiles(new FilenameFilter()
                    {
                        public boolean accept(File dir, String name)
                        {
                            return name.endsWith(".ja");
                        }
                    }
                    );

                    // Where to install the files.
                    String dstPath = dataDir + "/TrainzResources";

                    // Get the launcher config for this app
                    N3vLauncher.LauncherConfig config = getLauncherConfig(app);
                    if (null == config)
                    {
                        Log.e(N3vMainActivity.AppName, "installJAFiles: Failed to get application config.");
                        success = false;
                    }
                    else
                    {
                        N3vLauncher.fileData[] fdArray = config.getFileList();
                        // Copy the files to the new location
                        for (int i = 0; i < jaFiles.length; i++)
                        {
                            Log.d(N3vMainActivity.AppName, "trainzUtil.onInstallDataFiles jaFile " + jaFiles[i].getAbsolutePath());
                            // Where do we need to put the file? jaFiles[i] is the old name, we have to find the new name from app config.
                            String targetName = jaFiles[i].getName();
                            // Maps a downloaded name to its path in the app config: the first
                            // entry whose filename ends with it wins, e.g. x.ja matches sub/x.ja.
                            // With no match the bare name goes straight under TrainzResources.
                            for (int k = 0; k < fdArray.length; k++)
                            {
                                if (fdArray[k].filename.endsWith(targetName))
                                {
                                    targetName = fdArray[k].filename;
                                    break;
                                }
                            }
                            File targetFile = new File(dstPath, targetName);
                            Log.d(N3vMainActivity.AppName, "trainzUtil.onInstallDataFiles jaFile -> target " + targetFile.getAbsolutePath());
                            // Clearing the target first leaves the path free for the rename or a
                            // fresh copy.
                            targetFile.delete();                    // delete any old files - new files MUST get all the credit.
                            // Log the copy
                            final String action = (copyOnly ? "copying " : "renaming ");
                            Log.d(N3vMainActivity.AppName, "trainzUtil.onInstallDataFiles " + action + jaFiles[i] + "  to " + targetFile.getAbsolutePath());
                            // Parent folders of the target are created before either rename or
                            // copy.
                            N3vFileUtil.mkdirsForFile(targetFile);
                            // Try to just rename the file first
                            if (!copyOnly && jaFiles[i].renameTo(targetFile))
                                success = true;
                            else
                            {
                                // The rename failed or this is copyOnly. Try to copy it, and delete if required
                                try
                                {
                                    // Fallback when the rename fails or copyOnly is set; when
                                    // moving, the source is deleted only after the copy returns
                                    // without throwing.
                                    N3vFileUtil.copyFile(jaFiles[i], targetFile);

                                    if (!copyOnly)
                                        jaFiles[i].delete();

                                    success = true;
                                }
                                catch (IOException ex)
                                {
                                    Log.e(N3vMainActivity.AppName, "trainzUtil.onInstallDataFiles Exception when copying downloaded file: ", ex);
                                    // One failed copy makes the whole result false, but the loop
                                    // still goes on to the remaining files.
                                    anyFailed = true;
                                }
                            }
                        }

                        // Save the version code of the running app along with the installed files.
                        PackageManager pm = getPackageManager();
                        String pkgName = getApplicationInfo().packageName;
                        try
                        {
                            PackageInfo info = pm.getPackageInfo(pkgName, 0);
                            int vcd = info.versionCode;
                            SharedPreferences settings = getSharedPreferences(N3vPreferences.VersionPreferencesName, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // Written whenever a config was found, even if no file was placed or
                            // some copies failed.
                            editor.putInt(N3vLauncher.IgnoreDeleteForVersTag, vcd);
                            editor.commit();
                        }
                        catch (PackageManager.NameNotFoundException ex)
                        {
                            Log.e(N3vMainActivity.AppName, "PackageManager.NameNotFoundException: exception getting version info.", ex);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any other exception, such as listFiles returning null, stops the install and
                    // leaves success and anyFailed as they stood.
                    Log.e(N3vMainActivity.AppName, "trainzUtil.onInstallDataFiles: Exception while attempting to copy ja files.", e);
                }
            }
        }
        return success && !anyFailed;
    }

    // ---------------------------------------------------------------------------
    // doCopyFile
    //
    public boolean doCopyFile(String sourceFilePath, String destinationFilePath)
    {
        try
        {
            // False when the source does not exist or the copy throws; destination parent folders
            // are made first.
            boolean bSuccess = false;
            File srcFile = new File(sourceFilePath);
            if (srcFile.exists())
            {
                File dstFile = new File(destinationFilePath);
                N3vFileUtil.mkdirsForFile(dstFile);
                N3vFileUtil.copyFile(srcFile, dstFile);
                bSuccess = true;
            }
            return bSuccess;
        }
        catch (IOException ex)
        {
            Log.e(N3vMainActivity.AppName, "trainzUtil.doCopyFile: Exception while attempting to copy files.", ex);
        }

        return false;
    }

    // ---------------------------------------------------------------------------
    // doDeleteFile
    //
    public void doDeleteFile(String filepath)
    {
        // Called by the binder's deleteFiles, which reports true whatever happens here.
        N3vFileUtil.deleteFile(filepath);
    }

    // ---------------------------------------------------------------------------
    // doKillYourself
    //
    public void doKillYourself()
    {
        Log.e(N3vMainActivity.AppName, "doKillYourself: Launching termination thread.");
        // Logged at error level so the termination shows up in the log before
        // N3vGenericService.killApplication runs.
        N3vGenericService.killApplication();
    }

    // ---------------------------------------------------------------------------
    // ifBinder

    private final N3vIPreferences.Stub ifBinder = new N3vIPreferences.Stub()
    {
        public int getInterfaceVersion()
        {
            // Callers compare this with the version they expect before relying on newer methods
            // such as installJAFilesFromV2.
            return interfaceVersion;
        }

        public int getAPKVersion()
        {
            return apkVersion;
        }

        public String getReleaseVersion()
        {
            return releaseVersion;
        }

        public int getInstalledVersion()
        {
            // Gives 0 when setFilesUpToDate has never stored a version code.
            SharedPreferences settings = getSharedPreferences(VersionPreferencesName, MODE_PRIVATE);
            int pkgVer = settings.getInt(InstalledVersTag, 0);
            return pkgVer;
        }

        public int getCheckedVersion()
        {
              SharedPreferences settings = getSharedPreferences(VersionPreferencesName, MODE_PRIVATE);
              // Gives 0 when CheckedVersTag has never been stored.
              int chkVer = settings.getInt(CheckedVersTag, 0);
              return chkVer;
        }

        public String getBaseDataDir()
        {
            return dataDir;
        }

        public String getRedirect()
        {
            return checkForRedirect();
        }

        public void setRedirect(String redirect)
        {
            updateRedirect(redirect);
        }

        public String getOptionsPath(String app)
        {
            // Keeps the app name's case, unlike getLauncherConfig: dataDir "/d" and app "Foo" give
            // "/d/UserData/FooOptions.txt".
            return String.format("%s/UserData/%sOptions.txt", dataDir, app);
        }

        // returns ALL command line options as a generic Map. Must cast to
        // get what is actually in the map ( map.get(k) ).
        public Map getCommandLineOptions()
        {
            // The map may be null; see getSavedCommandLineOptions.
            return getSavedCommandLineOptions();
        }

        public void setCommandLineOptions(Map options)
        {
            saveCommandLineOptions(options);
        }

        public void installJAFilesFrom(final String extStoragePath, final String app)
        {
            // Older entry point: always copies, keeping the source files, and drops the success
            // result.
            installJAFiles(extStoragePath, app, true);
        }

        public boolean installJAFilesFromV2(final String extStoragePath, final String app, final boolean copyOnly)
        {
            // Same install, but the caller picks copy or move and gets the result back.
            return installJAFiles(extStoragePath, app, copyOnly);
        }

        public boolean copyFile(String sourceFilePath, String destinationFilePath)
        {
            return doCopyFile(sourceFilePath, destinationFilePath);
        }

        public boolean deleteFiles(final String directoryPath)
        {
            doDeleteFile(directoryPath);
            // Always reports true, whether or not anything was deleted.
            return true;
        }

        public void killYourself()
        {
            doKillYourself();
        }
    };
}
