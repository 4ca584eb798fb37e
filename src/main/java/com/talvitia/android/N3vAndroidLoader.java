package com.talvitia.android;

/**
 * Our own executable loader. This class wraps all of the
 * loader functionality to provide what we need for our game.
 **/
public class N3vAndroidLoader
{
	// Used as the returned data from a loader call.
	public class LoadStatus
	{
		public boolean status;	// true for success.
		public String reason;	// Reason for load failure.
	}

	// Load the native loader library.
	static
	{
	 	// The native methods below are bound from this library, so it must be loaded before any
	 	// instance calls them.
	 	System.loadLibrary("AndroidLoader");
	}

	// This is a track of how many times this class has
	// been used - basically how many times _we_ have reloaded
	// the .so file.
	protected static int loadCount = 0;

	/**
	 * Native reload of an .so file.
	 * If the bLoadOpenAl member is true then the OpenAL library
	 * will also be loaded. 
	 * @return loadStatus describing the new executable.
	*/
	public native LoadStatus reloadSONative(String path, boolean bLoadOpenAl);

	/**
	 *	A wrapper around the native version so we can keep a load count.
	 */
	public LoadStatus reloadSO(String path, boolean bLoadOpenAl)
	{
		// The count is static, so it spans all instances, and it rises before the native call, so
		// a failed reload still counts.
		loadCount++;
		return reloadSONative(path, bLoadOpenAl);
	}

	/**
	 * Native call that unloads an existing library.
	 */
	public native void unloadSO();

	/**
	 * This function returns the number of times reloadSO has been called.
	 * If the count is zero then the executable was never reloaded
	 * and we've just run w/o swapping.
	 * @return the count of reload requests
	*/
	public int getLoadCount()
	{
		return loadCount;
	}
}
