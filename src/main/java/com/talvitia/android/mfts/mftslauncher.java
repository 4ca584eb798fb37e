/*
 * Launches MFTS by passing "MFTS" to N3vLauncher and supplying an mftsConfig, which lists the
 * asset packs, the upgrade deletions, the download screen IDs and the main activity class.
 */
package com.talvitia.android.mfts;

import com.talvitia.android.N3vLauncher;

//-------------------------------------------------------------------------------------------------
// mftslauncher
//
//-------------------------------------------------------------------------------------------------
public class mftslauncher extends N3vLauncher
{
	//---------------------------------------------------------------------------------------------
	// mftslauncher class constructor.
	//---------------------------------------------------------------------------------------------
	public mftslauncher()
	{
		super("MFTS");
	}

	protected LauncherConfig createConfig() {
		// Each call returns a new config instance.
		return new mftsConfig();
	}
}
