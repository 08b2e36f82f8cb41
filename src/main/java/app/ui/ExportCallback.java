/*
 * Adapts a PhoneTask to several callback interfaces. Availability checks ask whether the task can
 * continue. load runs an interruption check, then resolves the manual restore source. The range
 * and progress callbacks turn byte counts into a message and a percentage for updateProgress.
 */
package app.ui;

import java.io.IOException;

public final class ExportCallback implements
        ConnectionInfo,
        Availability2,
        IntervalListener,
        ContentLoader,
        ProgressListener,
        Availability3 {

    public final int mode;
    public final PhoneTask exporter;

    public ExportCallback(PhoneTask exporter, int mode) {
        this.mode = mode;
        this.exporter = exporter;
    }

    @Override
    public boolean isAvailable() {
        switch (mode) {
            case 0:
                return exporter.canContinue();
            default:
                return exporter.canContinue();
        }
    }

    @Override
    public Object load(BackupStore store) throws IOException {
        exporter.checkNotInterrupted();
        return store.resolveRestoreSource("manual");
    }

    @Override
    public void onRange(long transferred, long total) {
        String message = "正在导出素材 " + StorageFiles.formatSize(transferred)
                + " / " + StorageFiles.formatSize(total);
        // Capped at 99, and a zero total also gives 99; for example, 50 of 200 bytes gives 25.
        int percent = total == 0L ? 99 : (int) Math.min(99.0, transferred * 100.0 / total);
        exporter.updateProgress(message, percent);
    }

    @Override
    public void onProgress(long current, long total) {
        switch (mode) {
            case 4: {
                // Mode 4 reports saving to the received folder; a total of zero or less passes -1
                // instead of a percentage.
                int indeterminate = total > 0L ? (int) (current * 100L / total) : -1;
                exporter.updateProgress("正在保存到已接收", indeterminate);
                break;
            }
            default: {
                int percent = total > 0L ? (int) (current * 100L / total) : -1;
                exporter.updateProgress("正在传输文件", percent);
                break;
            }
        }
    }
}
