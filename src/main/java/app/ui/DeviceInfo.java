/*
 * Static helpers that read device state for diagnostics: a local IPv4 address, display mode text,
 * mute state and Bluetooth permission, plus thin wrappers over platform calls. findLocalIpAddress
 * tries the active network first on API 23 and later, then every network. Each candidate passes
 * through findIpv4Address, which does all the filtering. The display text methods build on
 * describeMode, so changing its format changes every mode line.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.webkit.WebView;

import app.dispatch.StatusReporter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

public abstract class DeviceInfo {
    /**
     * Returns null unless the network is connected, is not a VPN, and uses Wi-Fi, Ethernet or,
     * from API 31, USB. It then returns the first IPv4 address that is neither loopback nor
     * link-local and whose first octet lies between 1 and 223.
     */
    public static String findIpv4Address(ConnectivityManager manager, Network network) {
        NetworkInfo info = manager.getNetworkInfo(network);
        if (info == null || !info.isConnected()) {
            return null;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        LinkProperties properties = manager.getLinkProperties(network);
        if (capabilities == null || properties == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return null;
        }
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            && (Build.VERSION.SDK_INT < 31 || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB))) {
            return null;
        }
        for (LinkAddress address : properties.getLinkAddresses()) {
            InetAddress value = address.getAddress();
            if (value instanceof Inet4Address && !value.isLoopbackAddress() && !value.isLinkLocalAddress()) {
                // Masking turns the signed byte into 0–255; for example, 192 is stored as -64 and
                // becomes 192 again. The range test then drops 0.x.x.x and anything from 224 up.
                int first = value.getAddress()[0] & 0xff;
                if (first > 0 && first < 224) {
                    return value.getHostAddress();
                }
            }
        }
        return null;
    }

    public static int codecErrorCode(MediaCodec.CodecException failure) {
        return failure.getErrorCode();
    }

    public static String describeCurrentMode(Display display) {
        return describeMode(display.getMode());
    }

    public static boolean hasBluetoothConnectPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public static String findLocalIpAddress(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        Network[] networks = manager.getAllNetworks();
        // The active network is preferred so that the address belongs to the connection in use. If
        // it fails the filters, it is tried again in the loop below along with the others.
        if (Build.VERSION.SDK_INT >= 23) {
            Network activeNetwork = manager.getActiveNetwork();
            if (activeNetwork != null) {
                String address = findIpv4Address(manager, activeNetwork);
                if (address != null) {
                    return address;
                }
            }
        }
        for (Network network : networks) {
            String address = findIpv4Address(manager, network);
            if (address != null) {
                return address;
            }
        }
        return null;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every locale, so 60 Hz always prints as "60.000
     * Hz".
     */
    public static String describeMode(Display.Mode mode) {
        return "id=" + mode.getModeId() + "  "
            + DeviceRules.formatSize(mode.getPhysicalWidth(), mode.getPhysicalHeight())
            + "  " + String.format(Locale.ROOT, "%.3f Hz", mode.getRefreshRate());
    }

    /**
     * A mode counts as UHD when its longer side is at least 3840 and its shorter side at least
     * 2160, whichever way the display is turned. At most 16 modes are listed, numbered from 1, and
     * the rest are only counted. For example, 20 modes give 16 lines and 4 not expanded, while 5
     * modes give 0.
     */
    public static String describeSupportedModes(Display display) {
        Display.Mode[] modes = display.getSupportedModes();
        int reported = 0;
        for (Display.Mode mode : modes) {
            int width = mode.getPhysicalWidth();
            int height = mode.getPhysicalHeight();
            if (Math.max(width, height) >= 3840 && Math.min(width, height) >= 2160) reported++;
        }
        StringBuilder builder = new StringBuilder("数量=");
        builder.append(modes.length).append("  报告的 UHD 或以上模式数=")
            .append(reported);
        for (int i = 0; i < Math.min(16, modes.length); i++) {
            builder.append("\n  ").append(i + 1).append(": ")
                .append(describeMode(modes[i]));
        }
        return builder.append("\n  未展开模式数=")
            .append(Math.max(0, modes.length - 16)).toString();
    }

    /**
     * Reads only the mute state of the music stream.
     */
    public static boolean isStreamMuted(AudioManager audio) {
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /**
     * Same check as isStreamMuted.
     */
    public static boolean isAudioMuted(AudioManager audio) {
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /**
     * Reads the mode id this window requested through its layout attributes, not the mode the
     * display is actually using.
     */
    public static int getPreferredDisplayModeId(Activity activity) {
        return activity.getWindow().getAttributes().preferredDisplayModeId;
    }

    public static StringPair currentModeInfo(Display display) {
        Display.Mode mode = display.getMode();
        int width = mode.getPhysicalWidth();
        int height = mode.getPhysicalHeight();
        // Pairs a fixed current-display-mode label with the resolution and refresh rate, formatted
        // by StatusReporter.
        String resolution = StatusReporter.formatResolution(mode.getRefreshRate(), width, height);
        return new StringPair("当前显示模式", resolution);
    }

    public static void postVisualStateCallback(WebView view, long requestId, WebViewRunnable callback) {
        // VisualStateCompletion wraps the callback so that it runs when the WebView reports the
        // visual state for requestId.
        view.postVisualStateCallback(requestId, new VisualStateCompletion(callback));
    }
}
