package app.ui;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Uploads from the phone: the greeting avatar goes through the dialog's upload session and is
 * saved; the server answers a replayed request from memory and refuses an upload over its cap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadServerTest {
    /** Opens the greeting dialog on the desktop settings page and waits for its avatar upload server. */
    static AppManagementActivity openAvatarUpload() throws Exception {
        PhoneHttp.joinLan(RuntimeEnvironment.getApplication());
        AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DesktopSettingsActivity.class)
                        .putExtra("management-page", 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GreetingDialog greeting = ((DesktopSettings) activity.activePanel).greetingEditor;
        greeting.show();
        greeting.avatarButton.performClick();
        PhoneHttp.idleUntil(() -> greeting.avatarLoader.task != null);
        return activity;
    }

    /** Connects to server as the phone, puts an image's headers, and returns the upload URL. */
    static String connectForImage(UploadServer server, Map<String, String> headers) throws Exception {
        String base = server.getOrigin();
        String path = new JSONObject(PhoneHttp.post(base + "/connect", server.connectionCode).text()).getString("path");
        headers.put("x-wallpaper-kind", "image");
        headers.put("x-wallpaper-name", "me.png");
        headers.put("x-wallpaper-request", "0123456789abcdef0123456789abcdef");
        return base + path + "upload";
    }

    @Test
    public void avatarUploadedFromThePhoneIsSavedWithTheGreeting() throws Exception {
        AppManagementActivity activity = openAvatarUpload();
        GreetingDialog greeting = ((DesktopSettings) activity.activePanel).greetingEditor;
        Map<String, String> headers = new HashMap<>();
        String upload = connectForImage(greeting.avatarLoader.task, headers);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        PhoneHttp sent = PhoneHttp.whileIdling(() -> PhoneHttp.call("POST", upload, headers, png.toByteArray()));
        assertEquals(sent.text(), 201, sent.code);
        assertTrue(greeting.avatarFile != null && greeting.avatarFile.isFile());

        String staged = greeting.avatarFile.getName();
        greeting.confirmButton.performClick();
        PhoneHttp.idleUntil(() -> !greeting.busy);
        assertEquals(staged, activity.getSharedPreferences("desktop-settings", 0).getString("greeting-avatar-file", ""));
    }

    @Test
    public void avatarRefusedWhileTheTvIsBusyIsNotStagedLater() throws Exception {
        GreetingDialog greeting = ((DesktopSettings) openAvatarUpload().activePanel).greetingEditor;
        Map<String, String> headers = new HashMap<>();
        String upload = connectForImage(greeting.avatarLoader.task, headers);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The main thread stays busy (not idled) past the TV's ten-second hand-over wait.
        assertTrue(PhoneHttp.call("POST", upload, headers, png.toByteArray()).code >= 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, greeting.avatarFile);
    }

    @Test
    public void imageIsUploadedOnceAndReplayed() throws Exception {
        final StringBuilder received = new StringBuilder();
        StreamParser storage = new StreamParser() {
            @Override public String parseSection(BufferedInputStream input, long length, String name, String shape,
                    TimedStopCondition condition) throws IOException {
                byte[] bytes = new byte[(int) length];
                new java.io.DataInputStream(input).readFully(bytes);
                received.append(name).append(':').append(new String(bytes, StandardCharsets.UTF_8));
                return "{\"saved\":\"" + name + "\"}";
            }
            @Override public String readPayload(BufferedInputStream input, long length, String name,
                    TimedStopCondition condition, long id) { throw new AssertionError(); }
        };
        AssetOpener assets = name -> new ByteArrayInputStream("<html></html>".getBytes(StandardCharsets.UTF_8));
        UploadServer server = new UploadServer("127.0.0.1", 0, assets, storage, 16, "{\"title\":\"cover\"}", false);
        server.applyTimeout();
        try {
            String base = server.getOrigin();
            assertEquals(200, PhoneHttp.get(base + "/").code);
            String path = new JSONObject(PhoneHttp.post(base + "/connect", server.connectionCode).text()).getString("path");
            assertEquals("cover", new JSONObject(PhoneHttp.get(base + path + "info").text()).getString("title"));
            Map<String, String> headers = new HashMap<>();
            headers.put("x-wallpaper-kind", "image");
            headers.put("x-wallpaper-name", "a.png");
            headers.put("x-wallpaper-request", "0123456789abcdef0123456789abcdef");
            byte[] image = "12345678".getBytes(StandardCharsets.UTF_8);
            assertEquals(201, PhoneHttp.call("POST", base + path + "upload", headers, image).code);
            // The same request id with the same file answers from memory; storage sees it once.
            assertEquals(201, PhoneHttp.call("POST", base + path + "upload", headers, image).code);
            assertEquals("a.png:12345678", received.toString());
            headers.put("x-wallpaper-request", "ffffffffffffffffffffffffffffffff");
            assertEquals(413, PhoneHttp.call("POST", base + path + "upload", headers, new byte[17]).code);
        } finally {
            server.stop();
        }
    }
}
