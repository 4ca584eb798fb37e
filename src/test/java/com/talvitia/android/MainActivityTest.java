/*
 * Tests mfts after the launcher starts it with the packs taken as present. The private sosLoaded
 * flag is checked across pause, resume and destroy. A running download keeps the engine loaded
 * over a pause, and setFilesUpToDate stores the version that the launcher reads on the next start.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvitia.android.mfts.mfts;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// The game activity, started by the launcher, loads the engine over its lifecycle.
public class MainActivityTest extends LauncherFixture
{
    mfts game;

    @Before
    public void installedBefore() throws Exception
    {
        // An installed version of 50 and a devKitHacks argument are stored before the launcher
        // runs.
        prefs(N3vLauncher.MainPreferencesName).edit().putInt(N3vLauncher.InstalledVersTag, 50).commit();
        prefs(N3vLauncher.CLArgsPreferencesName).edit().putString("devKitHacks", "on").commit();
        game = startGame();
    }

    boolean loaded()
    {
        // Private flag, read by reflection.
        return ReflectionHelpers.getField(game, "sosLoaded");
    }

    @Test
    public void startPauseResumeAndDestroyLoadTheEngine()
    {
        // Taken before the pause, so the resume must add exactly one load.
        int loads = game.getLoadCount();
        assertTrue(loaded());
        assertTrue(game.isFirstStart());
        assertTrue(ReflectionHelpers.<Boolean>getField(game, "devKitHacks"));

        // The host's top controller is the game's, so lifecycle calls go straight to mfts.
        ActivityController<?> controller = host.controller();
        controller.pause();
        assertFalse(loaded());
        assertFalse(game.isFirstStart());
        controller.resume();
        assertTrue(loaded());
        assertEquals(loads + 1, game.getLoadCount());

        // Goes through stop to destroy in lifecycle order; the engine is unloaded at the end.
        controller.pause().stop().destroy();
        assertFalse(loaded());
    }

    @Test
    public void pauseKeepsTheEngineWhileADownloadIsActive() throws Exception
    {
        // serve returns packs/S3TC, so the URL below points at this archive.
        JetWriter.write(new File(serve(), "extra.ja"), 1, "a.txt", "a");
        String url = server.url() + "/packs/S3TC/extra.ja";
        File target = new File(resources, "extra.ja");

        // What the engine does at run time.
        N3vDownloadService.startDownloadService();
        N3vDownloadService.startDownload(url, target.getPath());
        // The pause comes while the job is still running, so the engine stays loaded.
        host.controller().pause();
        assertTrue(loaded());
        host.controller().resume();
        // Runs services and the looper until the job reports it is complete.
        host.run(top -> N3vDownloadService.getStatus(url).downloadComplete);
        assertTrue(N3vDownloadService.getStatus(url).downloadSuccess);
        assertTrue(target.isFile());
        // Once the download has ended, a pause unloads the engine as usual.
        host.controller().pause();
        assertFalse(loaded());
    }

    @Test
    public void filesUpToDateIsTheInstalledVersionForTheLauncher() throws Exception
    {
        // 100 replaces the 50 stored in installedBefore.
        game.setFilesUpToDate();
        assertEquals(100, prefs(N3vLauncher.MainPreferencesName).getInt(N3vLauncher.InstalledVersTag, 0));

        // The next start is no upgrade: the packs stay.
        prefs(N3vLauncher.MainPreferencesName).edit().remove(N3vLauncher.CheckedVersTag).commit();
        writePacks(resources, "builtin/", 49470);
        // With noJavaDownload the packs are taken as present, so Data.ja is still there only if
        // this start deleted nothing.
        host.start(launcher().putExtra("noJavaDownload", "1"), null);
        assertTrue(new File(resources, "Data.ja").exists());
    }
}
