/*
 * Runnable that applies the outcome of a background file task to a FileToolsController, mostly
 * failure states for reading, previewing, installing, wallpaper saving and loading, chosen by an
 * action code. Every branch except code 2 first checks that the controller is alive and that its
 * requestToken still equals the request id captured when the task started. A late result from an
 * older request is therefore dropped instead of overwriting newer state. Each applied branch sets
 * its fields first and calls render once at the end, so the view reflects all changes together.
 */
package app.ui;

public final class FileTaskRunnable implements Runnable {
    public final FileToolsController fileTask;
    public final int requestId;
    public final int action;

    public FileTaskRunnable(FileToolsController fileTask, int requestId, int action) {
        this.action = action;
        this.fileTask = fileTask;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                FileToolsController metadata = fileTask;
                int requestId = this.requestId;
                // Guard against stale results: if the user started another request, requestToken
                // has moved on and this error is ignored.
                if (
                        metadata.isAlive()
                                && requestId == metadata.requestToken
                ) {
                    metadata.errorMessage = "选中文件无法读取，请重新选择或检查授权";
                    metadata.render();
                }
                break;
            case 1:
                FileToolsController preview = fileTask;
                int previewRequest = this.requestId;
                if (
                        preview.isAlive()
                                && previewRequest == preview.requestToken
                ) {
                    // Leaves the busy state and returns to the detail phase with focus on the back
                    // control, so the user can leave after a failed preview.
                    preview.busy = false;
                    preview.errorMessage = "文件无法预览，请检查格式、授权或存储空间";
                    preview.phase = "detail";
                    preview.focusKey = "file-back";
                    preview.render();
                }
                break;
            case 2:
                // No alive or token check here; the request id goes straight to setSource.
                fileTask.setSource(this.requestId);
                break;
            case 3:
                FileToolsController app = fileTask;
                int appRequest = this.requestId;
                // Clearing busy together with the error lets the controls work again after the
                // install file failed to prepare.
                if (app.isAlive() && appRequest == app.requestToken) {
                    app.busy = false;
                    app.errorMessage = "安装文件准备失败，请检查文件和存储空间";
                    app.render();
                }
                break;
            case 4:
                FileToolsController wallpaper = fileTask;
                int wallpaperRequest = this.requestId;
                if (
                        wallpaper.isAlive()
                                && wallpaperRequest == wallpaper.requestToken
                ) {
                    // Marks the wallpaper as not applied. The message says the file and preview
                    // are kept, so only the saved state is reset.
                    wallpaper.wallpaperApplied = false;
                    wallpaper.busy = false;
                    wallpaper.errorMessage = "壁纸保存失败，文件和预览已保留";
                    wallpaper.render();
                }
                break;
            default:
                FileToolsController reader = fileTask;
                int readerRequest = this.requestId;
                if (
                        reader.isAlive()
                                && readerRequest == reader.requestToken
                ) {
                    reader.busy = false;
                    reader.phase = "detail";
                    // Focus goes to the controller's primary action instead of a fixed key, so the
                    // user can retry straight from the detail view.
                    reader.focusKey = reader.primaryActionTag();
                    reader.errorMessage =
                            "读取未完成，请检查文件、授权或存储空间";
                    reader.render();
                }
                break;
        }
    }
}
