package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvitia.android.mfts.mfts;
import com.talvitia.android.mfts.mftslauncher;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DownloadServer;

// Runs mftslauncher as the start does, against the download server stand-in.
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherFixture
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A new host for each test. Its constructor clears download jobs.
     */
    final AndroidHost host = new AndroidHost();
    final File data = host.app.getFilesDir();   // the app's data folder on a first run
    final File resources = new File(data, "TrainzResources");
    DownloadServer server;

    // Serves a folder behind a redirect that the launcher follows, and points the app at the server
    // by its remoteDataUrl.txt setting. The packs are at packs/<asset type>/.
    File serve() throws Exception
    {
        File root = temp.newFolder("server");
        server = new DownloadServer(root);
        // The redirect file holds the packs URL plus a newline.
        Files.write(new File(root, "redirectMFTS.txt").toPath(), (server.url() + "/packs\n").getBytes());
        Files.write(new File(data, "remoteDataUrl.txt").toPath(), (server.url() + "/\n").getBytes());
        return new File(root, "packs/S3TC");
    }

    @After
    public void stopServer()
    {
        // Null when a test never called serve().
        if (server != null)
            server.stop();
    }

    // The MFTS packs at the versions that mftsConfig asks for, but Data.ja at 'dataVersion'.
    static void writePacks(File dir, String builtin, int dataVersion) throws Exception
    {
        // Local tinytrainz packs go under 'builtin', while the server keeps them flat. Data.ja's
        // version varies per test.
        JetWriter.write(new File(dir, "prebuilt.ja"), 49743, "routes\\main.txt", "prebuilt route", "index.txt", "1");
        JetWriter.write(new File(dir, "Data.ja"), dataVersion, "data.txt", "data");
        JetWriter.write(new File(dir, builtin + "tinytrainz.ja"), 49000, "tiny.txt", "tiny");
        JetWriter.write(new File(dir, builtin + "tinytrainz-1.ja"), 49743, "tiny1.txt", "tiny1");
        JetWriter.write(new File(dir, "Base.ja"), 49335, "base.txt", "base");
    }

    // The device query ran before: the launcher knows the texture type.
    void deviceQueried()
    {
        prefs(N3vLauncher.LocalPreferencesName).edit().putString(N3vLauncher.AssetTypeTag, "S3TC").commit();
    }

    // The game as the launcher starts it, with the packs taken as present.
    mfts startGame()
    {
        deviceQueried();
        // With noJavaDownload the launcher skips the download check.
        return (mfts) host.start(launcher().putExtra("noJavaDownload", "1"), null);
    }

    Intent launcher()
    {
        return new Intent(host.app, mftslauncher.class);
    }

    SharedPreferences prefs(String name)
    {
        return host.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // The launcher ends in a dialog with this message, whose button closes it.
    void closeDialog(int message)
    {
        Activity launcher = host.top();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button ends the launcher, and the run lets the host destroy it.
        host.run(null);
        assertTrue(launcher.isDestroyed());
    }
}
