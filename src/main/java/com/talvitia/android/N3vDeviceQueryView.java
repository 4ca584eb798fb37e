package com.talvitia.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Our device query view implements all of the required
 * checks. All results are checked and maintained here.
 **/
public class N3vDeviceQueryView implements GLSurfaceView.Renderer
{
	// Data from our checks mapped here.
	public int			viewWidth;
	public int			viewHeight;
	public String		textureType;
	public boolean		isTegra;

	/**
	 * Separates "vendor not checked yet" from "not Tegra", since isTegra already defaults to
	 * false.
	 */
	protected boolean tegraChecked;
	protected boolean failure;
	protected N3vDeviceQuery parent;

	/**
	 * Our constructor takes the parent activity. They'll be
	 * passed results back on both failure and success.
	 */
	public N3vDeviceQueryView(N3vDeviceQuery creatingClass)
	{
		// 0 dimensions imply not set.
		viewWidth = 0;
		viewHeight = 0;

		// Null means nothing set.
		textureType = null;

		// Default is not a Tegra platform.
		isTegra = false;

		// These all start out false because we haven't gotten data yet.
		tegraChecked = false;
		failure = false;

		// Here's the parent for returning data and results.
		parent = creatingClass;
	};

	public void onDrawFrame(GL10 gl)
	{
		// Clears to a flat dark blue each frame; nothing else is drawn while the query runs.
		gl.glClearColor(0.1f, 0.1f, 0.3f, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);

		// Set our screen size.
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The frustum width follows the aspect ratio: 1280x720 gives a ratio of about 1.78, so x
		// spans -1.78 to 1.78 at the near plane.
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);

		// A zero width or height keeps the query incomplete, since checkAllData treats 0 as unset.
		viewWidth = width;
		viewHeight = height;

		// See if we've got everything we can check so far.
		checkAllData();
	}

	/**
	 * Check if a string contains a key sub-str.
	 * @param searched The full string to be searched.
	 * @param find The string we're checking for.
	 * @return true if the desired sub-string is found.
	 */
	public boolean checkString(String searched, CharSequence find)
	{
		// Matches whole space-separated tokens only, so "GL_X" is not found inside "GL_X_ext". In
		// "A B C", "B" is found through " B ", and a single-token string must equal find exactly.
		String sep = " ";
		if(searched.startsWith(find + sep))
			return true;
		if(searched.endsWith(sep + find))
			return true;
		if(searched.contains(sep + find + sep))
			return true;
		return searched.contentEquals(find);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The extension list is space-separated. The first match wins, so S3TC is preferred over
		// ATC, then PVRTC, then ETC1.
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		
		// Check compression types.
		if(checkString(extensions, "GL_EXT_texture_compression_s3tc"))
			textureType = "S3TC";
		else if(checkString(extensions,"GL_AMD_compressed_ATC_texture") || 
				checkString(extensions, "GL_ATI_texture_compression_atitc"))
			textureType = "ATC";
		else if(checkString(extensions,"GL_IMG_texture_compression_pvrtc"))
			textureType = "PVRTC";
		else if(checkString(extensions, "GL_OES_compressed_ETC1_RGB8_texture"))
			textureType = "ETC1";
		else
		{
			System.out.println("N3vDeviceQueryView: No supported texture types.");
			// textureType stays null here, so the success branch in checkAllData can never pass
			// after this.
			failure = true;
		}
	
		// Log our good results.
		if(textureType != null)
			System.out.println("N3vDeviceQueryView: Using texture type " + textureType);
		
		// Check the GPU type
		String gpuName = gl.glGetString(GL10.GL_VENDOR);
		// Vendor strings such as "NVIDIA Corporation" match through the leading "NVIDIA " token.
		if(checkString(gpuName, "NVIDIA"))
		{
			System.out.println("N3vDeviceQueryView: We are running on Tegra.");
			isTegra = true;
		}
		else
			System.out.println("N3vDeviceQueryView: Not a Tegra platform.");

		// Now we know this data is valid.
		tegraChecked = true;

		// Did we finish this time?
		checkAllData();
	}

	/**
	 * This is called when any portions of the data we query
	 * from GL come back. We've got two sets of info. One is
	 * when things runs fine. The second is when this thing
	 * fails. If failure is true, then things broke.
	 * Otherwise if all data is present then we're done.
	 */
	protected void checkAllData()
	{
		// Check for all done.
		if(failure)
			parent.checkComplete(false);
		// Success needs data from both callbacks, the size from onSurfaceChanged and the texture
		// and vendor from onSurfaceCreated, so whichever runs last completes the query.
		if(viewWidth != 0 && viewHeight != 0 && textureType !=null && tegraChecked)
			parent.checkComplete(true);
	}
}
