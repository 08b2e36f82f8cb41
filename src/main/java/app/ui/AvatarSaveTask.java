/*
 * Saves greeting settings that point at a chosen avatar file, then reports the outcome to a
 * GreetingDialog on its main handler. Its run checks the new file and reads the avatar name
 * already stored in settings. It saves the settings with the new file's name, deletes the old
 * avatar file once it is replaced, and posts a DispatchTask4 with the file and an error text that
 * is null on success.
 */
package app.ui;

import java.io.File;
import java.io.IOException;

public final class AvatarSaveTask implements Runnable {
    public final boolean publish;

    public final String tag;

    public final boolean keepDraft;

    public final File file;

    public final GreetingDialog store;

    public AvatarSaveTask(GreetingDialog store, File file, boolean publish, String tag, boolean keepDraft) {
        this.store = store;
        this.file = file;
        this.publish = publish;
        this.tag = tag;
        this.keepDraft = keepDraft;
    }

    @Override
    public final void run() {
        String error = null;
        boolean published = this.publish;
        String expectedFile = this.tag;
        boolean changedFile = this.keepDraft;
        GreetingDialog store = this.store;
        File visibleFile = this.file;
        try {
            // A null file is allowed and saves an empty avatar name. A non-null file must be a
            // regular file of at least one byte; if not, nothing is saved and the generic retry
            // message is produced.
            if (visibleFile != null && (!visibleFile.isFile() || visibleFile.length() == 0)) {
                throw new IOException("Avatar unavailable");
            }
            AvatarStore avatarStore = store.avatarStore;
            String previousPath = store.settings.getGreetingAvatarFile();
            avatarStore.getClass();
            File previousFile = null;
            // The stored name is resolved inside the store directory only if AvatarStore accepts
            // it as a file name. If it does not, no old file is deleted.
            if (AvatarStore.isValidFileName(previousPath)) {
                previousFile = new File(avatarStore.directory, previousPath);
            }
            store.settings.saveGreetingSettings(published, expectedFile, changedFile,
                    visibleFile == null ? "" : visibleFile.getName(), store.baseText);
            // The previous avatar is removed after saving unless it is the one still in use.
            if (previousFile != null && (visibleFile == null || !previousFile.equals(visibleFile))) {
                AvatarStore.deleteQuietly(previousFile);
            }
        } catch (IOException e) {
            String messageText = e.getMessage();
            // If the exception message contains the marker substring, the changed-elsewhere text
            // is chosen. Any other message, including a null one, gets the draft-retained retry
            // text.
            boolean concurrent = messageText != null && messageText.contains("其他位置");
            error = store.localize(
                    concurrent ? "问候语已在其他位置修改，请重新读取后保存" : "保存失败，草稿已保留，请重试",
                    concurrent ? "Greeting changed elsewhere. Reload before saving." :
                            "Save failed. Your draft is retained. Retry.");
        }
        // Reached after a successful save and after a caught IOException, so the dialog hears the
        // result on its main thread.
        store.mainHandler.post(new DispatchTask4(store, visibleFile, error, 2));
    }
}
