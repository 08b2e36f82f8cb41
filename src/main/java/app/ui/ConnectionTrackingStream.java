/*
 * Wraps a file stream so that reads fail once the BackupServer is marked closed, and otherwise
 * records the read time in its lastActive field.
 */
package app.ui;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * 跟踪读活动的包装流。
 */
public final class ConnectionTrackingStream extends FilterInputStream {
    public final BackupServer connection;

    public ConnectionTrackingStream(BackupServer server, FileInputStream fileInputStream) {
        super(fileInputStream);
        this.connection = server;
    }

    @Override
    public int read() throws IOException {
        // The closed check runs before the timestamp, so reads on a closed connection never
        // refresh lastActive.
        if (this.connection.closed) {
            throw new IOException("\u8fde\u63a5\u5df2\u7ed3\u675f");
        }
        this.connection.lastActive = System.nanoTime();
        return super.read();
    }

    @Override
    public int read(byte[] bArr, int i, int i2) throws IOException {
        if (this.connection.closed) {
            throw new IOException("\u8fde\u63a5\u5df2\u7ed3\u675f");
        }
        this.connection.lastActive = System.nanoTime();
        return super.read(bArr, i, i2);
    }
}
