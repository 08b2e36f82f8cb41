package home.quiet.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.PhoneHttp;
import app.ui.TvInputsFixtureAccess;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Android's part under Robolectric and no more. It creates the real QuietApplication (from the
 * manifest), starts the component named by -Dquiet.start (an activity by default HomeActivity, a service, a
 * receiver or a provider), lets the main looper run, sends the keys named by -Dquiet.keys to the focused window,
 * and prints what shows: the view tree, dialogs, toasts, the intents started, and a PNG of the window. An activity
 * of this app that the app starts comes to the front and takes the keys; when it finishes, the one below gets
 * its result, as the host's activity manager does.
 *
 * <pre>
 * mvn test -Dtest=QuietStart -Dquiet.start=AppManagementActivity -Dquiet.extras=management-page=i:12 \
 *     -Dquiet.keys=DPAD_DOWN,DPAD_CENTER
 * </pre>
 * Options: quiet.start (a class of home.quiet.tv or a full name), quiet.extras (key=value, comma separated;
 * value prefixes i: l: b: for int, long, boolean), quiet.action (a receiver's or an activity's action),
 * quiet.bind=true (bind a service instead of starting it), quiet.call=method[:arg] (a provider's call),
 * quiet.apps (package names, comma separated, installed as launchable TV apps before the start),
 * quiet.keys (KeyEvent names without KEYCODE_; NAME:hold holds the key, a long press), quiet.png (default target/quiet-start.png), quiet.adbd=PORT
 * (starts the adbd stand-in on that loopback port before the app starts and points the "adb" preferences at it),
 * quiet.hdmi=true (the TV input service lists one HDMI input and a Live TV player is installed), quiet.lan=ADDRESS
 * (an IPv4 address of this machine, given to the host's Wi-Fi before the component starts, for the phone link),
 * quiet.settings=true (the host's system settings app is installed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class QuietStart {
    private static final int WIDTH = 1920, HEIGHT = 1080;

    /** Runs before QuietApplication starts, so its own connect attempt (default port 5555) finds the stand-in. */
    @org.junit.BeforeClass
    public static void startAdbd() throws Exception {
        String adbd = System.getProperty("quiet.adbd");
        if (adbd != null) hosts.adbd.AdbdStandIn.start(Integer.parseInt(adbd));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        String adbd = System.getProperty("quiet.adbd");
        if (adbd != null) {
            // The TV's adbd is a host: its stand-in (started before the app) listens on loopback, and the "adb"
            // preferences point at it.
            app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit()
                    .putInt("port", Integer.parseInt(adbd)).commit();
            System.out.println("adbd stand-in on 127.0.0.1:" + adbd);
        }
        String lan = System.getProperty("quiet.lan");
        if (lan != null) System.out.println("wi-fi: " + PhoneHttp.joinLan(app, lan));
        if (Boolean.getBoolean("quiet.hdmi")) {
            // The TV input service lists one HDMI input (the host's TV inputs).
            System.out.println("tv input: " + TvInputsFixtureAccess.installOneHdmi(app));
        }
        for (String pkg : System.getProperty("quiet.apps", "").split(",")) {
            if (!pkg.isBlank()) installApp(app, pkg.trim());
        }
        if (Boolean.getBoolean("quiet.settings")) installSettings(app);
        String name = System.getProperty("quiet.start", "HomeActivity");
        Class<?> type = Class.forName(name.contains(".") ? name : "home.quiet.tv." + name);
        Intent intent = new Intent(System.getProperty("quiet.action", Intent.ACTION_MAIN));
        intent.setComponent(new ComponentName(app, type));
        putExtras(intent, System.getProperty("quiet.extras", ""));
        Activity activity = null;
        if (Activity.class.isAssignableFrom(type)) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) type, intent);
            activity = controller.setup().get();
            stack.add(controller);
            requests.add(-1);
        } else if (Service.class.isAssignableFrom(type)) {
            startService(app, type, intent);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent result) {
                    System.out.println("result code: " + getResultCode());
                    System.out.println("result data: " + getResultData());
                    Bundle extras = getResultExtras(false);
                    if (extras != null) System.out.println("result extras: " + extras);
                }
            }, null, 0, null, null);
        } else if (ContentProvider.class.isAssignableFrom(type)) {
            @SuppressWarnings("unchecked")
            ContentProvider provider = Robolectric.setupContentProvider((Class<ContentProvider>) type);
            String[] call = System.getProperty("quiet.call", "state").split(":", 2);
            Bundle extras = new Bundle();
            for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
                extras.putString(key, String.valueOf(intent.getExtras().get(key)));
            }
            Bundle answer = provider.call(call[0], call.length > 1 ? call[1] : null, extras);
            System.out.println("call " + call[0] + ": " + answer);
        }
        idle();
        activity = follow(app, activity);
        for (String key : System.getProperty("quiet.keys", "").split(",")) {
            if (key.isBlank()) continue;
            boolean hold = key.trim().endsWith(":hold");
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim().replace(":hold", ""));
            sendKey(activity, code, hold);
            System.out.println("key " + key.trim());
            idle();
            activity = follow(app, activity);
        }
        show(app, activity);
    }

    /** The activities the host has started, the front one last, and the request code each was started with. */
    private static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final ArrayList<Integer> requests = new ArrayList<>();

    /**
     * The host's activity manager: an activity of this app that the app starts comes to the front and takes the
     * keys, and the one below pauses; when the front one finishes, the one below gets its result and resumes.
     * Other apps' activities are only printed. Returns the front activity.
     */
    @SuppressWarnings("unchecked")
    private static Activity follow(Application app, Activity activity) throws Exception {
        for (int step = 0; step < 20 && !stack.isEmpty(); step++) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            ShadowActivity.IntentForResult next = shadowOf(top.get()).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(app).getNextStartedActivity();
                System.out.println("started activity: " + next.intent + " extras=" + next.intent.getExtras());
                ComponentName component = next.intent.getComponent();
                if (component == null || !component.getPackageName().equals(app.getPackageName())) continue;
                top.pause();
                stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(component.getClassName()), next.intent).setup());
                requests.add(next.requestCode);
                idle();
            } else if (stack.size() > 1 && top.get().isFinishing()) {
                ShadowActivity finished = shadowOf(top.get());
                System.out.println("finished: " + top.get().getClass().getName() + " result " + finished.getResultCode()
                        + " " + finished.getResultIntent() + (finished.getResultIntent() == null ? "" : " extras=" + finished.getResultIntent().getExtras()));
                top.pause().stop().destroy();
                stack.remove(stack.size() - 1);
                int request = requests.remove(requests.size() - 1);
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (request >= 0) shadowOf(below.get()).callOnActivityResult(request, finished.getResultCode(), finished.getResultIntent());
                below.resume();
                idle();
            } else {
                return top.get();
            }
        }
        return stack.isEmpty() ? activity : stack.get(stack.size() - 1).get();
    }

    /** The host's installed apps: a TV app with a leanback launcher entry and a label. */
    private static void installApp(Application app, String pkg) {
        android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MainActivity";
        activity.exported = true;
        activity.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = activity.nonLocalizedLabel;
        info.applicationInfo.enabled = true;
        activity.applicationInfo = info.applicationInfo;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(pkg, activity.name);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
        System.out.println("installed: " + pkg);
    }

    /** The host's own system settings app (com.android.tv.settings), which answers android.settings.SETTINGS. */
    private static void installSettings(Application app) {
        android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
        activity.packageName = "com.android.tv.settings";
        activity.name = "com.android.tv.settings.MainSettings";
        activity.exported = true;
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = activity.packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = activity.packageName;
        info.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.enabled = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.provider.Settings.ACTION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(activity.packageName, activity.name), filter);
        System.out.println("installed: " + activity.packageName + " (system settings)");
    }

    private static void startService(Application app, Class<?> type, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceType = (Class<? extends Service>) type;
        if (Boolean.getBoolean("quiet.bind")) {
            app.bindService(intent, new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName component, IBinder binder) {
                    System.out.println("bound: " + component.getShortClassName() + " -> " + binder);
                }
                @Override public void onServiceDisconnected(ComponentName component) {}
            }, Context.BIND_AUTO_CREATE);
            return;
        }
        Service service = Robolectric.buildService(serviceType, intent).create().startCommand(0, 1).get();
        if (android.accessibilityservice.AccessibilityService.class.isAssignableFrom(type)) {
            // The host connects an accessibility service once it is enabled.
            Method connected = android.accessibilityservice.AccessibilityService.class
                    .getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(service);
        }
        System.out.println("service started: " + service.getClass().getName());
    }

    private static void putExtras(Intent intent, String spec) {
        for (String pair : spec.split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')).trim();
            String value = pair.substring(pair.indexOf('=') + 1).trim();
            if (value.startsWith("i:")) intent.putExtra(key, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("l:")) intent.putExtra(key, Long.parseLong(value.substring(2)));
            else if (value.startsWith("b:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(2)));
            else intent.putExtra(key, value);
        }
    }

    /** Lets the main looper run, and gives the app's worker threads time to post their results. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The window manager gives a dialog window focus once it shows, as on a device.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && !dialog.getWindow().getDecorView().hasWindowFocus()) {
            dialog.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
            idle();
        }
    }

    /** A held key repeats once with the long-press flag before it is let go, as the platform sends it. */
    private static void sendKey(Activity activity, int code, boolean hold) {
        // A remote key takes the windows out of touch mode, as on a device.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean toDialog = dialog != null && dialog.isShowing()
                && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent[] events = hold
                ? new KeyEvent[] {down, KeyEvent.changeTimeRepeat(down, 600, 1, KeyEvent.FLAG_LONG_PRESS), new KeyEvent(KeyEvent.ACTION_UP, code)}
                : new KeyEvent[] {down, new KeyEvent(KeyEvent.ACTION_UP, code)};
        for (KeyEvent event : events) {
            int action = event.getAction();
            boolean handled = false;
            if (toDialog) handled = dialog.dispatchKeyEvent(event);
            else if (activity != null) handled = activity.dispatchKeyEvent(event);
            // As the view system does on a device: an unhandled D-pad press moves focus.
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View root = toDialog ? dialog.getWindow().getDecorView()
                    : activity != null ? activity.getWindow().getDecorView() : null;
            if (!handled && action == KeyEvent.ACTION_DOWN && direction != 0 && root != null) {
                View focused = root.findFocus();
                View next = focused != null ? focused.focusSearch(direction) : null;
                if (next != null) next.requestFocus(direction);
            }
        }
    }

    private static void show(Application app, Activity activity) throws Exception {
        View root = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("dialog: " + dialog.getClass().getName());
            root = dialog.getWindow().getDecorView();
            print(root, "  ");
        }
        if (activity != null) {
            System.out.println("activity: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finishing)" : ""));
            View decor = activity.getWindow().getDecorView();
            print(decor, "  ");
            if (root == null) root = decor;
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: "
                    + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started + " extras=" + started.getExtras());
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("started service: " + started);
        }
        if (root != null) {
            root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, WIDTH, HEIGHT);
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = System.getProperty("quiet.png", "target/quiet-start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png: " + file);
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) line.append(" [").append(view.getContentDescription()).append(']');
        if (view.isFocused()) line.append(" *focused*");
        if (view.getVisibility() != View.VISIBLE) line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
