package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import hosts.adbd.AdbdStandIn;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local ADB session against the adbd stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class AdbSessionTest {
    private AdbdStandIn adbd;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        adbd = AdbdStandIn.start(0);
        context.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", adbd.port()).commit();
    }

    @After
    public void tearDown() throws IOException {
        adbd.close();
    }

    private AdbSession connected() throws IOException {
        AdbSession session = new AdbSession(context, null);
        session.connect(adbd.port(), session.nextGeneration(), true);
        return session;
    }

    @Test
    public void connectsThenDisablesAndEnablesAPackage() throws IOException {
        adbd.addPackage("com.example.video", false, 42, "com.example.video/.Main");
        AdbSession session = connected();
        assertTrue(session.isConnected());
        assertTrue(new File(context.getFilesDir(), "local-adb.p12").isFile());
        assertEquals(0, session.userId);
        assertTrue(session.commands.hasDisableUser);

        session.exec(session.commands.disableUserCommand + " --user 0 com.example.video");
        assertEquals(3, adbd.pkg("com.example.video").enabledSetting);
        DumpResult state = DumpResult.parse(session.exec("dumpsys package com.example.video"), session.userId);
        assertEquals(3, state.enabled);
        assertEquals(42L, state.versionCode);

        session.exec(session.commands.enableCommand + " --user 0 com.example.video");
        assertEquals(1, DumpResult.parse(session.exec("dumpsys package com.example.video"), 0).enabled);
        session.close();

        // The saved key is now known: a second session connects without a prompt.
        AdbSession again = new AdbSession(context, null);
        again.connect(adbd.port(), again.nextGeneration(), false);
        assertTrue(again.isConnected());
        again.close();
    }

    @Test
    public void aHiddenPackageIsRefused() throws IOException {
        adbd.addPackage("com.example.video", false, 42, "com.example.video/.Main").hidden = true;
        AdbSession session = connected();
        // A package the TV hides can't be confirmed from its state, so the lookup before an operation refuses it.
        try {
            new TakeoverRestorer(context, 0).findApp(session, "com.example.video");
            fail();
        } catch (IOException e) {
            assertEquals("包状态不完整、隐藏或挂起", e.getMessage());
        }
    }

    @Test
    public void anUnknownPackageFailsWithTheCommandsError() throws IOException {
        AdbSession session = connected();
        try {
            session.exec(session.commands.disableUserCommand + " --user 0 com.example.missing");
            fail();
        } catch (CommandException e) {
            assertTrue(e.command, e.command.contains("Unknown package: com.example.missing"));
        }
        // A failed command leaves the connection usable.
        assertTrue(session.isConnected());
    }

    @Test
    public void aRefusedConnectionStopsAtThePortStep() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AdbSession session = new AdbSession(context, null);
        try {
            session.connect(port, session.nextGeneration(), true);
            fail();
        } catch (IOException e) {
            assertEquals(AdbSession.STEP_PORT, session.handshakeStep);
        }
    }
}
