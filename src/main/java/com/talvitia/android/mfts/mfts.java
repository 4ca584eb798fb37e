/*
 * Starts the MFTS main activity on top of N3vMainActivity. The constructor passes the name "MFTS"
 * to the base class, and onCreate sets inherited options before handing creation to the base
 * onCreate.
 */
package com.talvitia.android.mfts;

import android.os.Bundle;

import com.talvitia.android.N3vMainActivity;

//-------------------------------------------------------------------------------------------------
// mfts
//
//-------------------------------------------------------------------------------------------------
public class mfts extends N3vMainActivity
{
	//---------------------------------------------------------------------------------------------
	// MFTS class constructor.
	//---------------------------------------------------------------------------------------------
	public mfts()
	{
		// This is the same name string that mftslauncher passes to its own base class.
		super("MFTS");
	}
		
	//---------------------------------------------------------------------------------------------
	// Overriden method called by the activity when it is created.
	//---------------------------------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState)
	{
		// These inherited fields are assigned before super.onCreate, so they already hold these
		// values when the base creation step runs.
		mainSoname = "libtrainz";
		wantsMultitouch = true;
		depthSize = 16;
		supportUnloadOnPause = true;
		super.onCreate(savedInstanceState);
	}
		
	//---------------------------------------------------------------------------------------------
	// Returns the minimum screen height for the activity.
	//---------------------------------------------------------------------------------------------
	public int getMinimumScreenHeight()
	{
		// Always 480, taken from the constant below.
		return minScreenHeight;
	}

	//---------------------------------------------------------------------------------------------
	// Screen height requirement.
	//---------------------------------------------------------------------------------------------
	public static final int minScreenHeight = 480;
}
