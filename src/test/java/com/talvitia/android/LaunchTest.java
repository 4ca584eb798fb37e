package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.talvitia.android.mfts.R;
import com.talvitia.android.mfts.mfts;
import com.talvitia.android.mfts.mftslauncher;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DownloadServer;
import standin.Gpu;

// The start: mftslauncher from a first start to the game, against the download server stand-in.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    final AndroidHost host = new AndroidHost();
    DownloadServer server;

    // Serves the MFTS packs at the versions mftsConfig asks for, behind a redirect that the
    // launcher follows, and points the app at the server by its remoteDataUrl.txt setting.
    File serve(boolean withPacks) throws Exception
    {
        File root = temp.newFolder("server");
        server = new DownloadServer(root);
        if (withPacks)
        {
            File packs = new File(root, "packs/S3TC");
            Files.write(new File(root, "redirectMFTS.txt").toPath(), (server.url() + "/packs\n").getBytes());
            JetWriter.write(new File(packs, "prebuilt.ja"), 49743, "routes\\main.txt", "prebuilt route", "index.txt", "1");
            JetWriter.write(new File(packs, "Data.ja"), 49470, "data.txt", "data");
            JetWriter.write(new File(packs, "tinytrainz.ja"), 49000, "tiny.txt", "tiny");
            JetWriter.write(new File(packs, "tinytrainz-1.ja"), 49743, "tiny1.txt", "tiny1");
            JetWriter.write(new File(packs, "Base.ja"), 49335, "base.txt", "base");
        }
        File data = host.app.getFilesDir();
        Files.write(new File(data, "remoteDataUrl.txt").toPath(), (server.url() + "/\n").getBytes());
        return data;
    }

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop();
    }

    Intent launcher()
    {
        return new Intent(host.app, mftslauncher.class);
    }

    // The launcher ends in a dialog with this message, whose button closes it.
    void closeDialog(int message)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(host.run(null));
    }

    @Test
    public void firstStartDownloadsThePacksAndStartsTheGame() throws Exception
    {
        File data = serve(true);
        host.app.getSharedPreferences("CommandLinePreferences", Context.MODE_PRIVATE).edit().putString("console", "1").commit();

        mfts game = (mfts) host.start(launcher(), null);

        assertEquals("1", game.getIntent().getStringExtra("console"));
        assertEquals("S3TC", host.app.getSharedPreferences(N3vLauncher.LocalPreferencesName, Context.MODE_PRIVATE)
            .getString(N3vLauncher.AssetTypeTag, null));
        assertTrue(new File(data, "TrainzResources/builtin/tinytrainz.ja").isFile());
        assertTrue(new File(data, "TrainzResources/Base.ja").isFile());
        assertEquals("prebuilt route", new String(Files.readAllBytes(new File(data, "TrainzResources/prebuilt/routes/main.txt").toPath())));

        // Started again with the packs in place, and no server: straight to the game.
        server.stop();
        assertTrue(host.start(launcher(), null) instanceof mfts);
    }

    @Test
    public void errorPathsEndInTheirDialogs() throws Exception
    {
        serve(false);
        host.gpu = Gpu.create("GL_OES_depth24 GL_OES_packed_depth_stencil", "ARM");
        host.start(launcher(), null);
        closeDialog(R.string.BadPlatformConfiguration);

        host.gpu = Gpu.create("GL_IMG_texture_compression_pvrtc", "Imagination Technologies");
        host.start(launcher(), null);
        closeDialog(R.string.DownloadFailedBadNetwork);

        File root = temp.getRoot();
        JetWriter.write(new File(root, "server/Data.ja"), 49470, "data.txt", "data");
        N3vDownloadActivity download = (N3vDownloadActivity) host.start(launcher(), N3vDownloadActivity.class);
        download.findViewById(R.id.cancelDownload).performClick();
        host.run(null);
        closeDialog(R.string.DownloadCancelledByUser);
        assertFalse(new File(host.app.getFilesDir(), "TrainzResources/Data.ja").exists());
    }
}
