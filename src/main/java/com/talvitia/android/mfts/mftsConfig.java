package com.talvitia.android.mfts;

import com.talvitia.android.N3vLauncher;

public class mftsConfig extends N3vLauncher.LauncherConfig
{

	/**
     * List of all MFTS asset packs
     */
	@Override
	protected N3vLauncher.fileData[] getFileList()
	{ 
		// Three constructor forms are used. Only prebuilt.ja names a target path, and only
		// builtin/tinytrainz.ja carries two numbers.
		final N3vLauncher.fileData files[] =
		{
		        new N3vLauncher.fileData("prebuilt.ja", "/TrainzResources/prebuilt", 49743),
				new N3vLauncher.fileData("Data.ja", 49470),
				new N3vLauncher.fileData("builtin/tinytrainz.ja", 45883, 49335),
				new N3vLauncher.fileData("builtin/tinytrainz-1.ja", 49743),
				new N3vLauncher.fileData("Base.ja", 49335)
		};
		
		return files;
	}

	/**
     * Files to delete if installing an upgrade
     */
	@Override
	protected String[] getFilesToDelete(int installedVersion, int newVersion)
	{
		// Stays null unless the installed version is strictly older. Equal or newer versions
		// delete nothing, and callers get null, not an empty array.
		String files[] = null;
		if (installedVersion < newVersion)
		{
			// builtin/tinytrainz.ja is not listed, so it survives an upgrade. The bare "prebuilt"
			// entry matches the path given for prebuilt.ja.
			files = new String[]
			{
			       "Data.ja",
				   "Base.ja",
				   "prebuilt.ja",
				   "prebuilt",
				   "builtin/tinytrainz-1.ja"
			};
		}
		
		return files;
	}
	
	/**
     * Resource ID of download layout file
     */
	@Override
	protected int getDownloadScreenResourceID() {
		return R.layout.loadingscreen;
	}

	/**
     * Resource ID of download text in layout file
     */
	@Override
	protected int getDownloadTextResourceID() {
		return R.id.downloadtext;
	}

	/**
     * Resource ID of unpack text in layout file
     */
	@Override
	protected int getDownloadUnpackTextResourceID() {
		return R.id.unpacktext;
	}

	/**
     * Resource ID of download progress in layout file
     */
	@Override
	protected int getDownloadProgressResourceID() {
		return R.id.downloadProgressBar;
	}

	/**
     * Resource ID of unpack progress in layout file
     */
	@Override
	protected int getUnpackProgressResourceID() {
		return R.id.unpackProgressBar;
	}

	/**
     * Resource ID of cancel download button
     */
	@Override
	protected int getCancelDownloadID() {
		return R.id.cancelDownload;
	}

	/**
     * Name of main activity class
     */
	@Override
	protected String getMainActivityClassName() {
		// Must match the fully qualified name of the mfts class. Renaming or moving that class
		// breaks this string.
		return "com.talvitia.android.mfts.mfts";
	}
	
	/**
     * Remote download root
     */
	@Override
	protected String getDownloadRoot()
	{
		return "http://www.downloads.example/trainz/mfts";
	}

	/**
     * Name of redirection control file
     */
	@Override
	protected String getTargetRedirect()
	{
		return "redirectMFTS.txt";
	}

}
