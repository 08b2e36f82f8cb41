package app.ui;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class LocalSocketProxy
implements Closeable {
    public final Socket upstreamSocket;
    public final ExecutorService workerPool;
    public final ServerSocket serverSocket;
    public final ScheduledExecutorService scheduler;
    public volatile Socket clientSocket;
    public volatile boolean closed;

    public LocalSocketProxy(Socket socket) throws IOException {
        this.workerPool = Executors.newFixedThreadPool(2);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.upstreamSocket = socket;
        try {
            this.serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            this.serverSocket.setSoTimeout(0);
        }
        catch (IOException firstIo) {
            // The upstream socket is closed before rethrowing, so a failed construction does not
            // leave it open.
            this.upstreamSocket.close();
            throw firstIo;
        }
        this.workerPool.execute((Runnable)new DeferredAction2(8, this));
    }

    public final void pipe(Socket source, Socket target) {
        try {
            byte[] buffer = new byte[8192];
            InputStream input = source.getInputStream();
            OutputStream output = target.getOutputStream();
            int read = 0;
            // The closed flag is checked before each read. A read that is already blocked ends
            // when close shuts the sockets, which surfaces as an IOException here.
            while (!this.closed && (read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                output.flush();
            }
        }
        catch (IOException e) {
        }
        finally {
            this.close();
        }
    }

    @Override
    public final void close() {
        this.closed = true;
        try {
            this.serverSocket.close();
        }
        catch (IOException e) {
        }
        try {
            this.upstreamSocket.close();
        }
        catch (IOException e) {
        }
        Socket client = this.clientSocket;
        if (client != null) {
            try {
                client.close();
            }
            catch (IOException io) {
            }
        }
        this.workerPool.shutdownNow();
        this.scheduler.shutdownNow();
    }
}
