/*
 * Runs mftslauncher end to end against packs served over HTTP. The first test starts with nothing
 * installed and checks that the stored asset type, a command-line preference and the unpacked
 * files reach the game, then starts again with the server stopped. The second test swaps gpu
 * between starts to reach the bad platform, bad network and user cancel dialogs, each closed by
 * closeDialog.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvitia.android.mfts.R;
import com.talvitia.android.mfts.mfts;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.Gpu;

// The start: mftslauncher from a first start to the game, against the download server stand-in.
public class LaunchTest extends LauncherFixture
{
    @Test
    public void firstStartDownloadsThePacksAndStartsTheGame() throws Exception
    {
        writePacks(serve(), "", 49470);
        // A value in the CLArgs preferences reaches the game as an intent extra.
        prefs(N3vLauncher.CLArgsPreferencesName).edit().putString("console", "1").commit();

        // A null 'until' runs until nothing moves; by then the game is the top activity.
        mfts game = (mfts) host.start(launcher(), null);

        assertEquals("1", game.getIntent().getStringExtra("console"));
        assertEquals("S3TC", prefs(N3vLauncher.LocalPreferencesName).getString(N3vLauncher.AssetTypeTag, null));
        assertTrue(new File(resources, "builtin/tinytrainz.ja").isFile());
        assertTrue(new File(resources, "Base.ja").isFile());
        assertEquals("prebuilt route", new String(Files.readAllBytes(new File(resources, "prebuilt/routes/main.txt").toPath())));

        // Started again with the packs in place, and no server: straight to the game.
        server.stop();
        // With the server stopped, any request would fail, so reaching mfts shows that nothing was
        // fetched.
        assertTrue(host.start(launcher(), null) instanceof mfts);
    }

    @Test
    public void errorPathsEndInTheirDialogs() throws Exception
    {
        File packs = serve();
        // This extension list names no compressed texture format.
        host.gpu = Gpu.create("GL_OES_depth24 GL_OES_packed_depth_stencil", "ARM");
        host.start(launcher(), null);
        closeDialog(R.string.BadPlatformConfiguration);

        // serve left packs/PVRTC empty, so fetching the packs for this GPU fails.
        host.gpu = Gpu.create("GL_IMG_texture_compression_pvrtc", "Imagination Technologies");
        host.start(launcher(), null);
        closeDialog(R.string.DownloadFailedBadNetwork);
        assertFalse(new File(data, "UserData/unpacked/prebuilt.ja").exists());   // no unpack without its archive

        // Only Data.ja exists under PVRTC, so the download screen opens and is cancelled before it
        // ends.
        JetWriter.write(new File(packs.getParentFile(), "PVRTC/Data.ja"), 49470, "data.txt", "data");
        N3vDownloadActivity download = (N3vDownloadActivity) host.start(launcher(), a -> a instanceof N3vDownloadActivity);
        download.findViewById(R.id.cancelDownload).performClick();
        host.run(null);
        closeDialog(R.string.DownloadCancelledByUser);
        // The cancelled download leaves no Data.ja in resources.
        assertFalse(new File(resources, "Data.ja").exists());
    }
}
