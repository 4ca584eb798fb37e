package com.talvitia.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvitia.android.mfts.R;
import com.nvidia.devtech.NvEventQueueActivity;

import java.io.File;

/**
 * Starts one download-service job per requested file, polls their status every 100 ms and finishes
 * with RESULT_OK or one of the codes below.
 */
public class N3vDownloadActivity extends N3vManagedActivity
{
	// Our return codes for failures.
	public static final int BackKeyPressed		= 2; // Hitting back.
	/**
	 * doFail logs each code minus one; starting at 2 keeps clear of RESULT_CANCELED (0) and
	 * RESULT_FIRST_USER (1).
	 */
	public static final int CancelledByUser		= 3; // Cancel pressed.
	public static final int FailedNoDownloadScreen	= 4; // Failed to set a valid id.
	public static final int FailedNoIntentBundle	= 5; // Failed to get a bundle.
	public static final int FailedNoIntentParcel	= 6; // Failed to get a parcel array.
	public static final int FailedNoUrlBase			= 7; // URL base, not specified.
	public static final int FailedDownloadError		= 8; // Something completely other failed on download.
	public static final int FailedUnpackError		= 9; // Unpacking file failed.

	// This is passed into the activity as a keyed integer.
	// It is the id of the view that should be set as the activity.
	public static final String DOWNLOAD_SCREEN = "com.talvitia.android.N3vDownloadActivity.DOWNLOADSCREEN";
	public static final String DOWNLOAD_TEXT = "com.talvitia.android.N3vDownloadActivity.DOWNLOADTEXT";
	public static final String UNPACK_TEXT = "com.talvitia.android.N3vDownloadActivity.UNPACKTEXT";
	public static final String DOWNLOAD_PROGRESS = "com.talvitia.android.N3vDownloadActivity.DOWNLOADPROGRESS";
	public static final String UNPACK_PROGRESS = "com.talvitia.android.N3vDownloadActivity.UNPACKPROGRESS";
	public static final String CANCELBUTTON = "com.talvitia.android.N3vDownloadActivity.CANCELBUTTON";
	public static final String DOWNLOAD_SPLASH = "com.talvitia.android.N3vDownloadActivity.DOWNLOADSPLASH";
	public static final String CNT_TIMEOUT_TEXT = "com.talvitia.android.N3vDownloadActivity.CONNECTTIMEOUT";
	public static final String READ_TIMEOUT_TEXT = "com.talvitia.android.N3vDownloadActivity.READTIMEOUT";

	// There is a list of parcels stored on this key.
	// The parcels are Bundles containing the following key fields.
	public static final String FILES_STRING = "com.talvitia.android.N3vDownloadActivity.FILES";

	// Keys used inside each file bundle.
	public static final String FILENAME_STRING = "com.talvitia.android.N3vDownloadActivity.FILENAME";
	public static final String DO_DOWNLOAD = "com.talvitia.android.N3vDownloadActivity.DODOWNLOAD";
	public static final String UNPACK_TO_STRING = "com.talvitia.android.N3vDownloadActivity.UNPACKTO";

	// This is our base url. All files in the list should
	// be found in this file path.
	public static final String URL_STRING = "com.talvitia.android.N3vDownloadActivity.URL";

	// Thread handler.
	private Handler		handler = new Handler();
	/**
	 * View ids taken from the intent; 0 means the extra was not supplied.
	 */
	private int			dlTextID = 0;
	private int			upTextID = 0;
	private int			dlProgressID = 0;
	private int			upProgressID = 0;
	/**
	 * Keeps the last file number shown, so the message does not fall back to 0 on a tick where no
	 * job reports progress.
	 */
	private int			lastDownloading = 0;
	private boolean		stillDownloading = true;
	private boolean		verbose = true;
	/**
	 * Screen height in pixels below which the status text is shrunk.
	 */
	private final int	minScreenHeight = 600;

// Inner class for storing file data.
	private class FileData
	{
		/**
		 * True when the entry is downloaded, unpacked or both; url is set only for requested
		 * entries.
		 */
		boolean requested;
		String url;
	}

	private FileData[]	fileList;

	/*
	 *	Our timer callback. This method updates the downloader.
	 */
	private Runnable updateTimerTask = new Runnable()
	{
		public void run()
		{
			boolean anyDownload = false;
			boolean anyUnpack = false;
			float dlProgress = 0.0f;
			float upProgress = 0.0f;
			int downloading = lastDownloading;
			int unpacking = 0;

			for(int i = 0; i < fileList.length; i++)
			{
				// A null job is skipped, so it counts as neither downloading nor unpacking.
				N3vDownloadService.DownloadJob j = N3vDownloadService.getStatus(fileList[i].url);
				if(j == null)
					continue;
				if(j.downloadComplete == false)
				{
					anyDownload = true;
					if(verbose && j.downloadProgress > 0.f)
					{
						// Scaled by 100 for the progress bar, so 0.42 shows as 42. Later files
						// overwrite earlier ones, so the highest-numbered active file is shown.
						dlProgress = j.downloadProgress * 100.0f;
						// One-based for the message, so the third entry shows as 3 of N.
						downloading = i + 1;
						lastDownloading = downloading;
					}
				}

				// Mark any unpacks needing work.
				if(j.unpackComplete == false)
				{
					anyUnpack = true;
					if(verbose && j.unpackProgress.progress > 0)
					{
						upProgress = j.unpackProgress.progress * 100.f;
						unpacking = i + 1;
					}
				}

				// Now check for success or failure.
				if(j.downloadComplete && j.unpackComplete)
				{
					// The job is deleted once both stages end, before its outcome is checked, so
					// failed jobs are cleared too.
					N3vDownloadService.deleteDownload(fileList[i].url);
					if(!j.downloadSuccess)
					{
						// Returning without reposting ends the polling.
						doFail(FailedDownloadError);
						return;
					}
					if(!j.unpackSuccess)
					{
						doFail(FailedUnpackError);
						return;
					}
				}
			}

			// An empty or fully unrequested file list reaches this on the first tick and succeeds
			// at once.
			if(!anyDownload && !anyUnpack)
			{
				// Seems we're done!
				System.out.println("N3vDownloadActivity All downloads complete.");

				// Terminate and return success.
				setResult(RESULT_OK);
				stillDownloading = false;
				N3vDownloadService.stopDownloadService();
				finish();
			}
			else
			{
				// Do some status checks.
				if(verbose)
				{
					TextView t = (TextView) findViewById(dlTextID);
					ProgressBar pb = (ProgressBar) findViewById(dlProgressID);
					if(anyDownload)
					{
						String message = getString(R.string.DownloadProgress, downloading, fileList.length);
						t.setText(message);
						pb.setProgress((int)dlProgress);
						t.setVisibility(View.VISIBLE);
						pb.setVisibility(View.VISIBLE);
					}
					else
					{
						t.setVisibility(View.INVISIBLE);
						pb.setVisibility(View.INVISIBLE);
					}
					// Unpack views are optional and are used only when both ids were given.
					if(upTextID > 0 && upProgressID > 0)
					{
						t = (TextView) findViewById(upTextID);
						pb = (ProgressBar) findViewById(upProgressID);
						// Hidden until some unpack progress exists, so queued unpacks do not show
						// 0%.
						if(anyUnpack && upProgress > 0)
						{
							String message = getString(R.string.UnpackProgress, unpacking, fileList.length);
							t.setText(message);
							pb.setProgress((int)upProgress);
							t.setVisibility(View.VISIBLE);
							pb.setVisibility(View.VISIBLE);
						}
						else
						{
							t.setVisibility(View.INVISIBLE);
							pb.setVisibility(View.INVISIBLE);
						}
					}
				}

				// Remove the old call and post again.
				handler.removeCallbacks(updateTimerTask);
				// Removing first keeps at most one pending run, even when onResume has already
				// posted one.
				handler.postDelayed(updateTimerTask, 100);
			}
		}
	};

	/**
	 * Called when the activity is first created. This is where we
	 * set the activity status immediately and start the downloads.
	 * @param savedInstanceState Bundle for returned data - unused here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		System.out.println("**** N3vDownloadActivity.onCreate");
		super.onCreate(savedInstanceState);

		// We're still downloading until explicit call otherwise.
		stillDownloading = true;

		// Now process the intent. The first thing we look for
		// is a key to the download screen id to set as our activity.
		Intent thisIntent = getIntent();
		// Resource ids are never 0, so 0 means the layout extra is missing.
		int downloadScreen = thisIntent.getIntExtra(DOWNLOAD_SCREEN, 0);
		if(downloadScreen == 0)
		{
			doFail(FailedNoDownloadScreen);
			return;
		}
		// The layout must be set before any of the ids below can be looked up.
		setContentView(downloadScreen);
		dlTextID = thisIntent.getIntExtra(DOWNLOAD_TEXT, 0);
		upTextID = thisIntent.getIntExtra(UNPACK_TEXT, 0);
		dlProgressID = thisIntent.getIntExtra(DOWNLOAD_PROGRESS, 0);
		upProgressID = thisIntent.getIntExtra(UNPACK_PROGRESS, 0);
		int cancelButtonID = thisIntent.getIntExtra(CANCELBUTTON, 0);
		if(cancelButtonID != 0)
		{
			Button b = (Button) findViewById(cancelButtonID);
			if(b != null)
				b.setOnClickListener(onCancelDownload);
		}
		
		// Resize the download text if needed..
		NvEventQueueActivity.ViewSize sz = NvEventQueueActivity.getRealViewSize(this);
		// At 480 px the ratio is 480/600*0.75 = 0.6, so the text shrinks to 60%; below 400 px it
		// is held at half size.
		if(sz.height < minScreenHeight)
		{
			TextView t = (TextView) findViewById(dlTextID);
			float sSize = t.getTextSize();
			float ratio = sz.height / (float) minScreenHeight * 0.75f;
			if(ratio < 0.5f)
				sSize *= 0.5f;
			else
				sSize *= ratio;
			// getTextSize returns pixels, so the size is set in pixels too; the default sp unit
			// would scale it again.
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sSize);

			// Resize the other one if it exists.
			if(upTextID > 0)
			{
				t = (TextView) findViewById(upTextID);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sSize);
			}
		}
		
		
		// Check if a static texts for splash screen was added, if so use it
		// for the text view on downloadscreen
		String downFilesInfoText = thisIntent.getStringExtra(DOWNLOAD_SPLASH);
		// Splash text turns verbose off before the job loop, which drops the progress flag on
		// every job and skips the per-tick status views.
		if(downFilesInfoText != null && !downFilesInfoText.isEmpty()){
			verbose = false;
			TextView t = (TextView) findViewById(dlTextID);
			t.setText(downFilesInfoText);
		}
		
		// Check if new timeout values were sent to the activity.
		int connect_time_out  = thisIntent.getIntExtra(CNT_TIMEOUT_TEXT, N3vDownloadService.defaultConnectTimeout);
		// Missing timeout extras fall back to the service defaults.
		int read_time_out = thisIntent.getIntExtra(READ_TIMEOUT_TEXT, N3vDownloadService.defaultReadTimeout);
		
		// Get the parcels for downloading.
		Parcelable[] parcels = thisIntent.getParcelableArrayExtra(FILES_STRING);
		if(parcels == null)
		{
			// fileList is still null here, so doFail deletes nothing.
			doFail(FailedNoIntentParcel);
			return;
		}

		// Now for the base url.
		String urlBase = thisIntent.getStringExtra(URL_STRING);
		if(urlBase == null)
		{
			doFail(FailedNoUrlBase);
			return;
		}
		// Keeps the join with the file name a path: "files" becomes "files/", so "a.zip" gives
		// "files/a.zip".
		if(urlBase.endsWith("/") == false)
			urlBase = urlBase + "/"; // Add the path designator - expected.

		// We're ready. Start the downloader.
		N3vDownloadService.startDownloadService();
		fileList = new FileData[parcels.length];
		for(int i = 0; i < parcels.length; i++)
		{
			Bundle data = (Bundle) parcels[i];
			boolean bDoDownload = data.getBoolean(DO_DOWNLOAD);
			String unpackDir = data.getString(UNPACK_TO_STRING);
			fileList[i] = new FileData();
			// Unpack-only entries are tracked too, because an unpack directory alone makes an
			// entry requested.
			fileList[i].requested = bDoDownload || (unpackDir != null);
			if(fileList[i].requested)
			{
				// Now we need the whole url and file path.
				File file = (File) data.getSerializable(FILENAME_STRING);
				// Only the file name goes into the URL; the local target uses the full absolute
				// path.
				String fullUrl = urlBase + file.getName();
				fileList[i].url = fullUrl;

				// Create the needed flags: 0x80 show progress,
				// 1 download, 2 unpack.
				int flags = 0;
				if(verbose)
					flags |= N3vDownloadService.JOB_VERBOSE;
				if(bDoDownload) flags |= N3vDownloadService.JOB_DOWNLOAD;
				if(unpackDir != null) flags |= N3vDownloadService.JOB_UNPACK;

				// Finally, add to the downloader.
				N3vDownloadService.startDownload(getApplicationContext(), fullUrl, file.getAbsolutePath(), unpackDir, connect_time_out, read_time_out, flags);
			}
		}
	}

	/**
	 *	OnResume starts running our event timer. The update
	 *	gets the progress and status of all requested downloads.
	 */
	@Override
	protected void onResume()
	{
		System.out.println("**** N3vDownloadActivity.onResume");
		super.onResume();

		// Remove the old call and post again.
		handler.removeCallbacks(updateTimerTask);
		handler.postDelayed(updateTimerTask, 100);
	}

	/**
	 *	OnPause removes the repeating status check.
	 */
	@Override
	protected void onPause()
	{
		System.out.println("**** N3vDownloadActivity.onPause");
		super.onPause();


		// Remove the pending call.
		handler.removeCallbacks(updateTimerTask);
	}

	/**
	 * This helper function does a complete cleanup on the
	 * passed file list after either an error or the download
	 * is canceled by pressing a button.
	 */
	protected void doFail(int failCode)
	{
		System.out.println("N3vDownloadActivity failure: " + (failCode - 1));
		// Cleared so a later back press leaves this fail code in place.
		stillDownloading = false;
		if(fileList != null)
		{
			for(int i = 0; i < fileList.length; i++)
			{
				// Only requested entries have a url to delete.
				if(fileList[i].requested)
					N3vDownloadService.deleteDownload(fileList[i].url);
			}
		}
		setResult(failCode);
		finish();
	}

	/**
	 * The cancel button press is caught here and shuts off the download screen.
	 */
	View.OnClickListener onCancelDownload = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// Do a complete download cancelation.
			System.out.println("N3vDownloadActivity.onCancelDownload - Downloads cancelled by user.");
			stillDownloading = false;
			// Jobs are cancelled first, then doFail deletes each requested one.
			N3vDownloadService.cancelDownloads();

			// Clean up and report the cancel.
			doFail(CancelledByUser);
		}
	};
	
	/**
	 * 	Catches the back key. If we're still downloading,
	 *	the result is set to BackKeyPressed.
	 */
	@Override
	public void onBackPressed()
	{
		System.out.println("**** N3vDownloadActivity.onBackPressed");
		// Only while downloading does the back key set BackKeyPressed; after that the earlier
		// result stands.
		if(stillDownloading)
		{
			System.out.println("Still downloading, setting result to " + BackKeyPressed);
			setResult(BackKeyPressed);
		}
		super.onBackPressed();
	}
}
