/*
 * Runs one of two steps for the file tools controller, chosen by the constructor: owner first sets
 * mode 0, entry first sets mode 1. Mode 0 moves the controller to its detail phase for a chosen
 * entry. Mode 1 copies the entry into a temporary APK in the cache and posts the outcome to the
 * controller's main handler. Mode 0 compares its generation with requestToken; mode 1 passes it on
 * to the tasks it posts.
 */
package app.ui;

import android.os.Handler;

import app.support.Clock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 文件工具的后台步骤：显示选中文件的详情，或把所选 APK 复制到缓存以备安装。 */
public final class InstallTask implements Runnable {
    public final int mode;
    public final FileToolsController owner;
    public final int generation;
    public final FileEntry source;

    public InstallTask(FileToolsController owner, int generation, FileEntry source) {
        this.mode = 0;
        this.owner = owner;
        this.generation = generation;
        this.source = source;
    }

    public InstallTask(FileToolsController fileTools, FileEntry uriString, int i) {
        this.mode = 1;
        this.owner = fileTools;
        this.source = uriString;
        this.generation = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FileToolsController fileTools = this.owner;
                int i = this.generation;
                FileEntry fileEntry = this.source;
                // A result for an older request, or one arriving after the controller is gone, is
                // dropped without touching state.
                if (fileTools.isAlive() && i == fileTools.requestToken) {
                    fileTools.receipt = null;
                    fileTools.pending = fileEntry;
                    fileTools.sourceIndex = 1;
                    fileTools.enterPhase("detail", fileTools.primaryActionTag());
                    return;
                }
                return;
            default:
                FileToolsController fileTools2 = this.owner;
                FileEntry resourceResolver = this.source;
                int i2 = this.generation;
                Handler uiExecutor = fileTools2.mainHandler;
                File file = null;
                try {
                    File canvasCache = new File(fileTools2.host.getCacheDir(), "selected-apks");
                    // Creates the selected-apks cache folder on first use. If it cannot be
                    // created, the step takes the same failure path as a copy error.
                    if (!canvasCache.isDirectory() && !canvasCache.mkdirs()) {
                        throw new IOException("安装准备目录不可用");
                    }
                    file = File.createTempFile("selected-apk-", ".apk", canvasCache);
                    try (InputStream openInput = fileTools2.openInput(resourceResolver);
                            FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        // 最多复制 200 MiB，且为缓存目录保留 32 MiB 空间
                        TransferSupport.copyLimited(openInput, fileOutputStream, resourceResolver.size, Math.min(209715200L, fileTools2.host.getCacheDir().getUsableSpace() - 33554432L), new ProgressListener2(fileTools2, i2, 1), new Clock(21));
                        // Flushes the copy to storage before the result is posted, so the next
                        // step reads a complete file.
                        fileOutputStream.getFD().sync();
                    }
                    uiExecutor.post(new ThreadTask(fileTools2, i2, file, resourceResolver, 18));
                    return;
                } catch (IOException | RuntimeException exception) {
                }
                // A caught failure ends here. The partial temp file is deleted, a failed delete is
                // only logged, and a FileTaskRunnable with code 3 is posted instead of the success
                // task.
                if (file != null && !file.delete()) {
                    DiagnosticLog2.logInfo("file_tools.install_source_retained", "failed");
                }
                uiExecutor.post(new FileTaskRunnable(fileTools2, i2, 3));
                return;
        }
    }
}
