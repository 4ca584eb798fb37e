/*
 * Tests the preferences service the way a second app sees it. bind() builds the N3vPreferences
 * service under Robolectric and wraps its binder in a plain Binder that forwards each transaction,
 * so every call goes through a Proxy and Parcels rather than reaching the service object directly.
 * The first test reads the fixed values, sets the redirect and command-line options, and starts
 * the launcher to see them reach the game. It then rebinds to read the versions the game stored,
 * copies and deletes files, and finally asks the service to kill the process. The second test
 * installs a folder of packs first by copying and then by moving.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.nvidia.devtech.NvUtil;
import com.talvitia.android.mfts.mfts;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

// Another app binds N3vPreferences and calls it across the Proxy, as from another process.
public class PreferencesTest extends LauncherFixture
{
    N3vIPreferences bind()
    {
        Intent intent = new Intent(host.app, N3vPreferences.class);
        final IBinder local = Robolectric.buildService(N3vPreferences.class, intent).create().get().onBind(intent);
        // The wrapper carries no attached interface, so queryLocalInterface finds nothing and
        // Stub.asInterface builds a Proxy instead of returning the service object itself.
        IBinder remote = new Binder()
        {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
            {
                // Code, data and reply pass through untouched, so the Stub's onTransact unmarshals
                // them as if they came from another process.
                return local.transact(code, data, reply, flags);
            }
        };
        return N3vIPreferences.Stub.asInterface(remote);
    }

    @Test
    public void anotherAppReadsAndSetsTheSettings() throws Exception
    {
        N3vIPreferences preferences = bind();
        assertEquals(data.getPath(), preferences.getBaseDataDir());
        assertEquals(4, preferences.getInterfaceVersion());
        assertEquals(100, preferences.getAPKVersion());
        assertEquals("1.0", preferences.getReleaseVersion());
        // For the name "MFTS" the options file sits in the data folder's UserData as
        // MFTSOptions.txt.
        assertEquals(data + "/UserData/MFTSOptions.txt", preferences.getOptionsPath("MFTS"));

        // The redirect and the options that it sets are what the launcher uses.
        File packs = serve();
        writePacks(packs, "", 49470);
        // The trailing "//" is stripped before storing: both remoteDataUrl.txt in the data folder
        // and getRedirect give the bare server URL.
        preferences.setRedirect(server.url() + "//");
        assertEquals(server.url(), new String(Files.readAllBytes(new File(data, "remoteDataUrl.txt").toPath())));
        assertEquals(server.url(), preferences.getRedirect());
        Map<String, String> options = new HashMap<>();
        options.put("console", "1");
        preferences.setCommandLineOptions(options);
        assertEquals(options, preferences.getCommandLineOptions());
        // An installed version of 50 against the APK version 100 makes this launcher start an
        // upgrade from an older install.
        prefs(N3vLauncher.MainPreferencesName).edit().putInt(N3vLauncher.InstalledVersTag, 50).commit();
        mfts game = (mfts) host.start(launcher(), null);
        // The option set across the binder arrives as a string extra on the game's intent.
        assertEquals("1", game.getIntent().getStringExtra("console"));
        game.setFilesUpToDate();

        // After setFilesUpToDate, a fresh binding reads both the installed and the checked version
        // as the APK version, 100.
        preferences = bind();
        // Once the game has run, the base data folder is whatever NvUtil answers for STORAGE_DATA.
        assertEquals(NvUtil.getInstance().getAppLocalValue("STORAGE_DATA"), preferences.getBaseDataDir());
        assertEquals(100, preferences.getInstalledVersion());
        assertEquals(100, preferences.getCheckedVersion());
        preferences.setRedirect("");
        assertEquals("", preferences.getRedirect());

        File copy = new File(data, "copies/Base.ja");
        assertTrue(preferences.copyFile(new File(packs, "Base.ja").getPath(), copy.getPath()));
        // The copy reads back 49335, the version already held by Base.ja, not the 49470 passed to
        // writePacks.
        assertEquals(49335, new N3vJetArchive(copy).readFileVersion());
        // A source that does not exist gives false rather than an exception.
        assertFalse(preferences.copyFile(new File(packs, "none.ja").getPath(), copy.getPath()));
        // The whole served folder tree is removed and the call returns true.
        assertTrue(preferences.deleteFiles(packs.getParent()));
        assertFalse(packs.getParentFile().exists());

        preferences.killYourself();
        // Running the host lets the queued kill happen; ShadowProcess records it instead of ending
        // the test JVM.
        host.run(null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void installsThePacksOfAFolderByCopyOrMove() throws Exception
    {
        N3vIPreferences preferences = bind();
        File from = temp.newFolder("sdcard");
        writePacks(from, "", 49470);
        Files.write(new File(from, "readme.txt").toPath(), "not a pack".getBytes());

        // An app name the service does not know gives false, and the resources folder is not even
        // created.
        assertFalse(preferences.installJAFilesFromV2(from.getPath(), "nosuchapp", true));
        assertFalse(resources.exists());

        preferences.installJAFilesFrom(from.getPath(), "mfts");
        assertTrue(new File(resources, "builtin/tinytrainz.ja").isFile());
        assertTrue(new File(from, "tinytrainz.ja").isFile());
        assertFalse(new File(resources, "readme.txt").exists());
        assertEquals(100, prefs(N3vLauncher.MainPreferencesName).getInt(N3vLauncher.IgnoreDeleteForVersTag, 0));

        new File(resources, "Data.ja").delete();
        // With false the packs are moved, so Data.ja reappears in the resources folder at 49470
        // and is gone from the source.
        assertTrue(preferences.installJAFilesFromV2(from.getPath(), "MFTS", false));
        assertEquals(49470, new N3vJetArchive(new File(resources, "Data.ja")).readFileVersion());
        assertFalse(new File(from, "Data.ja").exists());
    }
}
