/*
 * Tests how the launcher deletes, downloads, unpacks and checks packs against the app's version
 * 100. It tracks this with InstalledVers, CheckedVers and IgnoreDeleteForVers in the main
 * preferences and IgnoreBadVersions in the local ones. Before each test the installed version is
 * set to 100 and the device is marked as queried; a test that needs an upgrade overwrites the
 * installed version. Packs at version 49470 pass the check, while packs at 1 fail it, whether they
 * are found installed or just downloaded.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.talvitia.android.mfts.R;
import com.talvitia.android.mfts.mfts;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// The launcher keeps the packs in step with the app's version (versionCode 100).
public class VersionsTest extends LauncherFixture
{
    @Before
    public void installedBefore()
    {
        prefs(N3vLauncher.MainPreferencesName).edit().putInt(N3vLauncher.InstalledVersTag, 100).commit();
        deviceQueried();
    }

    /**
     * Creates a one-byte file and any missing parent folders, so the path exists for the launcher
     * to delete or keep.
     */
    static void touch(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes());
    }

    @Test
    public void upgradeDeletesTheOldFilesOnceUnlessInstalledForThisVersion() throws Exception
    {
        prefs(N3vLauncher.MainPreferencesName).edit().putInt(N3vLauncher.InstalledVersTag, 50).commit();
        writePacks(resources, "builtin/", 49470);
        touch(new File(resources, "prebuilt/routes/main.txt"));
        touch(new File(resources, "tad.ok"));
        touch(new File(data, "UserData/backups/old.bak"));
        // With noJavaDownload, nothing is fetched, so files the upgrade deleted stay missing.
        Intent noDownload = launcher().putExtra("noJavaDownload", "1");

        assertTrue(host.start(noDownload, null) instanceof mfts);
        // Installed 50 below 100: root packs, the prebuilt folder, tad.ok and UserData/backups go,
        // while builtin/ packs stay.
        assertFalse(new File(resources, "Data.ja").exists());
        assertFalse(new File(resources, "prebuilt").exists());
        assertFalse(new File(resources, "tad.ok").exists());
        assertFalse(new File(data, "UserData/backups").exists());
        assertTrue(new File(resources, "builtin/tinytrainz.ja").exists());
        // The deletion pass records 100 as checked, which keeps it from running again for this
        // version.
        assertEquals(100, prefs(N3vLauncher.MainPreferencesName).getInt(N3vLauncher.CheckedVersTag, 0));

        // This version is checked already: nothing more is deleted.
        writePacks(resources, "builtin/", 49470);
        host.start(noDownload, null);
        assertTrue(new File(resources, "Data.ja").exists());

        // Packs installed for this version are kept; the version marker goes.
        prefs(N3vLauncher.MainPreferencesName).edit().remove(N3vLauncher.CheckedVersTag)
            .putInt(N3vLauncher.IgnoreDeleteForVersTag, 100).commit();
        touch(new File(resources, "tad.ok"));
        // With CheckedVers removed the pass runs again, but IgnoreDeleteForVers at 100 spares the
        // packs and only tad.ok is deleted.
        host.start(noDownload, null);
        assertTrue(new File(resources, "Data.ja").exists());
        assertFalse(new File(resources, "tad.ok").exists());
    }

    @Test
    public void outOfRangePackIsDownloadedAgainAndMissingUnpackIsRedone() throws Exception
    {
        writePacks(serve(), "", 49470);
        // Installed packs at version 1 are out of range, so the launcher fetches Data.ja again
        // from the served 49470 copies.
        writePacks(resources, "builtin/", 1);

        assertTrue(host.start(launcher(), null) instanceof mfts);
        assertEquals(49470, new N3vJetArchive(new File(resources, "Data.ja")).readFileVersion());
        assertTrue(new File(resources, "prebuilt/routes/main.txt").exists());
        RandomAccessFile unpacked = new RandomAccessFile(new File(data, "UserData/unpacked/prebuilt.ja"), "r");
        // readInt takes the first four bytes of the unpack record, big-endian.
        assertEquals(49743, unpacked.readInt());
        unpacked.close();
    }

    @Test
    public void badVersionAfterDownloadAsksToContinueOrAbort() throws Exception
    {
        writePacks(serve(), "", 1);

        host.start(launcher(), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.DownloadVersionMismatch), shadowOf(dialog).getMessage().toString());
        // The negative button aborts, so running the host reaches no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(null, host.run(null));   // Abort: the launcher is gone

        host.start(launcher(), null);
        // The positive button continues to the game and stores 100 under IgnoreBadVersions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.run(null) instanceof mfts);
        assertEquals(100, prefs(N3vLauncher.LocalPreferencesName).getInt(N3vLauncher.IgnoreBadVersionsTag, 0));

        // The next start skips the check; clearDisableVersionCheck brings it back.
        server.stop();
        // With the server down, the start still reaches the game because the version check is
        // skipped. Clearing the tag brings the check back, and the dead server then ends in the
        // bad-network dialog.
        assertTrue(host.start(launcher(), null) instanceof mfts);
        host.start(launcher().putExtra("clearDisableVersionCheck", "true"), null);
        closeDialog(R.string.DownloadFailedBadNetwork);
        assertFalse(prefs(N3vLauncher.LocalPreferencesName).contains(N3vLauncher.IgnoreBadVersionsTag));
    }

    @Test
    public void packMissingAfterDownloadFailsToInstall() throws Exception
    {
        writePacks(serve(), "", 49470);

        // The start pauses once the download activity is finishing. Base.ja is then deleted before
        // the run goes on, which fails the install.
        host.start(launcher(), a -> a instanceof N3vDownloadActivity && a.isFinishing());
        new File(resources, "Base.ja").delete();
        host.run(null);
        closeDialog(R.string.DownloadFailedToInstall);
    }

    @Test
    public void prebuildErasesPrebuiltAndTellsTheGame() throws Exception
    {
        writePacks(resources, "builtin/", 49470);

        mfts game = (mfts) host.start(launcher().putExtra("prebuild", "1"), null);
        // The extra "1" reaches the game as "true", and prebuilt.ja is erased before the game
        // starts.
        assertEquals("true", game.getIntent().getStringExtra("prebuild"));
        assertFalse(new File(resources, "prebuilt.ja").exists());
    }
}
