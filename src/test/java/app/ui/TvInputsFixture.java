package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test side of the TV input service: Robolectric 4.18.1 has no TvInputManager shadow and no
 * "tv_input" binder, so the tests hand the app a real TvInputManager whose service answers from
 * the inputs listed here, and install the input's service package and a Live TV player.
 */
final class TvInputsFixture {
    static final String TV_PACKAGE = "com.example.tvinput";
    static final String PLAYER_PACKAGE = "com.example.livetv";
    static final List<TvInputInfo> inputs = new ArrayList<>();

    private TvInputsFixture() {
    }

    /** A system HDMI passthrough input of TV_PACKAGE. */
    static TvInputInfo hdmi(String id, String label) throws Exception {
        ServiceInfo service = new ServiceInfo();
        service.packageName = TV_PACKAGE;
        service.name = TV_PACKAGE + ".HdmiService";
        service.exported = true;
        service.applicationInfo = systemApp(TV_PACKAGE);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = service;
        Constructor<TvInputInfo> constructor = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class,
                int.class, boolean.class, CharSequence.class, int.class, Icon.class, Icon.class, Icon.class, String.class,
                boolean.class, boolean.class, int.class, HdmiDeviceInfo.class, boolean.class, int.class, String.class,
                Bundle.class);
        constructor.setAccessible(true);
        return constructor.newInstance(resolve, id, TvInputInfo.TYPE_HDMI, true, label, 0, null, null, null, null,
                false, false, 0, null, false, 0, null, new Bundle());
    }

    /** Installs the input service and player packages and serves the given inputs. */
    static void install(Application app, TvInputInfo... list) {
        inputs.clear();
        java.util.Collections.addAll(inputs, list);
        PackageInfo tv = packageOf(TV_PACKAGE);
        shadowOf(app.getPackageManager()).installPackage(tv);
        ServiceInfo service = new ServiceInfo();
        service.packageName = TV_PACKAGE;
        service.name = TV_PACKAGE + ".HdmiService";
        service.exported = true;
        service.applicationInfo = tv.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        PackageInfo player = packageOf(PLAYER_PACKAGE);
        shadowOf(app.getPackageManager()).installPackage(player);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PLAYER_PACKAGE;
        activity.name = PLAYER_PACKAGE + ".PlayerActivity";
        activity.exported = true;
        activity.applicationInfo = player.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("vnd.android.cursor.item/channel");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(PLAYER_PACKAGE, activity.name), filter);
        ITvInputManager service2 = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[] {ITvInputManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getTvInputList":
                            return new ArrayList<>(inputs);
                        case "getTvInputInfo":
                            for (TvInputInfo input : inputs) {
                                if (input.getId().equals(args[0])) return input;
                            }
                            return null;
                        case "asBinder":
                            return new Binder();
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return Boolean.FALSE;
                            if (type == int.class) return Integer.valueOf(0);
                            if (type == long.class) return Long.valueOf(0L);
                            return null;
                    }
                });
        shadowOf(app).setSystemService(Context.TV_INPUT_SERVICE, new TvInputManager(service2, 0));
    }

    /** Searches, tests the input found and confirms it, so it is saved as the default source. */
    static void saveTestedDefault(Application app, String id) throws Exception {
        InputPairingManager.instance = null;
        InputPairingManager pairing = InputPairingManager.obtain(app);
        pairing.startSearch("tv");
        pairing.searchTask.get(30, java.util.concurrent.TimeUnit.SECONDS);
        SourceEntry entry = pairing.findCandidate("standard:" + id + "#native");
        String request = pairing.startRequest("tv", entry.id, entry.scope, pairing.buildState().getString("revision"), "");
        pairing.executor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        pairing.confirm("tv", request, true, true, "user", "用户确认实际端口、画面与声音正常");
        pairing.executor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static ApplicationInfo systemApp(String packageName) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.flags = ApplicationInfo.FLAG_SYSTEM;
        info.enabled = true;
        return info;
    }

    private static PackageInfo packageOf(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = systemApp(packageName);
        info.lastUpdateTime = 1000L;
        return info;
    }
}
