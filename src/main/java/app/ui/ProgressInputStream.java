/*
 * Wraps a stream, counts the bytes that pass through it, and reports progress in one of two ways
 * picked by the constructor. Mode 1 reports every chunk to a PhoneTask as a percentage of
 * totalBytes and marks that task running at 100. Mode 0 rejects reads once its BackupServer is
 * closed, refreshes the server's activity time, and posts progress to the sheet's main handler.
 * Mode 0 throttles these posts and leaves the underlying stream open on close.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;

import app.core.WallpaperState;
import app.dialog.ProgressUpdateTask;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 边读取边统计字节数并汇报进度的输入流。
 */
public final class ProgressInputStream extends FilterInputStream {
    public final int mode;

    public final Object owner;

    public final long totalBytes;

    public long bytesRead;

    public ProgressInputStream(InputStream in, long totalBytes, PhoneTask state) {
        super(in);
        this.mode = 1;
        this.totalBytes = totalBytes;
        this.owner = state;
    }

    /**
     * Adds the chunk to the running count and caps the percentage at 100. For example, 512 of 2048
     * bytes gives 25 with the uploading label, while 2048 gives 100, switches to the verifying
     * label and sets the state to running. Lengths below 1, including -1 at end of stream, change
     * nothing.
     */
    public void reportProgress(int length) {
        if (length >= 1) {
            bytesRead += length;
            int p = (int) Math.min(100L, bytesRead * 100L / totalBytes);
            ((PhoneTask) owner).updateProgress(p == 100 ? "正在校验素材" : "正在上传", p);
            if (p == 100) {
                ((PhoneTask) owner).state = "running";
            }
        }
    }

    public ProgressInputStream(BackupServer server, BufferedInputStream in, long totalBytes) {
        super(in);
        this.mode = 0;
        this.owner = server;
        this.totalBytes = totalBytes;
    }

    private void release() {
    }

    @Override
    public final int read() throws IOException {
        switch (mode) {
            case 0: {
                byte[] buffer = new byte[1];
                // Single-byte reads go through the array read so the closed check, counting and
                // progress push apply here too. The byte is masked to 0–255 so a data byte is
                // never mistaken for -1.
                return read(buffer, 0, 1) < 0 ? -1 : buffer[0] & 255;
            }
            default: {
                int value = in.read();
                if (value >= 0) {
                    reportProgress(1);
                }
                return value;
            }
        }
    }
    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        switch (mode) {
            case 0: {
                // Once the server is marked closed, any further read fails instead of continuing
                // the transfer.
                if (((BackupServer) owner).closed) {
                    throw new IOException("连接已结束");
                }
                int read = super.read(buffer, offset, length);
                if (read > 0) {
                    bytesRead += read;
                    ((BackupServer) owner).lastActive = System.nanoTime();
                    WallpaperState reporter = ((BackupServer) owner).reporter;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    DesktopBackupSheet screen = (DesktopBackupSheet) reporter.data;
                    // 最多每 150 毫秒推送一次进度，读完时总是推送
                    if (uptimeMillis - screen.progressTime >= 150L || bytesRead == totalBytes) {
                        screen.progressTime = uptimeMillis;
                        Handler handler = screen.mainHandler;
                        // The reporter's current count is read at this moment and posted with the
                        // byte totals, so the update carries values from this read.
                        int index = reporter.count;
                        handler.post(new ProgressUpdateTask(reporter, index, bytesRead, totalBytes, 2));
                    }
                }
                return read;
            }
            default: {
                // Unlike mode 0, every chunk is reported without throttling; an end-of-stream -1
                // passes through and is ignored by reportProgress.
                int read = in.read(buffer, offset, length);
                reportProgress(read);
                return read;
            }
        }
    }

    @Override
    public void close() throws IOException {
        switch (mode) {
            case 0: {
                // 连接模式下不关闭底层流
                return;
            }
            default: {
                super.close();
                return;
            }
        }
    }
}
