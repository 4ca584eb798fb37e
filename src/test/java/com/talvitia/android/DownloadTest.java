/*
 * Tests the download activity and service as the launcher reaches them. installed serves all five
 * packs and deletes chosen ones from the resources folder, so the launcher opens
 * N3vDownloadActivity to fetch them. The first test sets job progress by hand and checks the
 * screen, then checks the OK result and the unpacked files. The second test cuts an archive on the
 * server and shortens the screen, then checks the result codes for a failed unpack, for Back, and
 * for each missing intent extra.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvitia.android.mfts.R;
import com.talvitia.android.mfts.mfts;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

// The download screen and the download service, started by the launcher for the missing packs.
public class DownloadTest extends LauncherFixture
{
    /**
     * The server folder of the S3TC packs, set by installed.
     */
    File packs;

    void installed(String... missing) throws Exception
    {
        prefs(N3vLauncher.MainPreferencesName).edit().putInt(N3vLauncher.InstalledVersTag, 100).commit();
        packs = serve();
        // The server and the resources folder both get every pack with Data.ja at 49470; only the
        // names in 'missing' are then deleted locally.
        writePacks(packs, "", 49470);
        writePacks(resources, "builtin/", 49470);
        for (String name : missing)
            new File(resources, name).delete();
    }

    @Test
    public void downloadsAndUnpacksTwoPacks() throws Exception
    {
        installed("prebuilt.ja", "Data.ja");
        deviceQueried();
        // Stops as soon as the download screen is on top, before the service finishes, so its
        // texts can still be read.
        N3vDownloadActivity download = (N3vDownloadActivity) host.start(launcher(), a -> a instanceof N3vDownloadActivity);

        // What the screen shows while the service works on the packs, the 1st and 2nd of 5.
        String base = server.url() + "/packs/S3TC/";
        // Jobs are keyed by full URL: the server base, packs, the asset type S3TC stored by
        // deviceQueried, then the pack name.
        N3vDownloadService.DownloadJob data = N3vDownloadService.getStatus(base + "Data.ja");
        N3vDownloadService.DownloadJob prebuilt = N3vDownloadService.getStatus(base + "prebuilt.ja");
        // Progress fields are set directly, and the 100 ms idle lets the screen refresh from them.
        // 0.5 becomes bar value 50 and 0.25 becomes 25.
        data.downloadProgress = 0.5f;
        prebuilt.unpackProgress.progress = 0.25f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Downloading file 2 of 5", ((TextView) download.findViewById(R.id.downloadtext)).getText().toString());
        assertEquals(50, ((ProgressBar) download.findViewById(R.id.downloadProgressBar)).getProgress());
        assertEquals("Unpacking file 1 of 5", ((TextView) download.findViewById(R.id.unpacktext)).getText().toString());
        assertEquals(25, ((ProgressBar) download.findViewById(R.id.unpackProgressBar)).getProgress());

        // Stops when the download activity finishes, before the host passes its result back to the
        // launcher.
        host.run(a -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        // Run to idle: the launcher takes the OK result and starts mfts.
        assertTrue(host.run(null) instanceof mfts);
        // The local Data.ja is the copy from the server, at the version writePacks gave it.
        assertEquals(49470, new N3vJetArchive(new File(resources, "Data.ja")).readFileVersion());
        assertTrue(new File(resources, "prebuilt/routes/main.txt").isFile());
    }

    @Test
    public void errorPathsReturnTheirCodes() throws Exception
    {
        // A cut archive fails to unpack, and is not taken as unpacked. On a short screen the texts are made smaller.
        installed("prebuilt.ja");
        Path cut = new File(packs, "prebuilt.ja").toPath();
        // Drops the last byte, so the last FIL block is shorter than its stated size.
        Files.write(cut, Arrays.copyOf(Files.readAllBytes(cut), (int) Files.size(cut) - 1));
        // Set before start, because handGpu reads it when the first surface is served.
        host.viewHeight = 480;
        N3vDownloadActivity download = (N3vDownloadActivity) host.start(launcher(), a -> a instanceof N3vDownloadActivity);
        // 24 sp converted to pixels at the test display density. Both texts must be 0.6 of this.
        float sp24 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, host.app.getResources().getDisplayMetrics());
        assertEquals(sp24 * 0.6f, ((TextView) download.findViewById(R.id.downloadtext)).getTextSize(), 0.01f);
        assertEquals(sp24 * 0.6f, ((TextView) download.findViewById(R.id.unpacktext)).getTextSize(), 0.01f);
        host.run(a -> a.isFinishing());
        assertEquals(N3vDownloadActivity.FailedUnpackError, shadowOf(download).getResultCode());
        // The marker file for prebuilt.ja is read back as an int, and -1 is what the failed unpack
        // leaves there.
        RandomAccessFile unpacked = new RandomAccessFile(new File(data, "UserData/unpacked/prebuilt.ja"), "r");
        assertEquals(-1, unpacked.readInt());
        unpacked.close();

        // Back returns BackKeyPressed, in a new process (the failure's dialog ended the last one).
        N3vDownloadService.cancelDownloads();
        // Puts the cut archive back whole on the server for the second launch.
        writePacks(packs, "", 49470);
        download = (N3vDownloadActivity) host.start(launcher(), a -> a instanceof N3vDownloadActivity);
        // Back is pressed while the jobs are still running.
        download.onBackPressed();
        host.run(null);
        assertEquals(N3vDownloadActivity.BackKeyPressed, shadowOf(download).getResultCode());

        // Missing extras.
        Intent intent = new Intent(host.app, N3vDownloadActivity.class);
        assertEquals(N3vDownloadActivity.FailedNoDownloadScreen, resultOf(intent));
        intent.putExtra(N3vDownloadActivity.DOWNLOAD_SCREEN, R.layout.loadingscreen).putExtra(N3vDownloadActivity.DOWNLOAD_TEXT, R.id.downloadtext);
        assertEquals(N3vDownloadActivity.FailedNoIntentParcel, resultOf(intent));
        // An empty Bundle array is enough to pass the parcel check.
        intent.putExtra(N3vDownloadActivity.FILES_STRING, new Bundle[0]);
        assertEquals(N3vDownloadActivity.FailedNoUrlBase, resultOf(intent));
    }

    static int resultOf(Intent intent)
    {
        // Only create is run, because the activity finishes inside onCreate when an extra is
        // missing.
        Activity activity = Robolectric.buildActivity(N3vDownloadActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }
}
