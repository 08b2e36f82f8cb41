package home.quiet.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.components.ComponentManager;
import app.ui.CallableTask2;
import app.ui.RoundedImageView;
import app.ui.TaskRunnable3;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java side of the remote-access node. The node itself is native code shipped as the optional
 * "tailscale" component (libquietremote.so); it is loaded from the verified component directory
 * and driven through {@link TvRemoteNative#call(String)} with one JSON request per operation
 * ({@code {"op": ...}}), answered with JSON that carries {@code "error"} on failure.
 *
 * <p>All native calls run on the single {@link #executor}; TvRemoteService starts the node there
 * and polls its status every 2 s into {@link #statusJson}, and screens listen through
 * {@link #listeners} on the main thread.
 */
public final class RemoteNodeBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "remote-node"));
    public static final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    public static volatile boolean serviceActive;
    public static volatile boolean polling;
    public static volatile Future<?> scheduledStop;
    public static volatile JSONObject statusJson = new JSONObject();
    public static volatile Context appContext;
    public static boolean loaded;

    private RemoteNodeBridge() {}

    /**
     * Loads the node library from the installed component (once per process) and points the node
     * at its state directory. Runs on the executor.
     */
    public static void initNode(TvRemoteService service) throws IOException, JSONException {
        Context context = service.getApplicationContext();
        appContext = context;
        if (!loaded) {
            File library = ComponentManager.getInstance(context).getTailscaleBinary();
            try {
                System.load(library.getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("组网组件无法加载", e);
            }
            loaded = true;
        }
        File stateDir = new File(context.getFilesDir(), "remote-node");
        if (!stateDir.isDirectory() && !stateDir.mkdirs()) {
            throw new IOException("无法创建组网目录");
        }
        callNative(new JSONObject().put("op", "init").put("dir", stateDir.getAbsolutePath())
                .put("hostname", "quiet-tv-" + Build.MODEL.replaceAll("[^a-zA-Z0-9-]", "-")));
        polling = true;
    }

    public static JSONObject callNative(JSONObject request) throws IOException {
        if (!loaded) {
            throw new IOException("组网节点未启动");
        }
        String reply = TvRemoteNative.call(request.toString());
        if (reply == null) {
            throw new IOException("组网节点无响应");
        }
        try {
            JSONObject result = new JSONObject(reply);
            String error = result.optString("error");
            if (!error.isEmpty()) {
                throw new IOException(error);
            }
            return result;
        } catch (JSONException e) {
            throw new IOException("组网节点响应无效", e);
        }
    }

    public static JSONObject sendOp(String op) throws IOException {
        try {
            return callNative(new JSONObject().put("op", op));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A prepared request; the caller is already on the executor. */
    public static Object submitRequest(JSONObject request) throws IOException {
        return callNative(request);
    }

    public static Object submitOperation(String op) throws IOException {
        return sendOp(op);
    }

    /** Keeps the last error visible as the node state and tells the listeners. */
    public static void reportError(Exception error) {
        String message = error instanceof IOException && error.getMessage() != null
                ? error.getMessage() : "组网节点出错";
        try {
            statusJson = new JSONObject().put("state", "ERROR").put("message", message);
        } catch (JSONException ignored) {
        }
        mainHandler.post(new TaskRunnable3(10));
    }

    /** The local ADB port the phone is offered, from the "adb" settings (default 5555). */
    public static int findAdbPort() {
        Context context = appContext;
        return context == null ? 5555 : context.getSharedPreferences("adb", Context.MODE_PRIVATE).getInt("port", 5555);
    }

    public static int listeningPort() {
        return findAdbPort();
    }

    /** Only an HTTPS login page of the node's coordination server, on the default port. */
    public static boolean isValidLoginUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && "login.tailscale.com".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getPath() != null
                    && uri.getPath().startsWith("/a/") && !uri.getPath().contains("..");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * The entry for the phone, the provider and the tools page: "state", "start", "pause",
     * "login" and "offer". Login and offer run on the executor and wait for the node's answer.
     */
    public static JSONObject handleCommand(Context context, String command) throws IOException {
        Context app = context.getApplicationContext();
        appContext = app;
        try {
            switch (command) {
                case "state":
                    return describe();
                case "start":
                    if (!ComponentManager.getInstance(app).isReady("tailscale")) {
                        throw new IOException("需要先下载组件才能使用");
                    }
                    app.startForegroundService(new Intent(app, TvRemoteService.class).setAction("START"));
                    return describe();
                case "pause":
                    // Stopping the service closes the node the same way its STOP action does.
                    app.stopService(new Intent(app, TvRemoteService.class));
                    return describe();
                case "login":
                case "offer":
                    if (!serviceActive) {
                        throw new IOException("请先开启远程访问");
                    }
                    return (JSONObject) executor.submit(new CallableTask2(8, command)).get(20, TimeUnit.SECONDS);
                default:
                    throw new IOException("不支持的组网操作");
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof IOException ? (IOException) cause : new IOException("组网操作失败", cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("组网操作已中断", e);
        } catch (TimeoutException e) {
            throw new IOException("组网节点响应超时", e);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static JSONObject describe() throws JSONException {
        return new JSONObject().put("active", serviceActive)
                .put("node", new JSONObject(statusJson.toString()));
    }

    /** Draws text as a QR code into the view and shows the hint under it. */
    public static void showQrCode(RoundedImageView view, String text, TextView hint, String hintText) {
        try {
            int size = Math.max(view.getLayoutParams() == null ? 0 : view.getLayoutParams().width, 210);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            view.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
            view.setVisibility(View.VISIBLE);
            hint.setText(hintText);
        } catch (WriterException | IllegalArgumentException e) {
            view.setVisibility(View.GONE);
            hint.setText("二维码生成失败");
        }
    }
}
