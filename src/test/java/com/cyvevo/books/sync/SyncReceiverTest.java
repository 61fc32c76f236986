/*
 * Drives SyncManager through manual, automatic and disabled syncs, sign-in and log-out, a stalled
 * download and error toasts, and checks each outcome through the state broadcasts it sends. setUp
 * registers a receiver that records every ACTION_SYNC_STATE intent in states, so a test reads a
 * run's progress as the sequence of EXTRA_SYNC_INFO codes. settings writes the sync preferences
 * and has the shared manager reapply them, and tests call it before starting any sync. Files are
 * written into the local sync folder and into a directory under the app's files folder that the
 * tests read as the server side, then compared after the run.
 */
package com.cyvevo.books.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Toast;

import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;
import com.cyvevo.settings.AppSettings;
import com.dropbox.client2.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {
    private Application app;
    private File local;
    private File server;
    /**
     * Filled on the main looper as broadcasts arrive; in a finished run index 1 is the SYNC_RESULT
     * intent, which carries EXTRA_SYNC_ERROR.
     */
    private final List<Intent> states = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = CoreTestSupport.migrated();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter(SyncManager.ACTION_SYNC_STATE));
        local = SyncManager.getInstance().getLocalSyncFolder();
        // Empties the local sync folder so only files a test writes take part; listFiles gives
        // null for a missing folder, which the loop condition covers.
        File[] old = local.listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        // Tests treat this directory as the remote copy of the default sync folder: files put here
        // are expected locally after a sync, and the other way round.
        server = new File(app.getFilesDir(), "dropbox/sync/default");
    }

    /** Sync switched on or off, linked by a stored OAuth 2 token unless it is null. */
    private void settings(boolean enabled, String token) {
        // With a null token both keys are stored as null, which leaves the manager unlinked, as
        // the sign-in test checks first.
        GlobalUtils.getSharedPreference().edit().putBoolean("dropbox.sync_enabled", enabled)
                .putString("dropbox.access_key", token == null ? null : "oauth2:")
                .putString("dropbox.access_secret", token).commit();
        // Switching the manager off and then to the requested state makes it pick up the values
        // just committed; the sign-in test uses the same pair before isLinked turns true.
        SyncManager.getInstance().updateCurrentManager(false);
        SyncManager.getInstance().updateCurrentManager(enabled);
    }

    private List<Integer> stateCodes() {
        List<Integer> codes = new ArrayList<Integer>();
        for (Intent i : states)
            codes.add(i.getIntExtra(SyncManager.EXTRA_SYNC_INFO, -1));
        return codes;
    }

    private void awaitIdleAfterRun() throws Exception {
        // Waits for the idle code, then requires exactly running, result, idle in that order, so a
        // second run or a missing result fails the test.
        CoreTestSupport.waitFor(() -> stateCodes().contains(SyncManager.SYNC_IS_IDLE));
        assertEquals(Arrays.asList(SyncManager.SYNC_IS_RUNNING, SyncManager.SYNC_RESULT,
                SyncManager.SYNC_IS_IDLE), stateCodes());
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Local-only files go up, server-only files come down. */
    @Test
    public void manualSyncPutsEveryFileOnBothSides() throws Exception {
        settings(true, "token");
        write(new File(local, "a.ersync"), "A");
        write(new File(local, "b.ersync"), "B");
        write(new File(server, "c.ersync"), "C");

        SyncManager.startManualSync(app);
        awaitIdleAfterRun();

        // A null error on the SYNC_RESULT broadcast means the run succeeded.
        assertNull(states.get(1).getStringExtra(SyncManager.EXTRA_SYNC_ERROR));
        for (String name : new String[] { "a", "b", "c" }) {
            File file = new File(local, name + ".ersync");
            // Each file holds its own name in upper case, so matching contents on both sides show
            // that a and b went up and c came down.
            assertEquals(name.toUpperCase(), read(file));
            assertEquals(name.toUpperCase(), read(new File(server, file.getName())));
        }
    }

    @Test
    public void signInStoresTheTokenAndLogOutClearsIt() throws Exception {
        settings(true, null);
        SyncManager manager = SyncManager.getInstance();
        assertFalse(manager.isLinked());

        manager.startAuthentication(app);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // Runs the sign-in activity from the captured intent through its lifecycle, after which
        // authenticationSuccessful reports success and the token is stored.
        Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        assertTrue(manager.authenticationSuccessful(app));
        assertEquals("oauth2:", AppSettings.Dropbox.getAccessKey());
        assertNotNull(AppSettings.Dropbox.getAccessSecret());
        manager.updateCurrentManager(false);
        manager.updateCurrentManager(true);
        assertTrue(manager.isLinked());

        manager.logOut(app);
        assertFalse(manager.isLinked());
        assertNull(AppSettings.Dropbox.getAccessKey());
        assertNull(AppSettings.Dropbox.getAccessSecret());
    }

    /** A download that stalls is aborted by the watchdog after two minutes. */
    @Test
    public void abortDuringDownloadDeletesThePartialFile() throws Exception {
        settings(true, "token");
        server.mkdirs();
        File pipe = new File(server, "stalled.ersync");
        // mkfifo makes a named pipe, so the sync's read of this file blocks until the test writes
        // to it; exit code 0 shows it was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        File partial = new File(local, pipe.getName());

        SyncManager.startManualSync(app);
        CoreTestSupport.waitFor(() -> partial.exists());
        try (FileOutputStream serverSide = new FileOutputStream(pipe)) {
            serverSide.write(new byte[10]);
            // Ten bytes have reached the partial file, so the download is mid-file when the looper
            // clock moves on.
            CoreTestSupport.waitFor(() -> partial.length() == 10);
            // The clock advances while the pipe is still open, so the watchdog finds the download
            // stalled rather than finished.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        }
        awaitIdleAfterRun();

        assertFalse(partial.exists());
        assertEquals("Sync was aborted", states.get(1).getStringExtra(SyncManager.EXTRA_SYNC_ERROR));
    }

    /** Nothing runs with sync disabled, nor on an automatic request with auto-sync off. */
    @Test
    public void disabledSyncRunsNothingAndReportsLinked() throws Exception {
        settings(false, "token");
        write(new File(local, "a.ersync"), "A");

        SyncManager.startManualSync(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SyncManager.getInstance().isLinked());
        settings(true, "token");
        GlobalUtils.getSharedPreference().edit().putBoolean("dropbox.sync_auto", false).commit();
        SyncManager.startAutoSync(app, SyncManager.REQUEST_SYNC_ON);
        SyncManager.checkSyncState(app);
        // Gives background work time to post its broadcasts before the final idle delivers them.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        // A single SYNC_IS_IDLE and no SYNC_IS_RUNNING across both requests show that neither one
        // started a run.
        assertEquals(Arrays.asList(SyncManager.SYNC_IS_IDLE), stateCodes());
        assertFalse(new File(server, "a.ersync").exists());
    }

    /** toastError shows the three known errors, a time difference for longer, and no other. */
    @Test
    public void toastErrorShowsTheThreeKnownErrors() throws Exception {
        settings(true, null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String[] errors = { SyncManager.SYNC_ERR_NETWORK_TIME_DIFF, SyncManager.SYNC_ERR_NETWORK_TIME_ERR,
                SyncManager.SYNC_ERR_LOCKED_BY_SCANNER };
        int[] texts = { R.string.sync_notify_msg_network_time_diffs,
                R.string.sync_notify_msg_network_time_error, R.string.sync_notify_msg_clash_scanner };
        for (int i = 0; i < errors.length; i++) {
            SyncManager.toastError(activity, errors[i]);
            assertEquals(app.getString(R.string.sync_notify_error, app.getString(texts[i])),
                    ShadowToast.getTextOfLatestToast());
            // Only the time-difference error, index 0, uses a long toast.
            assertEquals(i == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT,
                    ShadowToast.getLatestToast().getDuration());
        }
        SyncManager.toastError(activity, "Sync was aborted");
        // Three toasts come from the loop and none from the aborted-sync string, so toastError
        // ignores errors it does not know.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
