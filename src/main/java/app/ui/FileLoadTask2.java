/*
 * Imports a backup file for DesktopBackupSheet in two stages, and the constructor used sets kind.
 * Kind 1 runs the blocking part: it opens the file or content URI, passes the stream and size to
 * freezeImportPackage, and posts BackupStatusTask 1 with the result text or 2 with the error
 * message to the main handler. Kind 0 calls importFile only while the sheet can be shown and
 * requestId still equals exportToken.
 */
package app.ui;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileLoadTask2 implements Runnable {
  public final int kind;
  public final DesktopBackupSheet loader;
  public final int requestId;
  public final FileEntry source;
  /**
   * Only the argument order picks the kind: (loader, source, id) builds the reading stage and
   * (loader, id, source) the import stage.
   */
  public FileLoadTask2(DesktopBackupSheet loader, FileEntry source, int requestId) {
    this.kind = 1;
    this.loader = loader;
    this.source = source;
    this.requestId = requestId;
  }

  public FileLoadTask2(DesktopBackupSheet loader, int requestId, FileEntry source) {
    this.kind = 0;
    this.loader = loader;
    this.requestId = requestId;
    this.source = source;
  }

  @Override
  public final void run() {
    switch (kind) {
    case 0:
    final DesktopBackupSheet loader = this.loader;
    final int requestId = this.requestId;
    final FileEntry source = this.source;
    // A token mismatch or a sheet that can no longer be shown drops this task without importing.
    if (!loader.canShowSheet() || requestId != loader.exportToken) return;
    loader.importFile(source);
    	break;
    default:
        final DesktopBackupSheet loader2 = this.loader;
    final FileEntry input = this.source;
    final File source2 = input.file;
    final int requestId2 = this.requestId;
    final Handler mainHandler = loader2.mainHandler;
    try {
      // A local File takes priority, and the uri is used only when file is null. openInputStream
      // can return null, which the next check turns into an IOException.
      final InputStream remote = source2 != null
          ? new FileInputStream(source2)
          : loader2.activity.getContentResolver().openInputStream(input.uri);
      // try-with-resources closes the stream whether reading succeeds or throws.
      try (InputStream stream = remote) {
        if (stream == null) throw new IOException("文件无法读取");
        final String text = loader2.backupWorker.freezeImportPackage(stream, input.size,
            new BackupImporter(loader2, requestId2, 2));
        mainHandler.post(new BackupStatusTask(loader2, requestId2, text, 1));
      }
    } catch (IOException | RuntimeException error) {
      final String message = error.getMessage();
      mainHandler.post(new BackupStatusTask(loader2, requestId2, message, 2));
    }
    	break;
    }
  }
}
