package com.talvitia.android;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Our device query is a complete activity! It uses the
 * entire screen as a view to test the openGL settings
 * and texture requirements of our game.
 **/
public class N3vDeviceQuery extends Activity
{
	/**
	 * Result code for an unusable device; 2 stays clear of RESULT_OK (-1), RESULT_CANCELED (0) and
	 * RESULT_FIRST_USER (1).
	 */
	public static final int UnsupportedPlatform		= 2;

	public static final String IS_TEGRA_STRING = "com.talvitia.android.N3vDeviceQuery.IS_TEGRA";
	public static final String VIEW_WIDTH_STRING = "com.talvitia.android.N3vDeviceQuery.VIEW_WIDTH";
	public static final String VIEW_HEIGHT_STRING = "com.talvitia.android.N3vDeviceQuery.VIEW_HEIGHT";
	public static final String TEXTURE_TYPE_STRING = "com.talvitia.android.N3vDeviceQuery.TEXTURE_TYPE";
	

	private GLSurfaceView glSurfaceView;
	private N3vDeviceQueryView queryView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		System.out.println("**** N3vDeviceQuery.onCreate");
		super.onCreate(savedInstanceState);

		// Create a viewing surface and fill it.
		glSurfaceView = new GLSurfaceView(this);		
		queryView = new N3vDeviceQueryView(this);

		// GLSurfaceView needs its renderer set before onResume and onPause are forwarded to it
		// below.
		glSurfaceView.setRenderer(queryView);

		setContentView(glSurfaceView);
	}

	@Override
	protected void onResume()
	{
		System.out.println("**** N3vDeviceQuery.onResume");
		super.onResume();
		glSurfaceView.onResume();
	}

	@Override
	protected void onPause()
	{
		System.out.println("**** N3vDeviceQuery.onPause");
		super.onPause();
		glSurfaceView.onPause();
	}

	protected void doFail(int failCode)
	{	
		// The logged number is the code minus one, so UnsupportedPlatform prints as 1.
		System.out.println("N3vDeviceQuery failure: " + (failCode - 1));	
		setResult(failCode);
		finish();
	}

	/**
	 * Called by the N3vDeviceQueryView when something has been checked
	 * off of our entire list. We need need data from the view that's
	 * sent back to the parent. We also need to shut everything off
	 * when our data is complete.
	 * @param bSuccess Set to true if all is well. False for failure.
	 * All data in the view is invalid until the true call has been made.
	 */
	public void checkComplete(boolean bSuccess)
	{
		// Called from the GLSurfaceView renderer thread through checkAllData.
		if(bSuccess)
		{
			Intent returnData = new Intent();
			// The caller reads these by key: a String texture type ("S3TC", "ATC", "PVRTC" or
			// "ETC1"), a boolean and two int sizes.
			returnData.putExtra(TEXTURE_TYPE_STRING, queryView.textureType);
			returnData.putExtra(IS_TEGRA_STRING, queryView.isTegra);
			returnData.putExtra(VIEW_WIDTH_STRING, queryView.viewWidth);
			returnData.putExtra(VIEW_HEIGHT_STRING, queryView.viewHeight);
			setResult(RESULT_OK, returnData);
			finish();
		}
		else
			doFail(UnsupportedPlatform);
	}
}
