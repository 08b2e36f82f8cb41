package hosts.adbd;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

/**
 * STAND-IN FOR THE TV'S OWN adbd. This is not part of the app: it is a host that the app talks to
 * on 127.0.0.1. It listens on a loopback port, speaks the ADB wire protocol (CNXN, AUTH with token
 * signature checked against the keys it has accepted, RSAPUBLICKEY accepted as if the user had
 * pressed "allow", OPEN/WRTE/OKAY/CLSE streams, shell and shell v2) and answers the shell commands
 * the app sends (pm, cmd package, dumpsys, am, settings, logcat) from a device state it keeps:
 * packages with their install and enabled state, the HOME activity, the foreground activity,
 * settings and a log buffer that every change writes to.
 *
 * Start it with {@code AdbdStandIn.start(port)} (0 picks a free port) and stop it with close(),
 * or run main(port).
 */
public final class AdbdStandIn implements Closeable {
    static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f, A_OKAY = 0x59414b4f,
            A_CLSE = 0x45534c43, A_WRTE = 0x45545257;

    /** One package as the device's package manager keeps it for user 0. */
    public static final class Pkg {
        public final String name;
        public final boolean system;
        public long versionCode;
        public boolean installed = true;
        /** Hidden for user 0 (as by pm hide); dumpsys shows it in the user line. */
        public boolean hidden;
        /** 0 default, 1 enabled, 2 disabled, 3 disabled-user, 4 disabled-until-used. */
        public int enabledSetting;
        public String activity;

        Pkg(String name, boolean system, long versionCode, String activity) {
            this.name = name;
            this.system = system;
            this.versionCode = versionCode;
            this.activity = activity;
        }

        boolean enabled() {
            return enabledSetting == 0 || enabledSetting == 1;
        }
    }

    public final Map<String, Pkg> packages = new TreeMap<>();
    public final Map<String, String> settings = new TreeMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final List<String> acceptedKeys = new CopyOnWriteArrayList<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile boolean acceptNewKeys = true;
    /**
     * Told of every enabled-state change (package, new setting), so that a host running in the
     * same process can keep its own package manager in step with this device state.
     */
    public volatile java.util.function.BiConsumer<String, Integer> onEnabledSetting;
    /** Told of every default HOME change (the new component), like {@link #onEnabledSetting}. */
    public volatile java.util.function.Consumer<String> onHome;
    public volatile String home = "com.android.tv.launcher/.MainActivity";
    public volatile String foreground = "com.android.tv.launcher/.MainActivity";
    public volatile int currentUser = 0;
    /** Input devices as the input service lists them (id to name). */
    public final Map<Integer, String> inputDevices = new TreeMap<>();
    /** TV inputs (input id to label) and the HDMI port that is the active source, 0 for none. */
    public final Map<String, String> tvInputs = new TreeMap<>();
    public volatile int activeHdmiPort;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private AdbdStandIn(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        addPackage("android", true, 35, "");
        addPackage("com.android.systemui", true, 35, "");
        addPackage("com.android.settings", true, 35, "com.android.settings/.Settings");
        addPackage("com.android.tv.launcher", true, 120, "com.android.tv.launcher/.MainActivity");
        addPackage("com.android.bluetooth", true, 35, "");
        addPackage("home.quiet.tv", false, 10103, "home.quiet.tv/.HomeActivity");
        inputDevices.put(3, "standin-remote");
        tvInputs.put("com.android.tv.hdmi/.HdmiInputService/HW1", "HDMI 1");
        tvInputs.put("com.android.tv.hdmi/.HdmiInputService/HW2", "HDMI 2");
        settings.put("global/adb_enabled", "1");
        settings.put("global/bluetooth_on", "1");
        settings.put("secure/enabled_accessibility_services", "");
        addLog("I", "AdbStandIn", "adbd started on port " + server.getLocalPort());
    }

    public static AdbdStandIn start(int port) throws IOException {
        AdbdStandIn adbd = new AdbdStandIn(port);
        Thread thread = new Thread(adbd::acceptLoop, "adbd-stand-in");
        thread.setDaemon(true);
        thread.start();
        return adbd;
    }

    public static void main(String[] args) throws Exception {
        AdbdStandIn adbd = start(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        System.out.println("adbd stand-in listening on 127.0.0.1:" + adbd.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized Pkg addPackage(String name, boolean system, long versionCode, String activity) {
        Pkg pkg = new Pkg(name, system, versionCode, activity);
        packages.put(name, pkg);
        return pkg;
    }

    public synchronized Pkg pkg(String name) {
        return packages.get(name);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) s.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "adbd-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ----------------------------------------------------------------------------- protocol

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] token = null;
            boolean online = false;
            int nextId = 1;
            while (true) {
                int[] h = new int[6];
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < 6; i++) h[i] = b.getInt();
                if (h[5] != ~h[0]) throw new IOException("bad magic");
                byte[] data = new byte[h[3]];
                in.readFully(data);
                int sum = 0;
                for (byte d : data) sum += d & 0xff;
                if (h[4] != 0 && h[4] != sum) throw new IOException("bad checksum");
                if (h[0] == A_CNXN) {
                    token = new byte[20];
                    random.nextBytes(token);
                    send(out, A_AUTH, 1, 0, token);
                } else if (h[0] == A_AUTH && token != null && !online) {
                    if (h[1] == 2 && signedByKnownKey(token, data)) {
                        online = true;
                        send(out, A_CNXN, 0x01000001, 256 * 1024, banner());
                    } else if (h[1] == 3 && acceptNewKeys) {
                        String key = new String(data, StandardCharsets.UTF_8).replace("\0", "").trim().split(" ")[0];
                        acceptedKeys.add(key);
                        addLog("I", "adbd", "authorized new debugging key");
                        online = true;
                        send(out, A_CNXN, 0x01000001, 256 * 1024, banner());
                    } else if (h[1] == 2) {
                        random.nextBytes(token);
                        send(out, A_AUTH, 1, 0, token);
                    }
                    // A refused public key gets no answer: the prompt stays open until the client
                    // gives up.
                } else if (h[0] == A_OPEN && online) {
                    int remote = nextId++;
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    boolean v2 = service.startsWith("shell,v2");
                    if (!service.startsWith("shell")) {
                        send(out, A_CLSE, 0, h[1], new byte[0]);
                        continue;
                    }
                    String command = service.substring(service.indexOf(':') + 1);
                    send(out, A_OKAY, remote, h[1], new byte[0]);
                    Result r = run(command);
                    byte[] stdout = r.out.getBytes(StandardCharsets.UTF_8);
                    byte[] stderr = r.err.getBytes(StandardCharsets.UTF_8);
                    if (v2) {
                        if (stdout.length > 0) sendChunks(out, remote, h[1], packet(1, stdout));
                        if (stderr.length > 0) sendChunks(out, remote, h[1], packet(2, stderr));
                        send(out, A_WRTE, remote, h[1], packet(3, new byte[]{(byte) r.code}));
                    } else {
                        byte[] all = (r.out + r.err).getBytes(StandardCharsets.UTF_8);
                        if (all.length > 0) sendChunks(out, remote, h[1], all);
                    }
                    send(out, A_CLSE, remote, h[1], new byte[0]);
                }
                // OKAY and CLSE from the client need no answer here.
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private static byte[] banner() {
        return "device::ro.product.name=standin;ro.product.model=Stand-in TV;ro.product.device=standin;features=shell_v2,cmd\0"
                .getBytes(StandardCharsets.UTF_8);
    }

    private boolean signedByKnownKey(byte[] token, byte[] signature) {
        for (String key : acceptedKeys) {
            try {
                byte[] raw = Base64.getDecoder().decode(key);
                ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                int words = b.getInt();
                b.getInt();
                byte[] n = new byte[words * 4];
                for (int i = 0; i < words; i++) {
                    int w = b.getInt();
                    int at = (words - 1 - i) * 4;
                    n[at] = (byte) (w >>> 24);
                    n[at + 1] = (byte) (w >>> 16);
                    n[at + 2] = (byte) (w >>> 8);
                    n[at + 3] = (byte) w;
                }
                b.position(8 + words * 8);
                int e = b.getInt();
                PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(e)));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, pub);
                byte[] block = cipher.doFinal(signature);
                if (block.length == 35 && Arrays.equals(Arrays.copyOfRange(block, 15, 35), token)) return true;
            } catch (Exception ignored) {
                // Not this key.
            }
        }
        return false;
    }

    private static byte[] packet(int id, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) id).putInt(data.length)
                .put(data).array();
    }

    private static void sendChunks(OutputStream out, int local, int remote, byte[] data) throws IOException {
        for (int at = 0; at < data.length; at += 4096)
            send(out, A_WRTE, local, remote, Arrays.copyOfRange(data, at, Math.min(data.length, at + 4096)));
    }

    private static synchronized void send(OutputStream out, int command, int arg0, int arg1, byte[] data)
            throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte d : data) sum += d & 0xff;
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(b.array());
        out.flush();
    }

    // ----------------------------------------------------------------------------- shell

    static final class Result {
        final String out, err;
        final int code;

        Result(String out, String err, int code) {
            this.out = out;
            this.err = err;
            this.code = code;
        }
    }

    static Result ok(String out) {
        return new Result(out, "", 0);
    }

    static Result fail(String err, int code) {
        return new Result("", err, code);
    }

    /** Splits a command line into words, honouring single quotes and backslash escapes. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '\'') quoted = false;
                else w.append(c);
            } else if (c == '\'') {
                quoted = true;
                if (w == null) w = new StringBuilder();
            } else if (c == '\\' && i + 1 < line.length()) {
                if (w == null) w = new StringBuilder();
                w.append(line.charAt(++i));
            } else if (Character.isWhitespace(c)) {
                if (w != null) words.add(w.toString());
                w = null;
            } else {
                if (w == null) w = new StringBuilder();
                w.append(c);
            }
        }
        if (w != null) words.add(w.toString());
        return words;
    }

    synchronized Result run(String line) {
        commands.add(line);
        List<String> a = words(line);
        if (a.isEmpty()) return ok("");
        switch (a.get(0)) {
            case "echo":
                return ok(String.join(" ", a.subList(1, a.size())) + "\n");
            case "pm":
                return pm(a.subList(1, a.size()));
            case "cmd":
                if (a.size() > 1 && a.get(1).equals("package")) return pm(a.subList(2, a.size()));
                return fail("cmd: Can't find service: " + (a.size() > 1 ? a.get(1) : "") + "\n", 20);
            case "am":
                return am(a.subList(1, a.size()));
            case "dumpsys":
                return dumpsys(a.subList(1, a.size()));
            case "settings":
                return settings(a.subList(1, a.size()));
            case "logcat":
                return logcat(a.subList(1, a.size()));
            default:
                return fail("/system/bin/sh: " + a.get(0) + ": inaccessible or not found\n", 127);
        }
    }

    private static String option(List<String> a, String name, String fallback) {
        int i = a.indexOf(name);
        return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : fallback;
    }

    /** The last word that is neither an option nor an option's value. */
    private static String target(List<String> a) {
        String last = null;
        for (int i = 1; i < a.size(); i++) {
            String w = a.get(i);
            if (w.equals("--user") || w.equals("-a") || w.equals("-c") || w.equals("-n")) {
                i++;
                continue;
            }
            if (!w.startsWith("-")) last = w;
        }
        return last;
    }

    static final String PM_HELP = "Package manager (package) commands:\n"
            + "  help\n    Print this help text.\n"
            + "  list packages [-f] [-d] [-e] [-s] [-3] [-u] [--user USER_ID] [FILTER]\n    Prints all packages.\n"
            + "  resolve-activity [--brief] [--user USER_ID] INTENT\n    Prints the activity that resolves to the given INTENT.\n"
            + "  uninstall [-k] [--user USER_ID] PACKAGE\n    Remove the given package name from the system.\n"
            + "  enable [--user USER_ID] PACKAGE_OR_COMPONENT\n"
            + "  disable [--user USER_ID] PACKAGE_OR_COMPONENT\n"
            + "  disable-user [--user USER_ID] PACKAGE_OR_COMPONENT\n"
            + "  disable-until-used [--user USER_ID] PACKAGE_OR_COMPONENT\n"
            + "  default-state [--user USER_ID] PACKAGE_OR_COMPONENT\n    These commands change the enabled state of a given package or component.\n"
            + "  install-existing [--user USER_ID] [--wait] PACKAGE\n    Installs an existing application for a new user.\n"
            + "  set-home-activity [--user USER_ID] TARGET-COMPONENT\n    Set the default home activity.\n";

    private Result pm(List<String> a) {
        if (a.isEmpty() || a.get(0).equals("help")) return ok(PM_HELP);
        String verb = a.get(0);
        if (verb.equals("list") && a.size() > 1 && a.get(1).equals("packages")) {
            StringBuilder out = new StringBuilder();
            boolean all = a.contains("-u"), disabled = a.contains("-d"), enabled = a.contains("-e"),
                    system = a.contains("-s"), third = a.contains("-3");
            for (Pkg p : packages.values()) {
                if (!p.installed && !all) continue;
                if (disabled && p.enabled() || enabled && !p.enabled()) continue;
                if (system && !p.system || third && p.system) continue;
                out.append("package:").append(p.name).append('\n');
            }
            return ok(out.toString());
        }
        if (verb.equals("resolve-activity")) {
            return ok("priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n" + home + "\n");
        }
        if (verb.equals("set-home-activity")) {
            String component = target(a);
            Pkg p = component == null ? null : packages.get(component.split("/")[0]);
            if (p == null || !p.installed || !p.enabled()) return fail("Error: unknown component " + component + "\n", 255);
            home = component;
            if (onHome != null) onHome.accept(component);
            addLog("I", "PackageManager", "Default home activity set to " + component);
            return ok("Success: Default home activity set to: ComponentInfo{" + component + "}\n");
        }
        String name = target(a);
        Pkg p = name == null ? null : packages.get(name.contains("/") ? name.split("/")[0] : name);
        int state;
        switch (verb) {
            case "enable": state = 1; break;
            case "disable": state = 2; break;
            case "disable-user": state = 3; break;
            case "disable-until-used": state = 4; break;
            case "default-state": state = 0; break;
            case "uninstall":
                if (p == null || !p.installed) return fail("Failure [DELETE_FAILED_INTERNAL_ERROR]\n", 1);
                if (p.system) p.installed = false;
                else packages.remove(p.name);
                addLog("I", "PackageManager", "Package " + name + " uninstalled for user " + currentUser);
                return ok("Success\n");
            case "install-existing":
                if (p == null) return fail("Error: Package " + name + " doesn't exist\n", 1);
                p.installed = true;
                addLog("I", "PackageManager", "Package " + name + " installed for user " + currentUser);
                return ok("Package " + name + " installed for user: " + currentUser + "\n");
            default:
                return fail("Unknown command: " + verb + "\n", 255);
        }
        if (p == null || !p.installed)
            return fail("Exception occurred while executing '" + verb + "':\njava.lang.IllegalArgumentException: Unknown package: " + name + "\n", 255);
        p.enabledSetting = state;
        if (onEnabledSetting != null) onEnabledSetting.accept(p.name, state);
        String[] names = {"default", "enabled", "disabled", "disabled-user", "disabled-until-used"};
        addLog("I", "PackageManager", "Package " + name + " new state: " + names[state]);
        return ok("Package " + name + " new state: " + names[state] + "\n");
    }

    static final String AM_HELP = "Activity manager (activity) commands:\n"
            + "  help\n    Print this help text.\n"
            + "  start [-D] [-W] [--user <USER_ID> | current] <INTENT>\n    Start an Activity.\n"
            + "  startservice [--user <USER_ID> | current] <INTENT>\n    Start a Service.\n"
            + "  start-foreground-service [--user <USER_ID> | current] <INTENT>\n    Start a foreground Service.\n"
            + "  broadcast [--user <USER_ID> | all | current] <INTENT>\n    Send a broadcast Intent.\n"
            + "  get-current-user\n    Returns id of the current foreground user.\n";

    private Result am(List<String> a) {
        if (a.isEmpty() || a.get(0).equals("help")) return ok(AM_HELP);
        String verb = a.get(0);
        if (verb.equals("get-current-user")) return ok(currentUser + "\n");
        String component = option(a, "-n", null);
        if (!Arrays.asList("start", "startservice", "start-foreground-service", "broadcast").contains(verb))
            return fail("Unknown command: " + verb + "\n", 255);
        if (component == null) return ok("Broadcast completed: result=0\n");
        Pkg p = packages.get(component.split("/")[0]);
        if (p == null || !p.installed || !p.enabled())
            return ok("Error: Activity not started, unable to resolve Intent { cmp=" + component + " }\n");
        addLog("I", "ActivityTaskManager", "START u" + currentUser + " {cmp=" + component + "} from uid 2000");
        if (verb.equals("start")) {
            foreground = component;
            return ok("Starting: Intent { cmp=" + component + " }\n");
        }
        if (verb.equals("broadcast")) return ok("Broadcasting: Intent { cmp=" + component + " }\nBroadcast completed: result=0\n");
        return ok("Starting service: Intent { cmp=" + component + " }\n");
    }

    private Result dumpsys(List<String> a) {
        String service = a.isEmpty() ? "" : a.get(0);
        StringBuilder out = new StringBuilder();
        switch (service) {
            case "-l":
                return ok("Currently running services:\n  activity\n  bluetooth_manager\n  hdmi_control\n  input\n  package\n  tv_input\n  window\n  accessibility\n");
            case "package": {
                String name = a.size() > 1 ? a.get(1) : "";
                Pkg p = packages.get(name);
                if (p == null) return ok("Unable to find package: " + name + "\n");
                out.append("Packages:\n  Package [").append(p.name).append("] (").append(Integer.toHexString(p.name.hashCode())).append("):\n")
                        .append("    versionCode=").append(p.versionCode).append(" minSdk=21 targetSdk=35\n")
                        .append("    flags=[ ").append(p.system ? "SYSTEM " : "").append("HAS_CODE ]\n")
                        .append("    User 0: ceDataInode=1 installed=").append(p.installed).append(" hidden=").append(p.hidden).append(" suspended=false stopped=false notLaunched=false enabled=")
                        .append(p.enabledSetting).append(" instant=false virtual=false\n");
                return ok(out.toString());
            }
            case "activity": {
                String what = a.size() > 1 ? a.get(1) : "activities";
                if (what.equals("services")) {
                    String pkg = a.size() > 2 ? a.get(2) : "";
                    Pkg p = packages.get(pkg);
                    out.append("ACTIVITY MANAGER SERVICES (dumpsys activity services)\n");
                    if (p != null && p.installed && p.enabled())
                        out.append("  User 0 active services:\n  * ServiceRecord{5e1a u0 ").append(pkg).append("/.MainService}\n")
                                .append("    app=ProcessRecord{7f2 1234:").append(pkg).append("/u0a50}\n    isForeground=false startRequested=true\n");
                    else out.append("  (nothing)\n");
                    return ok(out.toString());
                }
                out.append("ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)\n")
                        .append("  mResumedActivity: ActivityRecord{1a2b u").append(currentUser).append(' ').append(foreground).append(" t1}\n")
                        .append("  ResumedActivity: ActivityRecord{1a2b u").append(currentUser).append(' ').append(foreground).append(" t1}\n");
                return ok(out.toString());
            }
            case "window":
                return ok("WINDOW MANAGER WINDOWS (dumpsys window windows)\n  mCurrentFocus=Window{3c4d u" + currentUser + " " + foreground
                        + "}\n  mFocusedApp=ActivityRecord{1a2b u" + currentUser + " " + foreground + " t1}\n");
            case "bluetooth_manager":
            case "bluetooth":
                return ok("Bluetooth Status\n  enabled: " + "1".equals(settings.get("global/bluetooth_on")) + "\n  state: "
                        + ("1".equals(settings.get("global/bluetooth_on")) ? "ON" : "OFF") + "\n  Bonded devices: 0\n");
            case "input":
                out.append("INPUT MANAGER (dumpsys input)\nEvent Hub State:\n  Devices:\n    -1: Virtual\n");
                for (Map.Entry<Integer, String> d : inputDevices.entrySet())
                    out.append("    ").append(d.getKey()).append(": ").append(d.getValue()).append("\n      Sources: 0x00000101\n");
                return ok(out.toString());
            case "accessibility":
                return ok("ACCESSIBILITY MANAGER (dumpsys accessibility)\n  enabled services: {" + settings.getOrDefault("secure/enabled_accessibility_services", "") + "}\n");
            case "tv_input":
                out.append("TvInputManagerService:\n  inputMap:\n");
                for (Map.Entry<String, String> i : tvInputs.entrySet())
                    out.append("    ").append(i.getKey()).append(": label=").append(i.getValue()).append('\n');
                return ok(out.toString());
            case "hdmi_control":
                return ok("HdmiControlService:\n  mHdmiControlEnabled: true\n  mActiveSource: 0x" + (activeHdmiPort * 1000)
                        + ", 0x" + String.format(Locale.US, "%04x", activeHdmiPort << 12) + "\n  active port: " + activeHdmiPort + "\n");
            default:
                return ok("Can't find service: " + service + "\n");
        }
    }

    private Result settings(List<String> a) {
        if (a.size() >= 2 && a.get(0).equals("--user")) a = a.subList(2, a.size());
        if (a.size() >= 3 && a.get(0).equals("get")) {
            String v = settings.get(a.get(1) + "/" + a.get(2));
            return ok((v == null ? "null" : v) + "\n");
        }
        if (a.size() >= 4 && a.get(0).equals("put")) {
            settings.put(a.get(1) + "/" + a.get(2), a.get(3));
            addLog("I", "SettingsProvider", "put " + a.get(1) + " " + a.get(2));
            return ok("");
        }
        if (a.size() >= 2 && a.get(0).equals("list")) {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, String> e : settings.entrySet())
                if (e.getKey().startsWith(a.get(1) + "/"))
                    out.append(e.getKey().substring(a.get(1).length() + 1)).append('=').append(e.getValue()).append('\n');
            return ok(out.toString());
        }
        return fail("usage: settings [--user USER_ID] get|put|list NAMESPACE [KEY] [VALUE]\n", 1);
    }

    private Result logcat(List<String> a) {
        if (a.contains("--help"))
            return ok("Usage: logcat [options] [filterspecs]\n  -d    Dump the log and then exit (don't block)\n"
                    + "  -t <count>   Print only the most recent <count> lines (implies -d)\n"
                    + "  -b <buffer>  Request alternate ring buffer(s): main system radio events crash default all\n"
                    + "  -v <format>  Sets log print format: brief long process raw tag thread threadtime time\n");
        int count = Integer.parseInt(option(a, "-t", "1000"));
        List<String> lines = new ArrayList<>(log);
        StringBuilder out = new StringBuilder("--------- beginning of main\n");
        for (String l : lines.subList(Math.max(0, lines.size() - count), lines.size())) out.append(l).append('\n');
        return ok(out.toString());
    }

    /** Appends one line in logcat's threadtime format. */
    public void addLog(String level, String tag, String message) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        log.add(time + "  1000  1000 " + level + " " + tag + ": " + message);
    }
}
