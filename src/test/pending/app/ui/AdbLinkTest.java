package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import hosts.adbd.AdbdStandIn;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The management link connects through its ToggleControl, and reports a refused port. */
@RunWith(RobolectricTestRunner.class)
public class AdbLinkTest {
    @After
    public void tearDown() {
        AdbLink.instance = null;
    }

    private static AdbLink connectOn(Application app, int port) throws Exception {
        AdbLink link = AdbLink.getInstance(app);
        // The start's own attempt (on the default port) ends first.
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", port).commit();
        ((ToggleControl) link.connector).connect(false);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        return link;
    }

    @Test
    public void connectsToTheLocalAdbd() throws Exception {
        try (AdbdStandIn adbd = AdbdStandIn.start(0)) {
            AdbLink link = connectOn(RuntimeEnvironment.getApplication(), adbd.port());
            assertEquals(3, link.getState());
            assertEquals("success", link.getStatusKind());
            link.session.close();
        }
    }

    @Test
    public void aRefusedConnectionShowsItsError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AdbLink link = connectOn(RuntimeEnvironment.getApplication(), port);
        assertEquals(1, link.getState());
        assertEquals("error", link.getStatusKind());
        assertTrue(((ToggleControl) link.connector).statusText, ((ToggleControl) link.connector).statusText.startsWith("连接失败"));
    }
}
