/*
 * Queues HTTP downloads of files, and optional unpacking of the downloaded archives, and tracks
 * each request in fixed-size static job tables that callers poll. startDownload records a job in
 * the pending table and sends an intent. onHandleIntent then runs on the service's worker thread:
 * it moves the job to the downloads table, fetches the file through downloadFile and
 * doActualDownload with retries, and passes the slot index to a single background UnpackThread
 * through a bounded queue. All table access goes through one static lock, and the static running
 * flag gates request handling, the copy loops and the unpack thread.
 */
package com.talvitia.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nvidia.devtech.NvAPKFileHelper;
import com.nvidia.devtech.NvUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class N3vDownloadService extends IntentService
{
	/**
	 * Sizes the downloads and pending tables and the unpack queue, so each table holds at most
	 * this many jobs at once.
	 */
	static final int maxJobs = 20;
	/**
	 * This counts total attempts, not extra ones: the loop in downloadFile runs with i of 0 and 1,
	 * so a failing URL is fetched twice.
	 */
	private static final int maxRetries = 2;
	
	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects: 20 seconds to connect and 300
	 * seconds between reads.
	 */
	public static final int defaultConnectTimeout = 20*1000;
	public static final int defaultReadTimeout = 300*1000;
	

	/**
	 * The first unpack request creates this lazily under the lock, and cancelDownloads resets it
	 * to null, so at most one thread is started between cancellations.
	 */
	private static UnpackThread unpackThread = null;

	/**
	 * Guards the downloads and pending tables and the creation of unpackThread; the worker and
	 * unpack threads update a DownloadJob's fields outside it.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * Carries slot indices into downloads from the worker thread to UnpackThread. offer does not
	 * block, and the poll in run waits up to ten seconds so the thread rechecks running.
	 */
	private static final BlockingQueue<JobIndex> unpackQueue = new LinkedBlockingQueue<JobIndex>(maxJobs);
	/**
	 * Must be true before onHandleIntent does anything, shutdown included; clearing it also stops
	 * copy loops and lets UnpackThread exit.
	 */
	private static boolean running = false;
	
	/**
	 * Holds one request and its progress; getStatus hands out this same object, so readers see
	 * fields as the worker and unpack threads write them.
	 */
	public static class DownloadJob
	{
        public String					url;
        public String					targetFile;
        public String					unpackDir;
        
    	public int connectTimeout;
    	public int readTimeout;
    	
        public int flags = 0;
        public boolean					downloadComplete;
        public boolean					downloadSuccess;
        /**
         * doActualDownload writes a fraction from 0 to 1 here, and only when the server sends a
         * length.
         */
        public float					downloadProgress;
        public String					failureSummary;
        public String					failureDetail;
        public boolean					unpackComplete;
        public boolean					unpackSuccess;
        /**
         * Passed to N3vJetArchive.unpack, which reports into it while unpacking.
         */
        public N3vJetArchive.Progress	unpackProgress;
        
        DownloadJob()
        {
        	this.flags = 0;
        	this.downloadComplete = false;
        	this.downloadSuccess = false;
        	this.downloadProgress = 0.0f;
        	this.unpackComplete = false;
        	this.unpackSuccess = false;
        	this.unpackProgress = new N3vJetArchive.Progress();
        	this.unpackProgress.progress = 0.0f;
        }
        
        /**
         * A phase not selected in theflags is marked complete and successful with progress 100, so
         * getAnyActive and the retry test in onHandleIntent treat it as done. For example,
         * JOB_DOWNLOAD | JOB_VERBOSE (129) leaves the download open and marks unpacking finished.
         */
        public void initializeJobStatus(int theflags)
        {
        	this.flags = theflags;
        	
        	if ((flags & JOB_DOWNLOAD) != 0)
        	{
        		downloadComplete = false;
        		downloadSuccess = false;
        		downloadProgress = 0.0f;
        	}
        	else
        	{
        		downloadComplete = true;
        		downloadSuccess = true;
        		downloadProgress = 100.0f;
        	}
        	
        	if ((flags & JOB_UNPACK) != 0)
        	{
        		unpackComplete = false;
        		unpackSuccess = false;
        		unpackProgress.progress = 0.0f;
        	}
        	else
        	{
        		unpackComplete = true;
        		unpackSuccess = true;
        		unpackProgress.progress = 100.0f;
        	}
        	
        }
	};
	
	/**
	 * Takes slot indices from unpackQueue one at a time, so archives are unpacked in the order
	 * their jobs were queued.
	 */
	protected class UnpackThread extends Thread
	{
		UnpackThread()
		{
			super();
			setName("UnpackThread");
		}
		
		public void run()
		{
			while (running)
			{
				try
				{
					JobIndex nextIndex = unpackQueue.poll(10000, TimeUnit.MILLISECONDS);
					if (nextIndex == null)
						continue;
				
					// A negative index acts as a stop signal and ends the loop.
					if (nextIndex.value < 0)
						break;
					
					DownloadJob job;
					// Only the table read takes the lock; the long unpack below runs without it so
					// callers can poll status meanwhile.
					lock.lock();
					try
					{
						job = downloads[nextIndex.value];
					}
					finally
					{
						lock.unlock();
					}
					
					// The slot may have been cleared by cancelDownloads or deleteDownload after
					// its index was queued.
					if (job == null)
						continue;
					
					// No archive to unpack when its download failed.
					if (!job.downloadSuccess)
					{
						job.unpackComplete = true;
						continue;
					}
					
					// The archive unpacks into unpackDir, resolved under the app's STORAGE_DATA
					// directory.
					String abaseDir = NvUtil.getInstance().getAppLocalValue("STORAGE_DATA");
					File arfile = new File(job.targetFile);
					File artgtDir = new File(abaseDir, job.unpackDir);
					
					N3vJetArchive arch = new N3vJetArchive(arfile);
					
					job.unpackSuccess = arch.unpack(artgtDir, job.unpackProgress);
					job.unpackComplete = true;
					Log.d(N3vMainActivity.AppName, "N3vDownloadService::UnpackThread: UnpackDone.  success: " + job.unpackSuccess);
					
			        // A failed unpack stores -1 as the version, keyed by the target file's bare
			        // name.
			        int version = job.unpackSuccess ? arch.readFileVersion() : -1;
			        
			        File tgtFile = new File(job.targetFile);
			        N3vLauncher.saveUnpackVersion(tgtFile.getName(), version);
				}
				catch (Exception e)
				{
					// The exception is logged and the loop goes on to the next index.
					Log.e(N3vMainActivity.AppName, "N3vDownloadService::UnpackThread: Exception", e);
				}
			}
		}
	}

	

	public N3vDownloadService()
	{
		super("N3vDownloadService");
	}

	/**
	 * Must be called before any request is queued, because onHandleIntent ignores every intent
	 * while running is false.
	 */
	public static void startDownloadService()
	{
		running = true;
	}
	
	/**
	 * Sends a shutdown intent rather than stopping directly; the worker thread handles it after
	 * any intents queued before it and then runs cancelDownloads.
	 */
	public static void stopDownloadService()
	{
		Context context = NvAPKFileHelper.getInstance().getContext();
		
		Intent cancelIt = new Intent(context, N3vDownloadService.class);
		cancelIt.setAction(ACTION_SHUTDOWN);
		context.startService(cancelIt);		
	}
	
	/**
	 * Clears running first, so an ongoing copy loop returns and UnpackThread exits at its next
	 * check, then empties the queue and both tables. Dropping the thread reference lets the next
	 * unpack request start a fresh thread.
	 */
	public static void cancelDownloads()
	{
		running = false;
		unpackQueue.clear();
		
		lock.lock();
        try
        {
        	unpackThread = null;
        	
        	for (int i=0; i<maxJobs; i++)
        	{
        		downloads[i] = null;
        		pending[i] = null;
        	}
        }
        finally
        {
            lock.unlock();
        }
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Every intent is ignored while the service is not running, the shutdown action included.
		if (!running)
		{
			return;
		}
		
		String action = intent.getAction();
		if (action != null && action.equals(ACTION_SHUTDOWN))
		{
			cancelDownloads();
			return;
		}
		
		String url = intent.getStringExtra(URL_STRING);
		String filename = intent.getStringExtra(FILENAME_STRING);
		
		int jobIndex = -1;
		int flags;

		lock.lock();
        try
        {
    		// The service has the request now: its pending copy goes.
    		for (int i=0; i<maxJobs; i++)
    		{
    			if (pending[i] != null && pending[i].url.equals(url) && pending[i].targetFile.equals(filename))
    				pending[i] = null;
    		}
    		
    		// Picks the first empty slot, but a job for the same URL takes precedence. A finished,
    		// failed job is reused in place; any other stops the request here, with its pending
    		// entry already gone. Example: slot 0 holds another URL, slot 1 is empty and slot 2
    		// failed for this URL, so jobIndex becomes 1 and then 2.
    		for (int i=0; i<maxJobs; i++)
    		{
    			if (downloads[i] == null)
    			{
    				if (jobIndex < 0)
    					jobIndex = i;
    				
    				continue;
    			}
    			// Downloads are matched on URL alone, whereas pending entries also match on the
    			// target file.
    			if (downloads[i].url.equals(url))
    			{
    				// A finished job that failed may be retried in its own slot
    				if ((downloads[i].downloadComplete && downloads[i].unpackComplete) &&
    						(((downloads[i].flags & JOB_DOWNLOAD) != 0) && !downloads[i].downloadSuccess ||
    						 ((downloads[i].flags & JOB_UNPACK) != 0) && !downloads[i].unpackSuccess))
    				{
    					jobIndex = i;
    					downloads[jobIndex] = null;
    					break;
    				}
    				else
    				{
    					return;
    				}
    			}
    		}
    		
    		// Reached when all maxJobs slots hold jobs for other URLs.
    		if (jobIndex < 0)
    		{
    			System.out.println("N3vDownloadService. No spare download slots available for download.");
    			return;
    		}
    		
    		downloads[jobIndex] = new DownloadJob();
    		downloads[jobIndex].url = url;
    		downloads[jobIndex].targetFile = filename;
    		downloads[jobIndex].connectTimeout = intent.getIntExtra(CONNECT_TIMEOUT_STRING, defaultConnectTimeout);
    		downloads[jobIndex].readTimeout = intent.getIntExtra(READ_TIMEOUT_STRING, defaultReadTimeout);
    		
    		// Without a flags extra, the job downloads with verbose logging and skips unpacking.
    		flags = intent.getIntExtra(FLAGS_STRING, JOB_DOWNLOAD | JOB_VERBOSE);
    		
    		downloads[jobIndex].initializeJobStatus(flags);
    		
    		if ((flags & JOB_UNPACK) != 0)
    		{
    			downloads[jobIndex].unpackDir = intent.getStringExtra(UNPACKDIR_STRING);
    		}
    		
        }
        finally
        {
            lock.unlock();
        }
		

		// The transfer runs outside the lock, so getStatus and the other static readers are not
		// blocked while it lasts.
		if ((flags & JOB_DOWNLOAD) != 0)
		{
			try
			{
				downloadFile(url, filename, jobIndex);
			}
			catch (Throwable t)
			{
				Log.e(N3vMainActivity.AppName, "N3vDownloadService::onHandleIntent: Exception while downloading", t);
				
				// A throw from downloadFile still leaves the job marked finished and failed, so
				// pollers stop waiting on the download phase.
				downloads[jobIndex].downloadSuccess = false;
				downloads[jobIndex].downloadComplete = true;
			}
		}
		
		// Unpack is queued even after a failed download; UnpackThread then marks it complete
		// without unpacking.
		if ((flags & JOB_UNPACK) != 0)
		{
			lock.lock();
	        try
	        {
	        	// The check and start happen under the lock, so they do not interleave with
	        	// cancelDownloads clearing the reference.
	        	if (unpackThread == null)
	        	{
	        		unpackThread = new UnpackThread();
	        		unpackThread.start();
	        	}
	        	
	    		unpackQueue.offer(new JobIndex(jobIndex));
	        }
	        finally
	        {
	            lock.unlock();
	        }

		}
	}
	
	/**
	 * Boxes a slot index so it can travel through unpackQueue.
	 */
	class JobIndex
	{
		JobIndex(int val)
		{
			value = val;
		}
		int value;
	}
	
	/**
	 * Returns true as soon as one attempt succeeds; otherwise it keeps trying while running is
	 * true, then marks the job finished and failed. If the slot was cleared before the call, it
	 * returns false without touching any job.
	 */
	protected boolean downloadFile(String url, String filename, int jobIndex)
	{
		Log.d(N3vMainActivity.AppName, "downloadFile for url " + url);

		DownloadJob job;
		lock.lock();
		try
		{
			job = downloads[jobIndex];
		}
		finally
		{
			lock.unlock();
		}
		
		if (job == null)
			return false;
		
		boolean verbose = ((job.flags & JOB_VERBOSE) != 0);			
		
		{
			// Data is written to the target name plus "xz", and the target path itself is written
			// only by the rename after a complete copy.
			String tmpName = filename + "xz";
			
			File tmpFile = new File(tmpName);
			
			File parentDir = tmpFile.getParentFile();
			// Creates any missing directories for the temporary file, which shares its folder with
			// the final file.
			parentDir.mkdirs();

			for (int i=0; running && i<maxRetries; i++)
			{
				if (verbose)
					Log.d(N3vMainActivity.AppName, "Download loop attempt " + (i+1) + " of " + maxRetries);
				
				if (doActualDownload(url, tmpFile, filename, job, job.connectTimeout, job.readTimeout, verbose, false))
				{
					return true;
				}
				else
				{
					if (verbose)
					{
						if (i < maxRetries-1)
						{
							Log.e(N3vMainActivity.AppName, "Download failed.  Retrying (attempt " + (i+2) + " of " + maxRetries + ").");
						}
						else
						{
							Log.e(N3vMainActivity.AppName, "Download failed.  Aborting");
						}
					}
				}
			}
			
			Log.e(N3vMainActivity.AppName, "Download failed.  exit loop");
			job.downloadComplete = true;
			job.downloadSuccess = false;
			
			return false;
		}
		
	}

    /**
     * Closes without throwing: null is skipped and an IOException is only logged, so it can run
     * inside finally blocks.
     */
    public static void myClose(Closeable c)
    {
    	try
    	{
	        if (c != null)
	        {
	        	c.close();
	        }
    	}
    	catch (IOException ex)
    	{
    		Log.e(N3vMainActivity.AppName, "myClose exception 0.", ex);
    	}
    }
    
    /**
     * Same pattern as myClose: null is skipped and a flush IOException is only logged.
     */
    public static void myFlush(Flushable c)
    {
    	try
    	{
	        if (c != null)
	        {
	        	c.flush();
	        }
    	}
    	catch (IOException ex)
    	{
    		Log.e(N3vMainActivity.AppName, "myFlush exception 0.", ex);
    	}
    }
    
    /**
     * Unlike the two helpers above, this catches any Throwable, not just IOException.
     */
    public static void myDisconnect(HttpURLConnection h)
    {
    	try
    	{
	        if (h != null)
	        {
	        	h.disconnect();
	        }
    	}
    	catch (Throwable ex)
    	{
    		Log.e(N3vMainActivity.AppName, "myDisconnect exception 0.", ex);
    	}
    }
	
	/**
	 * Fetches once with the default timeouts, no job record and runningOverride set, so it works
	 * even when the service is not running and a cleared running flag does not stop it.
	 */
	public static boolean directDownloadFile(String url, String filename)
	{
		String tmpName = filename + "xz";
		
		File tmpFile = new File(tmpName);
		File parentDir = tmpFile.getParentFile();
		
		parentDir.mkdirs();

		
		return doActualDownload(url, tmpFile, filename, null, defaultConnectTimeout, defaultReadTimeout, false, true);
	}

	/**
	 * Opens a GET connection, streams the body into tmpFile and renames it to filename, returning
	 * true only on that path. When job is set, progress and outcome fields are written to it; with
	 * runningOverride false, a cleared running flag stops the copy and returns false.
	 */
	protected static boolean doActualDownload(String url, File tmpFile, String filename, DownloadJob job, int connectTimeout, int readTimeout, boolean verbose, boolean runningOverride)
	{
		OutputStream fos = null;
	    InputStream is = null;
	    HttpURLConnection conn = null;
	    
	    try
	    {
	        URL theUrl = new URL(url);
	        
	        conn = (HttpURLConnection) theUrl.openConnection();
	        
	        conn.setConnectTimeout(connectTimeout);
	        conn.setReadTimeout(readTimeout);
	        
	        conn.setRequestMethod("GET");
	
	        conn.connect();
	
	        fos = new BufferedOutputStream(new FileOutputStream(tmpFile, false));
	        
	        is = conn.getInputStream();
	        
	        try
	        {
		        // Logs the URL the connection ended up at, which can differ from url after
		        // redirects.
		        URL host = conn.getURL();
		        String tgturl = host.toString();
		        System.out.println("Actual URL is " + tgturl);
	        }
	        catch (Throwable x)
	        {
	        	
	        }

	        long totalDownloaded = 0;
	        // getContentLength returns -1 when the length is unknown, and progress is then left
	        // untouched.
	        long contentLength = conn.getContentLength();
	        
	        System.out.println("Downloading file of length " + contentLength);
	        
	        byte[]  buffer = new byte[1024];
	        int len;
	        
	        while ((len = is.read(buffer)) > 0) {
	            totalDownloaded += len;
	            
	            if (job != null && contentLength > 0)
	            {
	            	// Example: 512 of 2048 bytes gives 0.25.
	            	job.downloadProgress = (float) totalDownloaded / (float) contentLength;
	            }
	            
	            fos.write(buffer, 0, len);
	            // Checked after each buffer write, so cancellation takes effect within 1024 bytes;
	            // the finally block still closes the streams.
	            if (!runningOverride && !running)
	            {
	            	return false;
	            }
	        }
	        
	        if (verbose)
	            System.out.println("downloadFile complete");
	        
	        fos.flush();
	        File realFile = new File(filename);
	        tmpFile.renameTo(realFile);
	        
	        if (job != null)
	        {
                job.downloadComplete = true;
                job.downloadSuccess = true;
	        }
	        
	        conn.disconnect();
	        
	        return true;
	        
	    }
	    catch (IOException e)
	    {
	        // A malformed url also lands here, since MalformedURLException is an IOException and
	        // is thrown before conn is assigned.
	        if (verbose)
	        {
	        	System.out.println("downloadFile exception 0.");
	        	System.out.println("downloadFile exception 0.1 " + e.getMessage());
	        }
	        
	        // Only in verbose mode is the server's error body, up to 1024 bytes, read into
	        // failureDetail. A missing error stream or a null conn throws NullPointerException
	        // into the Throwable branch, which blanks failureDetail.
	        try
	        {
	        	if (verbose)
	        	{
	        		InputStream es = conn.getErrorStream();
	        		byte[] errbuf = new byte[1024]; 
	        		int errlen = es.read(errbuf);
	        		String ess = new String(errbuf, 0, Math.max(errlen, 0));
	        		if (job != null)
	        		{
	        			job.failureDetail = ess;
	        		}
	        		System.out.println("downloadFile exception 0.2 " + ess);
	        	}
	        }
	        catch (IOException unused)
	        {
	        		System.out.println("downloadFile exception getting error stream.");
	        
	        }
	        catch (Throwable t)
	        {
	        	if (verbose)
	        	{
	        		System.out.println("Some other error." + t.toString());
	        	}
	        	
	    		if (job != null)
	    		{
	    			job.failureDetail = "";
	    		}
	        }
	        
	        if (job != null)
	        {
                job.failureSummary = e.getMessage();
	        }
	
	        // The partial temporary file is removed so no partial data remains on disk.
	        if (tmpFile.exists()) {
	            tmpFile.delete();
	        }
	        
	        return false;
	    }
	    finally
	    {
	    	// Runs on every exit, including the early return on cancellation: it closes the input,
	    	// flushes and closes the output, and disconnects.
	    	System.out.println("Closing files etc.");
	    	myClose(is);
        	myFlush(fos);
        	myClose(fos);
	    	myDisconnect(conn);
	    }
	}
	
	/**
	 * Intent action and extra keys shared by startDownload and onHandleIntent.
	 */
	private static final String ACTION_SHUTDOWN = "com.talvitia.android.N3vDownloadService.ACTION_SHUTDOWN";
	private static final String URL_STRING = "com.talvitia.android.N3vDownloadService.URL";
	private static final String FILENAME_STRING = "com.talvitia.android.N3vDownloadService.FILENAME";
	private static final String FLAGS_STRING = "com.talvitia.android.N3vDownloadService.FLAGS";
	private static final String UNPACKDIR_STRING = "com.talvitia.android.N3vDownloadService.UNPACKDIR";
	private static final String CONNECT_TIMEOUT_STRING = "com.talvitia.android.N3vDownloadService.CONNECT_TO";
	private static final String READ_TIMEOUT_STRING = "com.talvitia.android.N3vDownloadService.READ_TO";

	/**
	 * Bit flags combined into a job's flags; JOB_VERBOSE only adds logging and the error-body
	 * read.
	 */
	public static final int JOB_DOWNLOAD = 1;
	public static final int JOB_UNPACK = 2;
	public static final int JOB_VERBOSE = 128;
	
	/**
	 * Uses the context held by NvAPKFileHelper.
	 */
	public static void startDownload(String url, String filename, String unpackDir, int connectTimeout, int readTimeout, int flags)
	{
		Context context = NvAPKFileHelper.getInstance().getContext();
		startDownload(context, url, filename, unpackDir, connectTimeout, readTimeout, flags);
	}

	public static void startDownload(String url, String filename)
	{
		startDownload(url, filename, null, defaultConnectTimeout, defaultReadTimeout, JOB_DOWNLOAD | JOB_VERBOSE);
	}
	
	/**
	 * downloads holds the jobs taken by the worker thread, indexed by slot; pending holds requests
	 * sent but not yet picked up. Both are guarded by lock.
	 */
	static DownloadJob[] downloads = new DownloadJob[maxJobs];
	static DownloadJob[] pending = new DownloadJob[maxJobs];
	
	/**
	 * Records the request in pending unless an entry with the same URL and target file already
	 * exists, then sends the intent in either case. Repeated calls therefore queue repeated
	 * intents, which onHandleIntent filters by URL. The pending entry lets getStatus and
	 * getAnyActive report the job before the worker takes it.
	 */
	public static void startDownload(Context context, String url, String filename, String unpackDir, int connectTimeout, int readTimeout, int flags)
	{
		System.out.println("N3vDownloadService.StartDownload. Queueing  url: " + url + "   filename: " + filename);

		boolean foundPending = false;
		int jobIndex = -1;

		lock.lock();
        try
        {
    		for (int i=0; i<maxJobs; i++)
    		{
    			if (pending[i] == null)
    			{
    				if (jobIndex < 0)
    					jobIndex = i;
    				
    				continue;
    			}
    			if (pending[i].url.equals(url) && pending[i].targetFile.equals(filename))
    			{
    				foundPending = true;
    				break;
    			}
    		}
    		
    		if (!foundPending)
    		{
    			pending[jobIndex] = new DownloadJob();
        		pending[jobIndex].url = url;
        		pending[jobIndex].targetFile = filename;
        		pending[jobIndex].unpackDir = unpackDir;
        		pending[jobIndex].connectTimeout = connectTimeout;
        		pending[jobIndex].readTimeout = readTimeout;

        		pending[jobIndex].initializeJobStatus(flags);
    		}
    		
    	}    		
        finally
        {
            lock.unlock();
        }

		
		Intent msgIntent = new Intent(context, N3vDownloadService.class);

		msgIntent.putExtra(URL_STRING, url);
		msgIntent.putExtra(FILENAME_STRING, filename);
		msgIntent.putExtra(FLAGS_STRING, flags);
		msgIntent.putExtra(CONNECT_TIMEOUT_STRING, connectTimeout);
		msgIntent.putExtra(READ_TIMEOUT_STRING, readTimeout);
		if (unpackDir != null)
			msgIntent.putExtra(UNPACKDIR_STRING, unpackDir);
		
		context.startService(msgIntent);
	}
	
	/**
	 * Searches downloads before pending, so a job being handled hides any queued copy. It matches
	 * on URL only, returns the live object rather than a snapshot, and returns null if neither
	 * table has the URL.
	 */
	public static DownloadJob getStatus(String url)
	{
		lock.lock();
        try
        {
        	for (int i=0; i<maxJobs; i++)
        	{
        		if (downloads[i] == null)
        		{
        			continue;
        		}
        		
        		if (downloads[i].url.equals(url))
        		{
        			return downloads[i];
        		}
        	}
        	for (int i=0; i<maxJobs; i++)
        	{
        		if (pending[i] == null)
        		{
        			continue;
        		}
        		
        		if (pending[i].url.equals(url))
        		{
        			return pending[i];
        		}
        	}
        }
        finally
        {
            lock.unlock();
        }
    	
    	return null;
    }

	/**
	 * True while any job in either table has a download or unpack phase not yet complete; pending
	 * entries count from the moment startDownload records them.
	 */
	public static boolean getAnyActive()
	{
		lock.lock();
        try
        {
      	
    		for (int i=0; i<maxJobs; i++)
    		{
    			if (downloads[i] != null)
    			{
    				if (downloads[i].downloadComplete == false ||
    					downloads[i].unpackComplete == false)
    				{
    					return true;
    				}
    			}
    			if (pending[i] != null)
    			{
    				if (pending[i].downloadComplete == false ||
    					pending[i].unpackComplete == false)
    				{
    					return true;
    				}
    			}
    		}
    		
    		return false;
        }
        finally
        {
            lock.unlock();
        }
    }
	
	/**
	 * Removes pending entries for the URL unconditionally. A downloads entry is removed only once
	 * both phases have finished and one has failed, so running and successful jobs stay listed.
	 */
	public static void deleteDownload(String url)
	{
		lock.lock();
        try
        {
    		for (int i=0; i<maxJobs; i++)
    		{
    			if (downloads[i] != null && downloads[i].url.equals(url))
    			{
    				if (downloads[i].downloadComplete && downloads[i].unpackComplete &&
    					(!downloads[i].downloadSuccess || !downloads[i].unpackSuccess))
    				{
    					downloads[i] = null;
    				}
    			}
    			if (pending[i] != null && pending[i].url.equals(url))
    			{
    				pending[i] = null;
    			}
    		}
        }
        finally
        {
            lock.unlock();
        }
    }
}
