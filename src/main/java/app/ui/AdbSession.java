package app.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * One connection to the TV's own adbd on 127.0.0.1, spoken in the ADB wire protocol: CNXN, AUTH
 * with an RSA key kept in files/local-adb.p12, then one OPEN/WRTE/CLSE stream per shell command.
 * connect walks the handshake steps KEYS, PORT, HANDSHAKE, LOCAL, SHELL, USER and CAPABILITIES;
 * handshakeStep keeps the step of the last failure (1 when there was none). generation grows with
 * every new connection, so holders can tell that the link they checked has been replaced.
 */
public final class AdbSession {
    public static final int STEP_NONE = 1, STEP_KEYS = 2, STEP_PORT = 3, STEP_HANDSHAKE = 4, STEP_LOCAL = 5,
            STEP_SHELL = 6, STEP_USER = 7, STEP_CAPABILITIES = 8;
    static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f, A_OKAY = 0x59414b4f,
            A_CLSE = 0x45534c43, A_WRTE = 0x45545257;
    static final int A_VERSION = 0x01000001;
    static final int MAX_PAYLOAD = 256 * 1024;
    static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    /** Seconds the TV may take to show and confirm its "allow debugging" prompt. */
    public static final int AUTHORIZATION_SECONDS = 60;
    static final char[] KEY_PASSWORD = "local-adb".toCharArray();
    /** DER prefix of a SHA-1 DigestInfo; adbd checks the token signature as a SHA-1 digest. */
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05,
            0x00, 0x04, 0x14};

    public final Context context;
    public final Runnable onChange;
    public final AtomicInteger generation = new AtomicInteger();
    public volatile int port;
    /** The Android user this connection was opened for (read on the device at the USER step). */
    public volatile int userId = -1;
    /** The device's current foreground user, as last read by connect or refreshUser. */
    public volatile int currentUser = -1;
    public volatile int handshakeStep = STEP_NONE;
    public volatile String lastError = "";
    public volatile PackageCommands commands = PackageCommands.EMPTY;
    public volatile boolean waitingAuthorization;
    public volatile long authorizationDeadline;
    public volatile boolean authorizationTimedOut;
    public volatile boolean shellV2;
    private volatile Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int maxData = 4096;
    private int nextLocalId = 1;
    private int lastPort = 5555;
    private boolean lastAllowPrompt;

    public AdbSession(Context context, Runnable onChange) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.onChange = onChange;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    /** Starts a new connection generation; a connect call carrying an older one is refused. */
    public int nextGeneration() {
        return generation.incrementAndGet();
    }

    /**
     * Opens a fresh connection to 127.0.0.1:port for the given generation. allowPrompt lets the
     * device show its authorization prompt for a key it does not know yet; without it an unknown
     * key fails at the HANDSHAKE step.
     */
    public synchronized void connect(int port, int expectedGeneration, boolean allowPrompt) throws IOException {
        if (expectedGeneration != generation.get()) throw new IOException("连接请求已被新的请求取代");
        closeSocket();
        lastPort = port;
        lastAllowPrompt = allowPrompt;
        int step = STEP_KEYS;
        Socket s = null;
        try {
            KeyPair key = loadKey(context);
            step = STEP_PORT;
            if (port <= 0 || port > 65535) throw new IOException("端口无效：" + port);
            s = new Socket();
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress("127.0.0.1", port), 3000);
            s.setSoTimeout(10000);
            step = STEP_HANDSHAKE;
            DataInputStream input = new DataInputStream(s.getInputStream());
            OutputStream output = s.getOutputStream();
            String banner = handshake(s, input, output, key, allowPrompt);
            step = STEP_LOCAL;
            if (!s.getInetAddress().isLoopbackAddress() || !banner.startsWith("device:"))
                throw new IOException("对端不是本机 adbd：" + banner);
            shellV2 = banner.contains("shell_v2");
            this.in = input;
            this.out = output;
            this.socket = s;
            this.port = port;
            step = STEP_SHELL;
            String echo = run(4096, 10000, "echo quiet-tv");
            if (!echo.trim().equals("quiet-tv")) throw new IOException("shell 无回应");
            step = STEP_USER;
            currentUser = readCurrentUser();
            userId = currentUser;
            step = STEP_CAPABILITIES;
            commands = new PackageCommands(run(524288, 20000, "pm help"), runQuietly("cmd package help"));
            handshakeStep = STEP_NONE;
            lastError = "";
            context.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putString("lastTransport", "tcp").apply();
        } catch (IOException | RuntimeException e) {
            handshakeStep = step;
            lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            if (s != null) try { s.close(); } catch (IOException ignored) { }
            socket = null;
            throw e;
        } finally {
            waitingAuthorization = false;
            changed();
        }
    }

    /**
     * Connects again with the last port and prompt setting when the connection is gone. The link
     * keeps its generation: only a new connection request (nextGeneration) replaces it.
     */
    public void ensureConnected() throws IOException {
        if (isConnected()) return;
        int p = lastPort;
        boolean prompt;
        synchronized (this) {
            if (isConnected()) return;
            if (port > 0) p = port;
            prompt = lastAllowPrompt;
        }
        connect(p, generation.get(), prompt);
    }

    /** Checks that the shell still answers and that it still acts for the same user. */
    public void verify() throws IOException {
        if (!isConnected()) throw new IOException("本机 ADB 未连接");
        int user = readCurrentUser();
        currentUser = user;
        if (user != userId) throw new IOException("电视当前用户已变化");
    }

    /** Reads the device's current foreground user again. */
    public void refreshUser() throws IOException {
        currentUser = readCurrentUser();
    }

    /** Drops the connection; a command running on another thread then fails at once. */
    public void close() {
        boolean was = socket != null;
        closeSocket();
        if (was) changed();
    }

    /** Runs one shell command with the default limits; a non-zero exit throws CommandException. */
    public String exec(String command) throws IOException {
        ensureConnected();
        return run(4 * 1024 * 1024, 60000, command);
    }

    /**
     * Runs one shell command over its own stream and returns at most maxBytes of its output. A
     * command that ends with a non-zero exit status throws CommandException holding the output.
     */
    public synchronized String run(int maxBytes, int timeoutMs, String command) throws IOException {
        Socket s = socket;
        if (s == null || s.isClosed()) throw new IOException("本机 ADB 未连接");
        int localId = nextLocalId++;
        long deadline = System.currentTimeMillis() + timeoutMs;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int exitCode = -1;
        int remoteId = 0;
        boolean v2 = shellV2;
        try {
            send(A_OPEN, localId, 0, ((v2 ? "shell,v2,raw:" : "shell:") + command + "\0").getBytes(StandardCharsets.UTF_8));
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new SocketTimeoutException("命令超时：" + command);
                s.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
                Message m = read(in);
                if (m.arg1 != localId && m.command != A_CNXN) continue;
                if (m.command == A_OKAY) {
                    remoteId = m.arg0;
                } else if (m.command == A_WRTE) {
                    remoteId = m.arg0;
                    if (v2) {
                        pending.write(m.data);
                        exitCode = takePackets(pending, output, exitCode);
                    } else {
                        output.write(m.data);
                    }
                    if (output.size() > maxBytes) {
                        send(A_CLSE, localId, remoteId, new byte[0]);
                        break;
                    }
                    send(A_OKAY, localId, remoteId, new byte[0]);
                } else if (m.command == A_CLSE) {
                    if (remoteId == 0) throw new IOException("设备拒绝打开 shell");
                    send(A_CLSE, localId, remoteId, new byte[0]);
                    break;
                }
            }
        } catch (IOException e) {
            if (!(e instanceof CommandException)) closeSocket();
            throw e;
        }
        byte[] bytes = output.toByteArray();
        String text = new String(bytes, 0, Math.min(bytes.length, maxBytes), StandardCharsets.UTF_8);
        if (v2 && exitCode != 0 && (exitCode != -1 || bytes.length <= maxBytes))
            throw new CommandException(text.isEmpty() ? command : text, exitCode);
        return text;
    }

    private String runQuietly(String command) throws IOException {
        try {
            return run(524288, 20000, command);
        } catch (CommandException e) {
            return e.command;
        }
    }

    private int readCurrentUser() throws IOException {
        String text = runQuietly("am get-current-user").trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IOException("无法读取电视当前用户：" + text);
        }
    }

    /** Splits shell v2 packets (id, little-endian length, data) into stdout/stderr and the exit code. */
    private static int takePackets(ByteArrayOutputStream pending, ByteArrayOutputStream output, int exitCode) {
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 5) {
            int id = buf[pos] & 0xff;
            int len = ByteBuffer.wrap(buf, pos + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (buf.length - pos - 5 < len) break;
            if (id == 1 || id == 2) output.write(buf, pos + 5, len);
            else if (id == 3 && len > 0) exitCode = buf[pos + 5] & 0xff;
            pos += 5 + len;
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
        return exitCode;
    }

    private String handshake(Socket s, DataInputStream input, OutputStream output, KeyPair key, boolean allowPrompt)
            throws IOException {
        this.out = output;
        send(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
        boolean signed = false;
        while (true) {
            Message m = read(input);
            if (m.command == A_CNXN) {
                maxData = Math.max(256, m.arg1);
                return new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
            }
            if (m.command != A_AUTH || m.arg0 != AUTH_TOKEN) throw new IOException("握手应答无效");
            if (!signed) {
                signed = true;
                send(A_AUTH, AUTH_SIGNATURE, 0, sign(key.getPrivate(), m.data));
                continue;
            }
            // The device did not know the key: offer the public key and wait for the user.
            if (!allowPrompt) throw new IOException("电视尚未授权此应用的调试密钥");
            send(A_AUTH, AUTH_RSAPUBLICKEY, 0, publicKeyPayload((RSAPublicKey) key.getPublic()));
            authorizationTimedOut = false;
            authorizationDeadline = System.currentTimeMillis() + AUTHORIZATION_SECONDS * 1000L;
            waitingAuthorization = true;
            changed();
            s.setSoTimeout(AUTHORIZATION_SECONDS * 1000);
            try {
                Message answer = read(input);
                if (answer.command != A_CNXN) throw new IOException("电视拒绝了调试授权");
                maxData = Math.max(256, answer.arg1);
                s.setSoTimeout(10000);
                return new String(answer.data, StandardCharsets.UTF_8).replace("\0", "");
            } catch (SocketTimeoutException e) {
                authorizationTimedOut = true;
                throw new IOException("等待电视授权超时", e);
            } finally {
                waitingAuthorization = false;
            }
        }
    }

    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte d : data) sum += d & 0xff;
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(b.array());
        out.flush();
    }

    private static Message read(DataInputStream input) throws IOException {
        byte[] header = new byte[24];
        input.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message();
        m.command = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        int length = b.getInt();
        int checksum = b.getInt();
        int magic = b.getInt();
        if (magic != ~m.command || length < 0 || length > MAX_PAYLOAD) throw new IOException("ADB 报文头无效");
        m.data = new byte[length];
        input.readFully(m.data);
        int sum = 0;
        for (byte d : m.data) sum += d & 0xff;
        if (checksum != 0 && checksum != sum) throw new IOException("ADB 报文校验失败");
        return m;
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    /** Signs the 20-byte token as a SHA-1 digest with PKCS#1 v1.5 padding. */
    static byte[] sign(PrivateKey key, byte[] token) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] block = new byte[SHA1_DIGEST_INFO.length + token.length];
            System.arraycopy(SHA1_DIGEST_INFO, 0, block, 0, SHA1_DIGEST_INFO.length);
            System.arraycopy(token, 0, block, SHA1_DIGEST_INFO.length, token.length);
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IOException("无法签名认证令牌", e);
        }
    }

    /**
     * adbd's public key text: base64 of {word count, n0inv, n, rr, e} in little-endian 32-bit
     * words, then " name" and a NUL.
     */
    static byte[] publicKeyPayload(RSAPublicKey key) {
        int words = key.getModulus().bitLength() / 32;
        BigInteger n = key.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = n.mod(r32).modInverse(r32).negate().mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(words * 32 * 2).mod(n);
        ByteBuffer b = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words).putInt(n0inv.intValue());
        putWords(b, n, words);
        putWords(b, rr, words);
        b.putInt(key.getPublicExponent().intValue());
        String text = Base64.getEncoder().encodeToString(b.array()) + " quiet-tv@local\0";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void putWords(ByteBuffer b, BigInteger value, int words) {
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < words; i++) b.putInt(value.shiftRight(32 * i).and(mask).intValue());
    }

    /** Loads the RSA key from files/local-adb.p12, creating it (with a self-signed certificate) once. */
    static synchronized KeyPair loadKey(Context context) throws IOException {
        File file = new File(context.getFilesDir(), "local-adb.p12");
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            if (file.isFile()) {
                try (InputStream input = new FileInputStream(file)) {
                    store.load(input, KEY_PASSWORD);
                }
                PrivateKey key = (PrivateKey) store.getKey("adb", KEY_PASSWORD);
                Certificate cert = store.getCertificate("adb");
                if (key != null && cert != null) return new KeyPair(cert.getPublicKey(), key);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            store.load(null, null);
            store.setKeyEntry("adb", pair.getPrivate(), KEY_PASSWORD, new Certificate[]{selfSigned(pair)});
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                store.store(output, KEY_PASSWORD);
                output.getFD().sync();
            }
            if (!tmp.renameTo(file)) throw new IOException("无法保存调试密钥");
            return pair;
        } catch (GeneralSecurityException e) {
            throw new IOException("调试密钥不可用", e);
        }
    }

    /** A minimal X.509 v3 certificate for the key, so that PKCS#12 can hold the private key. */
    static Certificate selfSigned(KeyPair pair) throws GeneralSecurityException, IOException {
        byte[] sha256WithRsa = der(0x30, cat(der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7,
                0x0d, 0x01, 0x01, 0x0b}), new byte[]{0x05, 0x00}));
        byte[] name = der(0x30, der(0x31, der(0x30, cat(der(0x06, new byte[]{0x55, 0x04, 0x03}),
                der(0x0c, "quiet-tv-adb".getBytes(StandardCharsets.UTF_8))))));
        byte[] validity = der(0x30, cat(der(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII))));
        byte[] tbs = der(0x30, cat(der(0xa0, der(0x02, new byte[]{2})),
                der(0x02, BigInteger.valueOf(System.currentTimeMillis()).toByteArray()),
                sha256WithRsa, name, validity, name, pair.getPublic().getEncoded()));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        byte[] bitString = cat(new byte[]{0}, signature.sign());
        byte[] cert = der(0x30, cat(tbs, sha256WithRsa, der(0x03, bitString)));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    private static byte[] der(int tag, byte[] body) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        int len = body.length;
        if (len < 0x80) {
            b.write(len);
        } else if (len < 0x100) {
            b.write(0x81);
            b.write(len);
        } else if (len < 0x10000) {
            b.write(0x82);
            b.write(len >> 8);
            b.write(len);
        } else {
            b.write(0x83);
            b.write(len >> 16);
            b.write(len >> 8);
            b.write(len);
        }
        b.write(body, 0, body.length);
        return b.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    static final class Message {
        int command, arg0, arg1;
        byte[] data;
    }
}
