package com.talvitia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.talvitia.android.mfts.R;
import com.nvidia.devtech.NvAPKFileHelper;
import com.nvidia.devtech.NvEventQueueActivity;
import com.nvidia.devtech.NvUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base launcher that runs before the main activity. It clears data from older versions, gets the
 * device asset type, checks the asset files and starts a download when needed, and only then
 * starts the main activity named by the config.
 */
public abstract class N3vLauncher extends N3vManagedActivity {
	protected abstract LauncherConfig createConfig() ;

	protected static final String prebuiltUnpacked = "prebuiltUnpacked" ;
	
	// launcher config object...
	protected LauncherConfig config = null ;
	
	/**
	 * Replaced by the package versionCode in getVersionInfo. This value stays only if the package
	 * lookup fails.
	 */
	private int currentVersion = 12345 ;	// current x.apk version
	private int installedVersion = 0 ;		// last x.apk version installed; saved in shared prefs
	private int checkedVersion = 0 ;		// last x.apk version checked

	private boolean downloadFailed = false ;	// download failed permanently?	
	private boolean userCancelled = false ;	// download cancelled by user?

	private boolean verifyDownload = false ;	// Post-download check of files after download.

	private boolean badPlatform = false ;		// Urrk.  Bad asset type or tegra setting.
	
	private String downloadUrl = null ;		// base download path with asset type added

	private File redirectTmpFile = null ;	// auto-downloader temp file.
	
	private String assetTypeString = null ;
	private boolean loadingScreenSet = false ;
	
	private boolean prebuildMode = false ;
	
	private ContinueAbortClickListener continueAbortHandler = new ContinueAbortClickListener() ;
	
	// onActivityResult request codes
	private static final int DO_DOWNLOAD_ID = 13 ;
	private static final int GET_ASSET_TYPE_ID = 14 ;
	
	private static final String defaultRedirect = "remoteDataUrl.txt" ;
	
	// preferences
	public static final String MainPreferencesName = "N3VMainActivityPreferences" ;
	public static final String LocalPreferencesName = "N3VLauncherPreferences" ;
	public static final String CLArgsPreferencesName = "CommandLinePreferences" ;

	public static final String InstalledVersTag = "InstalledVersion" ;
	public static final String CheckedVersTag = "CheckedVersion" ;
	
	public static final String IgnoreBadVersionsTag = "IgnoreBadVersions" ;
	public static final String IgnoreDeleteForVersTag = "IgnoreDeleteForVersion" ;
	
	public static final String AssetTypeTag = "AssetType" ;
	
	/**
	 * Constructor.
	 * 
	 * @param appName Application Name for logging.
	 */
	protected N3vLauncher(String appName) {
		// Sets the shared static name that the log calls in this class and N3vMainActivity use as
		// their tag.
		N3vMainActivity.AppName = appName ;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		System.out.println("**** N3vLauncher.onCreate") ;
		super.onCreate(savedInstanceState);

		// The config must exist before getVersionInfo runs, because that method asks it for the
		// files to delete.
		config = this.createConfig() ;
		NvUtil.getInstance().setActivity(this);
		NvAPKFileHelper.getInstance().setContext(this);
		
		String prebuildStr = NvUtil.getInstance().getParameter("prebuild") ;
		// Any value of the parameter turns on prebuild mode, even "false". Only its presence is
		// checked.
		if (prebuildStr != null) {
			System.out.println("**** N3vLauncher.onCreate - Entering prebuild mode.") ;
			prebuildMode = true ;
		}
		
		loadingScreenSet = false ;
		
		// Check installed versions.
		getVersionInfo() ;
	}

	@Override
	protected void onResume() {
		System.out.println("**** N3vLauncher.onResume") ;
        super.onResume();
        
        // onActivityResult runs before onResume when a child activity returns. The flags it sets
        // are acted on here, with fatal states checked first.
        if (downloadFailed) {
            NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.DownloadFailedBadNetwork)) ;
        }
        else if (userCancelled) {
        	NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.DownloadCancelledByUser)) ;
        }
        else if (badPlatform) {
        	NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.BadPlatformConfiguration)) ;
		}
        else if (verifyDownload) {
        	// download and unpack has completed.  Check results.
        	if (reCheckDownloadedFiles()) {
        		// files checked ok
        		startMainActivity() ;
        	}
        	//else wait for continue or abort dialog to complete.
        }
        else if (checkAssetType() && checkFiles()) {
        	// have asset type and files checked ok
        	System.out.println("files checked ok - starting main activity.") ;
        	startMainActivity() ;
        }
        else if (loadingScreenSet == false) {
        	// Show loading screen while device query or download runs.
        	int screenResID = config.getDownloadScreenResourceID() ;
        	int downloadTextResID = config.getDownloadTextResourceID() ;
        	setContentView(screenResID) ;
        	TextView txt = (TextView) findViewById(downloadTextResID) ;
        	txt.setText(getString(R.string.DetermingFiles)) ;
        	loadingScreenSet = true ;
        }
    }
	
	@Override
	protected void onPause() {
		System.out.println("**** N3vLauncher.onPause") ;
		super.onPause();
	}

	/**
	 * Always finishes the launcher, even when the main class can't be found, so the user never
	 * comes back to it.
	 */
	protected void startMainActivity() {
		String mainClassName = config.getMainActivityClassName() ;
    	try {
			Class<?> mainClass = Class.forName(mainClassName);
			Intent intent = new Intent(this, mainClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// look for command line arguments.
			SharedPreferences prefs = this.getSharedPreferences(CLArgsPreferencesName, Context.MODE_PRIVATE) ;
			boolean firstArg = true ;
			try {
				Map<String,?> keys = prefs.getAll() ;
				Set<String> keySet = keys.keySet() ;
				Iterator<String> itr =  keySet.iterator();
				
				while (itr.hasNext()) {
					String key = itr.next();
					// Every entry in the command-line preferences must be a String. Any other
					// stored type throws ClassCastException here, and that is not caught.
					String value = (String) keys.get(key);
					if (firstArg) {
						System.out.println("N3vLauncher: Launching main activity - command line arguments found...") ;
						firstArg = false ;
					}
					System.out.println("      Command line argument: " + key + " = " + value) ;
					
					intent.putExtra(key, value) ;
				}
				// Passed on so that the main activity also knows it is in prebuild mode.
				if (prebuildMode) {
					intent.putExtra("prebuild", "true") ;
				}
			}
			catch (NullPointerException e) {
				//nothing to do:  no command line arguments.
			}  //if any command line arguments.
			
			startActivity(intent);
		} 
    	catch (ClassNotFoundException e) {
			System.out.println(""
					+ "**** FLAG_ACTIVITY_NEW_TASK : Failed to get class for class name " + mainClassName) ;
			e.printStackTrace();
		}
    	// finish this activity whether main activity started or not.
        N3vLauncher.this.finish() ;
	}
	
	protected void doDelete(String baseDir, String filename) {
		N3vFileUtil.deleteFile(baseDir, filename) ;
	}
	
    /**
     *  Check the version of the current x.apk package against the last version
     *  installed.  If it is newer and not yet checked, delete old files containing
     *  old version data.
     *  
     * @return True if the installed version is current; false otherwise.
     */
    protected boolean getVersionInfo() {
    	// With the development data config, no version handling is done at all.
    	if (NvAPKFileHelper.devDataConfig) {
    		return true ;
    	}
    	boolean result = true ;
    	
    	// get current .apk version.
    	PackageManager packageManager = getPackageManager();
    	final String pack = getApplicationInfo().packageName ;
    	
		try {
			PackageInfo thePack = packageManager.getPackageInfo(pack, 0);
	    	currentVersion = thePack.versionCode ;
		} 
		catch (PackageManager.NameNotFoundException e) {
			System.out.println("PackageManager.NameNotFoundException: exception getting version info.") ;
			// After this dialog the method goes on, using the default currentVersion.
			NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.AllicationMisConfigured)) ;
		}
		
		// get preferences for last installed version and last version checked.
    	SharedPreferences prefs = this.getSharedPreferences(MainPreferencesName, Context.MODE_PRIVATE);
    	installedVersion = prefs.getInt(InstalledVersTag, 0) ;
    	checkedVersion = prefs.getInt(CheckedVersTag, 0) ;  
    	int oldVersionIgnoredCheckedVersion = prefs.getInt(IgnoreDeleteForVersTag, 0) ;  
    	
    	System.out.println("getVersionInfo thisVer " + currentVersion 
    			+ "  installedVer " + installedVersion 
    			+ "  checkedVer " + checkedVersion) ;
    	
    	// Old data is cleared once per new version. Example: current 120, installed 110, checked
    	// 110 clears the data and stores checked = 120. The next launch sees checked == 120 and
    	// returns false without deleting again.
    	if (currentVersion > installedVersion) {
    		if (currentVersion == checkedVersion) {
    			// current version has already been checked.
    			result = false ;
    		}
    		else {
    			// different version; clear old downloads.
    			String platformDataDirectory = 
    				NvUtil.getInstance().getAppLocalValue("STORAGE_DATA") ;
    			String resourceDirectory = platformDataDirectory + "/TrainzResources" ;
    			String userDataDirectory = platformDataDirectory + "/UserData" ;
    			
    			// When the ignore-delete preference holds this version, the config's file list is
    			// skipped. The marker and user-data deletions below still run.
    			if (oldVersionIgnoredCheckedVersion != currentVersion) {
    				String [] oldFiles = config.getFilesToDelete(installedVersion, currentVersion) ;
    				// getFilesToDelete may return null, which means there is nothing to delete.
    				if (oldFiles != null) {
    					System.out.println("BaseDir " + resourceDirectory) ;
    					for (int i = 0; i < oldFiles.length; i++) {
    						Log.i(N3vMainActivity.AppName, "N3vLauncher.getVersionInfo: "
    								+ "Upgrade - Deleting old data file: " + oldFiles[i]) ;
    						doDelete(resourceDirectory, oldFiles[i]) ;
    					}
    				}
    			}
    			// Save checked version.
    			SharedPreferences.Editor editor = prefs.edit() ;
    			editor.putInt(CheckedVersTag, currentVersion) ;
    			editor.commit() ;
    			
    			// Delete tad tag file (version marker file).
    			doDelete(resourceDirectory, "tad.ok") ;
    			
    			// Delete old user data.
    			doDelete(userDataDirectory, "assets.tdx") ;
    			doDelete(userDataDirectory, "cache/libraries") ;
    			doDelete(userDataDirectory, "cache/oa_messages.dat") ;
    			doDelete(userDataDirectory, "cache/assets.bku") ;
    			doDelete(userDataDirectory, "backups") ;
    			doDelete(userDataDirectory, "libraries") ;
    			doDelete(userDataDirectory, "unpacked") ;
    			
    			result = false ;
    		} //if version has not been checked yet.
    	} //if version is later than last installed version.
    	
    	return result ;
	}
	
	/**
	 * Verify the version of the file 'path'.
	 *  
	 * @param path Full path to file.
	 * @param minValidVersion Min allowed file version.
	 * @param maxValidVersion Max allowed file version.
	 * @return True if file version is valid and in range; false otherwise.
	 */
	protected boolean checkVersions(File path, int minValidVersion, int maxValidVersion) {
		if (NvAPKFileHelper.devDataConfig) {
    		return true ;
    	}

		N3vJetArchive jf = new N3vJetArchive(path) ;
		int fileVersion = jf.readFileVersion() ;
		// A negative version from readFileVersion is always rejected, even if minValidVersion is
		// negative.
		if (fileVersion >= 0 && fileVersion >= minValidVersion && fileVersion <= maxValidVersion) {
			// version ok.
			return true ;
		}
		else {
			// not in valid range.
			System.out.println("checkVersions: File " + path.getName() + " is version " + fileVersion 
					+ ".  The allowed version range is " + minValidVersion + " to " + maxValidVersion) ;
			return false ;
		}
	}

	/**
	 * Check the version (binary int) stored in the file named after the
	 * given file in the "UserData/unpacked" directory.
	 * 
	 * @param fileName Path to file.
	 * @param minValidVersion Min valid version, inclusive.
	 * @param maxValidVersion Max valid version, inclusive.
	 * @return True if no version conflict, false if missing file or bad version.
	 */
	protected boolean checkUnpackVersion(String fileName, int minValidVersion, int maxValidVersion) {
		if (NvAPKFileHelper.devDataConfig) {
    		return true ;
    	}

		String platformDataDirectory = 
			NvUtil.getInstance().getAppLocalValue("STORAGE_DATA") ;
		String unpackBaseDir = platformDataDirectory + "/UserData/unpacked" ;
	
		File file = new File(fileName) ;
		// Only the last path part of fileName is used, so "a/b/x.ja" is looked up as
		// "UserData/unpacked/x.ja".
		File unpackFile = new File(unpackBaseDir, file.getName()) ;
		
		if (!unpackFile.exists()) {
			Log.i(N3vMainActivity.AppName, "checkUnpackVersion: File " + unpackFile.getName() 
					+ " does not exist.") ;
			return false ;
		}
		try (RandomAccessFile fis = new RandomAccessFile(unpackFile, "r")) {
			// The first four bytes are read as a big-endian int, the same form saveUnpackVersion
			// writes. A file shorter than four bytes throws EOFException and gives false.
			int fileVersion = fis.readInt() ;

			if (fileVersion >= minValidVersion && fileVersion <= maxValidVersion) {
				// in valid range.
				return true ;
			}
			else {
				// not in valid range.
				Log.i(N3vMainActivity.AppName, "checkUnpackVersion: Unpack file " + unpackFile.getName() 
						+ " has version " + fileVersion 
						+ ".  The allowed version range is " + minValidVersion + " to " + maxValidVersion) ;
				return false ;
			}
		}
		catch (IOException ex) {
    		Log.e(N3vMainActivity.AppName, "checkUnpackVersion exception while accessing " 
    				+ unpackFile.getAbsolutePath(), ex) ;
    		return false ;
		}
	}

	/**
	 * Save the version in binary at fileName.
	 * @param fileName Name of file.
	 * @param version File version.
	 */
	public static void saveUnpackVersion(String fileName, int version) {
		String platformDataDirectory = 
			NvUtil.getInstance().getAppLocalValue("STORAGE_DATA") ;
		String unpackBaseDir = platformDataDirectory + "/UserData/unpacked" ;
	
		File file = new File(unpackBaseDir, fileName) ;
		File parentDir = file.getParentFile() ;
		parentDir.mkdirs() ;
		// Mode "rw" does not truncate an existing file, so it is deleted first to leave exactly
		// the four version bytes.
		file.delete() ;
		try {
			RandomAccessFile fos = new RandomAccessFile(file, "rw") ;
		
			fos.writeInt(version) ;
			fos.close() ;
		}
		catch (IOException ex) {
			Log.e(N3vMainActivity.AppName, "saveUnpackVersion exception while writing " + file.getAbsolutePath(), ex) ;
		}
	}
	
	/**
	 * Check to see if all asset package files are available and correct version.
	 * @return True if all files are ok; false if a download was started.
	 */
	protected boolean checkFiles() {
		// if noJavaDownload command line argument set, don't do download.
		String ndlValue = NvUtil.getInstance().getParameter("noJavaDownload") ;
		// Accepts "true", "1" or "on" in any case. Any other value still runs the check.
		if (ndlValue != null 
				&& (ndlValue.equalsIgnoreCase("true")
				|| ndlValue.equalsIgnoreCase("1")
				|| ndlValue.equalsIgnoreCase("on"))) {
			System.out.println("Bypassing java asset download due to command line option.") ;
			return true ;
		}
		
		// Get preferences for this activity.
    	SharedPreferences prefs =
    		this.getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);
    	
    	// if 'do not check version' preference set for current version of the program, 
    	// return true, no questions asked.
    	String ndicValue = NvUtil.getInstance().getParameter("clearDisableVersionCheck") ;
    	// The ignore preference is removed before it is read below, so the check runs again on
    	// this same launch.
    	if (ndicValue != null 
				&& (ndicValue.equalsIgnoreCase("true") 
				|| ndicValue.equalsIgnoreCase("1")
				|| ndicValue.equalsIgnoreCase("on"))) {
    		SharedPreferences.Editor editor = prefs.edit() ;
    		editor.remove(IgnoreBadVersionsTag) ;
    		editor.commit() ;
    	}
    	
    	int ignoredBadVersionSetAtVersion = prefs.getInt(IgnoreBadVersionsTag, 0) ;
    	// The value is the versionCode stored when the user chose Continue on a version mismatch.
    	// An update changes currentVersion, so the override then stops applying.
    	if (ignoredBadVersionSetAtVersion == currentVersion) {
    		System.out.println("Ignoring asset file version check at request of user.") ;
    		return true ;
    	}
    		
		boolean fileCheckResult = true ;
    	 
    	fileData [] fileList = config.getFileList() ;
		boolean anyFileCheckFailed = false ;
		String platformDataDirectory = 
			NvUtil.getInstance().getAppLocalValue("STORAGE_DATA") ;
		platformDataDirectory += "/TrainzResources" ;
		// One bundle per file, in the same order as getFileList. Files that need no download are
		// sent too, marked DO_DOWNLOAD false.
		Bundle[] extras = new Bundle[fileList.length] ;
		for (int i = 0; i < fileList.length; i++) {
			File currentFile = new File(platformDataDirectory, fileList[i].filename) ;
			System.out.println("Checking file " + currentFile.getAbsolutePath() ) ;
			boolean fileOk = true ;
			boolean erase = false ;
			// In prebuild mode prebuilt.ja is deleted. It stays marked as fine, so it is neither
			// downloaded nor unpacked. reCheckDownloadedFiles skips it too.
			if (prebuildMode && fileList[i].filename.equals("prebuilt.ja")) {
				erase = true ;
			}
			if (erase) {
				currentFile.delete() ;
			}
			else {
				if (!currentFile.exists()) {
					System.out.println("File >>" + currentFile.getAbsolutePath() 
							+ "<< does not exist - queueing for download") ;
					fileOk = false ;
				}
				else if (!checkVersions(currentFile, fileList[i].minVersion, fileList[i].maxVersion)) {
					fileOk = false ;
					// A file with a bad version is deleted so that the download replaces it.
					currentFile.delete() ;
				}
			}
			if (fileOk) {
				extras[i] = new Bundle() ;
	    		extras[i].putSerializable(N3vDownloadActivity.FILENAME_STRING, currentFile);
				extras[i].putBoolean(N3vDownloadActivity.DO_DOWNLOAD, false) ;
			}
			else {
				// file needs downloading.
				extras[i] = new Bundle() ;
	    		extras[i].putSerializable(N3vDownloadActivity.FILENAME_STRING, currentFile);
				extras[i].putBoolean(N3vDownloadActivity.DO_DOWNLOAD, true) ;
				anyFileCheckFailed = true ;
			}
			
			if (!erase && fileList[i].unpackName != null && fileList[i].unpackName.length() > 0) {
				// Do a version check for the unpacked version of this file.
				boolean unpackedFileOk = true ;
				// A file queued for download is always unpacked again, so its old unpack marker is
				// not read.
				if (fileOk) {
					// need to skip this if a download is needed.
					unpackedFileOk = checkUnpackVersion(fileList[i].filename, 
							fileList[i].minVersion, fileList[i].maxVersion) ;
				}
				if (fileOk == false || unpackedFileOk == false) {
					Log.d(N3vMainActivity.AppName, "Unpack-> File needs unpacking: " + fileList[i].filename) ;
					extras[i].putString(N3vDownloadActivity.UNPACK_TO_STRING, fileList[i].unpackName) ;
					anyFileCheckFailed = true ;
				}
			}
		} //for files

		if (anyFileCheckFailed) {
			// Sets downloadUrl, which the intent below carries. This includes a blocking direct
			// download of the remote redirect file.
			getDownloadUrl() ;
		
			// start download activity.
			Intent intent = new Intent(this, N3vDownloadActivity.class);
			intent.setAction("com.talvitia.android.ACTION_DOWNLOAD_ARCHIVES");
			intent.putExtra(N3vDownloadActivity.FILES_STRING, extras) ;
			// Extras for resources to allow .apk wrapper activity to display download.
			
			int screenResID = config.getDownloadScreenResourceID() ;
			intent.putExtra(N3vDownloadActivity.DOWNLOAD_SCREEN, screenResID) ;
			
			int downloadTextResID = config.getDownloadTextResourceID() ;
			intent.putExtra(N3vDownloadActivity.DOWNLOAD_TEXT, downloadTextResID) ;
			
			downloadTextResID = config.getDownloadUnpackTextResourceID() ;
			intent.putExtra(N3vDownloadActivity.UNPACK_TEXT, downloadTextResID) ;
			
			int downloadProgresResID = config.getDownloadProgressResourceID() ;
			intent.putExtra(N3vDownloadActivity.DOWNLOAD_PROGRESS, downloadProgresResID) ;
			 
			downloadProgresResID = config.getUnpackProgressResourceID() ;
			intent.putExtra(N3vDownloadActivity.UNPACK_PROGRESS, downloadProgresResID) ;

			int cancelBtnResID = config.getCancelDownloadID() ;
			intent.putExtra(N3vDownloadActivity.CANCELBUTTON, cancelBtnResID) ;
			 
			 intent.putExtra(N3vDownloadActivity.URL_STRING, downloadUrl) ;
	    	startActivityForResult(intent, DO_DOWNLOAD_ID);
	    	// wait for download activity completion. 
	    	
	    	// failure case.
	    	System.out.println("checkFiles: files not found - not continuing.") ;
	    	// False means the download activity is running. onActivityResult and the next onResume
	    	// pick up from here.
	    	fileCheckResult = false ;
		}
		else {
			System.out.println("checkFiles: All files found - continuing") ;
		}
		
		return fileCheckResult ;
	}

	/**
	 * All files have been downloaded and unpacked; verify.
	 * @return True if no problem encountered; false if a dialog was shown.
	 */
	protected boolean reCheckDownloadedFiles() {
		fileData [] fileList = config.getFileList() ;

		String platformDataDirectory = 
			NvUtil.getInstance().getAppLocalValue("STORAGE_DATA") ;
		platformDataDirectory += "/TrainzResources" ;
		for (int i = 0; i < fileList.length; i++) {

			// Same exception for prebuilt.ja as in checkFiles.
			boolean doChecks = !prebuildMode || !(fileList[i].filename.equals("prebuilt.ja"));
			
			if (doChecks) {
				File path = new File(platformDataDirectory, fileList[i].filename) ;
	
				if (!path.exists()) {
					// download failed; give up.
					NvEventQueueActivity.ExShowFatalDialog(this, getString(R.string.DownloadFailedToInstall)) ;
					return false ;
				}
				if (!checkVersions(path, fileList[i].minVersion, fileList[i].maxVersion)) {
					// Asset files do not appear to match program.
					new AlertDialog.Builder(this)
					   	.setMessage(getString(R.string.DownloadVersionMismatch))
					   	.setPositiveButton(getString(R.string.Continue), continueAbortHandler)
					   	.setNegativeButton(getString(R.string.Abort), continueAbortHandler)
					   	.show();
					// False leaves the launcher waiting. continueAbortHandler either finishes it
					// or starts the main activity.
					return false ;
				}
			} // if doing checks.
		}
		
		return true ;
	}

	
	/**
	 * A Dialog OnClickListener instance.  Passed to AlertDialog.Builder and used
	 * to respond to Positive or Negative button presses.
	 */
	protected class ContinueAbortClickListener
		implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			  // Abort finishes the launcher without starting the main activity.
			  case DialogInterface.BUTTON_NEGATIVE:
				  // Aborting main activity...
				  N3vLauncher.this.finish() ;
				  break;
			  case DialogInterface.BUTTON_POSITIVE:
			  	// continue and don't query the user on next launch as long as program is not updated.
			  	{
			  		SharedPreferences prefs =
		    			N3vLauncher.this.getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);
		    		SharedPreferences.Editor editor = prefs.edit() ;
		    		// Uses the same preferences file and key that checkFiles reads, so the version
		    		// check is skipped until currentVersion changes.
		    		editor.putInt(IgnoreBadVersionsTag, N3vLauncher.this.currentVersion) ;
		    		editor.commit() ;
		    		N3vLauncher.this.startMainActivity(); 
			  	}
			  	break ;
			  default:
			  	break ;
			}
		}

	}

	/**
	 * Look in a file in dir for another location where android payload may be stored.
	 * If fileName is an absolute path, it is not prepended with the android assets/ directory.
	 * @param dir Directory for remote data file.
	 * @param filename Relative or absolute path name of file.
	 * @return Mirror url or null, if fail.
	 */
	protected String checkForLocalRedirect(String dir, String filename) {
		File tmpFile = new File(dir, filename) ;
		System.out.println("CheckForLocalRedirect: path " + tmpFile.getAbsolutePath()) ;
		
		String urlFromFile = null ;
		// new File(dir, name) is absolute only when dir is, so a relative dir is read from the APK
		// through NvAPKFileHelper instead of the file system.
		if (tmpFile.isAbsolute()) {
			try {
				FileInputStream fis = new FileInputStream(tmpFile) ;
				urlFromFile = extractRedirect(fis) ;
				fis.close() ;
			}
			catch (IOException ex) {
				System.out.println("checkForLocalRedirect file " + tmpFile.getAbsolutePath() + " not found.") ;
				return null ;
			}
		}
		else {
			// file path is relative to the apk file.
			NvAPKFileHelper.NvAPKFile tmpApkFile = 
				NvAPKFileHelper.getInstance().openFileAndroid(tmpFile.getPath()) ;
			
			if (tmpApkFile != null) {
		        urlFromFile = extractRedirect(tmpApkFile.is) ;
		        NvAPKFileHelper.getInstance().closeFileAndroid(tmpApkFile);
			}
		}
		
		if (urlFromFile != null) {
			urlFromFile = urlFromFile.trim() ;
		
			// strip trailing slashes.
			while (urlFromFile.endsWith("/")) {
				urlFromFile = urlFromFile.substring(0, urlFromFile.length() - 1) ;
			}
		}		
		return urlFromFile ;
	}
	
	/**
	 * Search order for the base URL: STORAGE_DATA/remoteDataUrl.txt, then
	 * TrainzResources/remoteDataUrl.txt in the APK, then /data/data/<target redirect>, then
	 * PUBLIC_DOWNLOAD_PATH/<target redirect>, then the config download root plus "/" +
	 * currentVersion.
	 */
	protected void getDownloadUrl() {
		String dataDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA") ;
		String filename = defaultRedirect ;
		String baseUrl = checkForLocalRedirect(dataDir, filename) ;
		
		String targetRedirect = config.getTargetRedirect() ;
		
		boolean autoDownloadUrl = false ;
		// Note check for target redirect is not done if this is non-null.
		if (baseUrl == null) {
			dataDir = "TrainzResources" ;
			filename = defaultRedirect ;
			baseUrl = checkForLocalRedirect(dataDir, filename) ;
		
			if (baseUrl == null) {
				// Check for target redirect in default android data directory.
				dataDir = "/data/data" ;
				
				filename = targetRedirect ;
				
				baseUrl = checkForLocalRedirect(dataDir, filename) ;
				
				if (baseUrl == null) {
					// check for public download directory.
					dataDir = NvUtil.getInstance().getAppLocalValue("PUBLIC_DOWNLOAD_PATH") ;
					baseUrl = checkForLocalRedirect(dataDir, filename) ;
					if (baseUrl == null) {
						// No local redirect file; auto-determine base url from main download root.
						baseUrl = config.getDownloadRoot() ;
						baseUrl += "/" + currentVersion ;
						autoDownloadUrl = true ;
					}
				}
			}
		}
		
		// storage data directory.
		String tmpDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA") ;
		// set filename and path for targetRedirect in tmp directory.
		redirectTmpFile = new File(tmpDir, targetRedirect) ;
		String filepath = baseUrl + "/" + targetRedirect ;
		
		System.out.println("Checking for remote redirect file with url " + filepath) ;
		
		boolean directDownloadSucceeded = N3vDownloadService.directDownloadFile(filepath, redirectTmpFile.getAbsolutePath()) ;
		// Look for a redirect file here.
		if (directDownloadSucceeded) {
			// attempt to read the downloaded redirect file.
			try {
				FileInputStream fis = new FileInputStream(redirectTmpFile) ;
				downloadUrl = extractRedirect(fis) ;
				fis.close() ;
				redirectTmpFile.delete() ;
			}
			catch (IOException ex) {
				System.out.println("checkForRedirect file " + redirectTmpFile.getAbsolutePath() + " not found.") ;
			}
		
			if (downloadUrl != null) {
				// A remote redirect replaces the base URL, and the asset type is added after it.
				downloadUrl = downloadUrl + "/" + assetTypeString ;
			}
		}
		else {
			downloadUrl = baseUrl + "/" ;
			if (autoDownloadUrl) {
				// baseUrl is actually download root; add asset type.
				downloadUrl += assetTypeString ;
			}
		}
	}

	public static String extractRedirect(InputStream fis) {
		String urlFromFile ;
		try {
			// Only one read of at most 512 bytes is done, so longer content is cut.
			byte buffer[] = new byte[512] ;
			int nRead = fis.read(buffer) ;
			System.out.println("extractRedirect: numBytesRead " + nRead) ;
			// An empty stream returns null. Content made only of stripped bytes returns "".
			if (nRead < 0) {
				return null ;
			}
				
			// strip trailing control characters.
			while (nRead > 0) {
				int val = buffer[nRead - 1] ;
				System.out.println("numRead " + nRead + "  val " + val) ;
					// Bytes are signed, so a trailing byte above 127 is negative and is stripped
					// as well.
					if (val >= 15) {
						break;
					}
				--nRead;
			}
				
			// nread now contains true string length.
			urlFromFile = new String(buffer, 0, nRead) ;
			System.out.println("extractRedirect: Tokenizer word >>" + urlFromFile + "<<.") ;
			return  urlFromFile ;
		} catch (IOException e) {
			System.out.println("extractRedirect - failed to read input stream") ;
			return null ;
		}
	}
	
    protected boolean checkAssetType() {
    	// Cached for the life of the activity. checkFiles needs it when building the download URL.
    	if (assetTypeString != null) {
    		return true ;
    	}
    	
    	SharedPreferences prefs = 
    		this.getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);

    	assetTypeString = prefs.getString(AssetTypeTag, null) ;

    	// Once stored in preferences, the device query never runs again for this install.
    	if (assetTypeString == null) {
	    	// call activity to query Tegra and OpenGl strings.
    		Intent intent = new Intent(this, N3vDeviceQuery.class) ;
        	// False makes onResume show the loading screen and wait for the query result.
        	startActivityForResult(intent, GET_ASSET_TYPE_ID) ;
			
        	// force application to wait for GET_ASSET_TYPE_ID request.
        	return false ;
    	}
    	else {
    		return true ;
    	}
    }
    
    /*
     * callback method after download or device query activity.
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	System.out.println("N3vLauncher: java onActivityResult " 
    			+ " request " + requestCode 
    			+ "  result " + resultCode
    			+ "   ok " + RESULT_OK 
    			+ "  cancelled " + RESULT_CANCELED) ; 
    	if (requestCode == DO_DOWNLOAD_ID) {
            if (resultCode == RESULT_OK) {
            	System.out.println("N3vLauncher: All good - starting main activity.") ;
		
            	verifyDownload = true ;
            }
            else if (resultCode == N3vDownloadActivity.BackKeyPressed) {
            	System.out.println("N3vLauncher: Back key pressed, exiting for now.") ;
            	// back button pressed by user; simply return to android home screen.
            	finish() ;
            }
            else if (resultCode == N3vDownloadActivity.CancelledByUser) {
            	userCancelled = true ;
            }
            else {
            	// Any result other than OK, back key or user cancel is treated as a failed
            	// download.
            	downloadFailed = true ;
            }
    	}
    	else if (requestCode == GET_ASSET_TYPE_ID) {
    		if (resultCode == RESULT_OK) {
    			assetTypeString = data.getStringExtra(N3vDeviceQuery.TEXTURE_TYPE_STRING) ;
    			boolean isTegra = data.getBooleanExtra(N3vDeviceQuery.IS_TEGRA_STRING, false) ;
    			int screenWidth = data.getIntExtra(N3vDeviceQuery.VIEW_WIDTH_STRING, 0) ;
    			int screenHeight = data.getIntExtra(N3vDeviceQuery.VIEW_HEIGHT_STRING, 0) ;
    			
    			System.out.println("N3vLauncher: onActivityResult for GET_ASSET_TYPE_ID:"
    					+ "  assetType " + assetTypeString 
    					+ ", Tegra " + isTegra
    					+ "  viewSize " + screenWidth + "x" + screenHeight + ".") ;
    			
    			// Save these strings in the shared preferences for this app.
    			SharedPreferences prefs = 
    				this.getSharedPreferences(LocalPreferencesName, Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor =
        			prefs.edit() ;
        		// Stored so that later launches read the asset type from preferences instead of
        		// querying the device.
        		editor.putString(AssetTypeTag, assetTypeString) ;
        		editor.commit() ;
        		
        		NvEventQueueActivity.saveRealViewSize(this, screenWidth, screenHeight);
    		}
    		else {
    			// Shown as a fatal dialog on the next onResume.
    			badPlatform = true ;
    		}
    	}
    }

	/**
	 * Class representing application download and asset misc file setup data.
	 */
    public static abstract class LauncherConfig {
    	protected abstract String getMainActivityClassName() ;
		protected abstract String getDownloadRoot() ;
		protected abstract String getTargetRedirect() ;
		/**
		 * Must not return null, because checkFiles and reCheckDownloadedFiles read its length.
		 */
		protected abstract fileData [] getFileList() ;
		/**
		 * May return null, which getVersionInfo treats as nothing to delete.
		 */
		protected abstract String [] getFilesToDelete(int fromVersion, int toVersion) ;
		
		protected abstract int getDownloadScreenResourceID() ;
		protected abstract int getDownloadTextResourceID() ;
		protected abstract int getDownloadUnpackTextResourceID() ;
		protected abstract int getDownloadProgressResourceID() ;
		protected abstract int getUnpackProgressResourceID() ;
		protected abstract int getCancelDownloadID() ;
    }
    
	/**
	 * Class representing asset download and misc file data with an allowed
	 * version range.
	 */
    public static class fileData {
		public String filename ;	// asset file name
		public String unpackName ;	// unpack directory or null
		public int minVersion ;		// version check minimum
		public int maxVersion ;		// version check maximum
		
		/**
		 * A single version sets both minVersion and maxVersion, so only that exact version passes.
		 */
		public fileData(String _filename, int version) {
			filename = _filename ;
			minVersion = version ;
			maxVersion = version ;
		}
		
		public fileData(String _filename, String unpackDir, int version) {
			filename = _filename ;
			unpackName = unpackDir ;
			minVersion = version ;
			maxVersion = version ;
		}
		
		public fileData(String _filename, int _minVersion, int _maxVersion) {
			filename = _filename ;
			minVersion = _minVersion ;
			maxVersion = _maxVersion ;
		}
		
		public fileData(String _filename, String unpackDir, int _minVersion, int _maxVersion) {
			filename = _filename ;
			unpackName = unpackDir ;
			minVersion = _minVersion ;
			maxVersion = _maxVersion ;
		}
    }

}
