/*
 * Checks how the terminal ID and auth code are kept in two files, one in the app's files directory
 * and one in external storage. The tests cover what is written, how a second application on the
 * same context reads it back, which file wins when they differ and how a missing one is refilled.
 * They also cover how unwritable storage fails and how the debug menu's data reset removes both
 * files. Each test starts from T123 and A456 saved in setUp.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TopScreenTest.dialog;
import static com.solrodex.sgp.TopScreenTest.message;
import static com.solrodex.sgp.TopScreenTest.press;
import static com.solrodex.sgp.TopScreenTest.text;
import static com.solrodex.sgp.TopScreenTest.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Menu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The terminal ID and auth code in the app and common areas, through the native library. */
@RunWith(RobolectricTestRunner.class)
public class TermStorageTest {
    private Host host;
    private SgpApplication app;
    private File appFile, commonFile;

    @Before
    public void setUp() throws Exception {
        Host.server();
        // Cleared so the reset test sees only its own kill.
        ShadowProcess.clearKilledProcesses();
        host = new Host(true);
        app = (SgpApplication) host.app;
        appFile = new File(app.getFilesDir(), ".sgp_data_2"); // SVNO 2
        commonFile = new File(Environment.getExternalStorageDirectory(), ".sgp_data_2");
        // Both setters write both files, so each test starts with T123 and A456 in them.
        app.setTermId("T123");
        app.setAuthCode("A456");
    }

    /** Another process of the app: a new application on the same context. */
    private SgpApplication second() {
        SgpApplication second = new SgpApplication();
        // attachBaseContext is protected, so reflection gives the new instance the first one's
        // base context and thus the same files.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, second, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        return second;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savedIdsAreReadBackByAnotherInstance() throws Exception {
        // First line the term id, then package=code followed by two empty tab-separated fields.
        String line = app.getPackageName() + "=A456\t\t\n";
        assertEquals("T123\n" + line, read(appFile));
        assertEquals("T123\n" + line, read(commonFile));
        SgpApplication second = second();
        assertEquals("T123", second.getTermId());
        assertEquals("A456", second.getAuthCode());
        assertFalse(second.canCreateNewId());
    }

    @Test
    public void commonAreaWinsOnMismatchAndFillsAMissingArea() throws Exception {
        String pkg = app.getPackageName();
        // Only the app area is changed, to X999 and B777.
        Files.write(appFile.toPath(), ("X999\n" + pkg + "=B777\t\t\n").getBytes(StandardCharsets.UTF_8));
        SgpApplication second = second();
        // The common area's values win and are written back over the app area.
        assertEquals("T123", second.getTermId());
        assertEquals("A456", second.getAuthCode());
        assertEquals("T123\n" + pkg + "=A456\t\t\n", read(appFile));
        // a missing common area is filled from the app area
        assertTrue(commonFile.delete());
        SgpApplication third = second();
        assertEquals("T123", third.getTermId());
        assertEquals("A456", third.getAuthCode());
        assertEquals("T123\n" + pkg + "=A456\t\t\n", read(commonFile));
    }

    @Test
    public void authCodeKeepsEmptyFieldsReadsNoCodeAndWriteFailuresThrow() throws Exception {
        // The two empty fields after the code are kept as empty strings.
        assertArrayEquals(new String[] {"A456", "", ""}, SgpUtility.getAuthCode(app));
        Files.write(appFile.toPath(), "T123\n".getBytes(StandardCharsets.UTF_8));
        Files.write(commonFile.toPath(), "T123\n".getBytes(StandardCharsets.UTF_8));
        // With only the term id line, all three fields are null.
        assertArrayEquals(new String[] {null, null, null}, SgpUtility.getAuthCode(app));
        // the app area can't be written
        assertTrue(appFile.delete() && appFile.mkdir());
        assertThrows(IOException.class, () -> SgpUtility.setTermId(app, "T999"));
        assertThrows(IOException.class, () -> SgpUtility.setAuthCode(app, "A999"));
    }

    @Test
    public void dataResetFromMenuRemovesBothAreas() throws Exception {
        Activity top = top(host);
        Menu menu = new RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        top.onOptionsItemSelected(menu.findItem(Menu.FIRST)); // the debug mode's reset item
        assertEquals(text(AppResources.StringIds.SGP_MSG_CONFIRM_INIT), message(dialog()));
        press(host, dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming kills the app's process and deletes both files; a new instance may then
        // create a fresh id.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(appFile.exists());
        assertFalse(commonFile.exists());
        assertTrue(second().canCreateNewId());
    }
}
