package app.io;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Whole-file replacement that survives a crash mid-write. New content goes to {@code <name>.new}
 * and is synced before it is renamed over the base file; an older scheme left the previous file
 * as {@code <name>.bak}, which a reader restores first. Readers therefore see either the old or the
 * new content, never a torn file.
 */
public final class AtomicFile2 {
    public final File baseFile;
    /** The base file, as some callers name it. */
    public final File file;
    public final File newFile;
    public final File backupFile;

    public AtomicFile2(File baseFile) {
        this.baseFile = baseFile;
        this.file = baseFile;
        this.newFile = new File(baseFile.getPath() + ".new");
        this.backupFile = new File(baseFile.getPath() + ".bak");
    }

    public File getBaseFile() {
        return baseFile;
    }

    /** Moves source over target; a failure is logged, as the caller carries on with what is there. */
    public static void rename(File source, File target) {
        // A directory in the way of the target is removed first, as rename cannot replace one.
        if (target.isDirectory() && !target.delete()) {
            Log.e("AtomicFile", "Failed to delete file which is a directory " + target);
        }
        if (!source.renameTo(target)) {
            Log.e("AtomicFile", "Failed to rename " + source + " to " + target);
        }
    }

    public void delete() {
        baseFile.delete();
        newFile.delete();
        backupFile.delete();
    }

    public FileOutputStream startWrite() throws IOException {
        if (backupFile.exists()) {
            rename(backupFile, baseFile);
        }
        try {
            return new FileOutputStream(newFile);
        } catch (FileNotFoundException missingParent) {
            File parent = newFile.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                throw new IOException("Failed to create directory for " + newFile, missingParent);
            }
            try {
                return new FileOutputStream(newFile);
            } catch (FileNotFoundException again) {
                throw new IOException("Failed to create new file " + newFile, again);
            }
        }
    }

    public void finishWrite(FileOutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.getFD().sync();
        } catch (IOException e) {
            Log.e("AtomicFile", "Failed to sync file output stream", e);
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.e("AtomicFile", "Failed to close file output stream", e);
        }
        rename(newFile, baseFile);
    }

    public void failWrite(FileOutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.e("AtomicFile", "Failed to close file output stream", e);
        }
        if (!newFile.delete()) {
            Log.e("AtomicFile", "Failed to delete new file " + newFile);
        }
    }

    public FileInputStream openRead() throws FileNotFoundException {
        if (backupFile.exists()) {
            rename(backupFile, baseFile);
        }
        // A leftover new file belongs to a write that never finished, so it is dropped.
        if (newFile.exists() && baseFile.exists() && !newFile.delete()) {
            Log.e("AtomicFile", "Failed to delete outdated new file " + newFile);
        }
        return new FileInputStream(baseFile);
    }

    public FileInputStream openStream() throws FileNotFoundException {
        return openRead();
    }

    public byte[] readBytes() throws IOException {
        return readFully();
    }

    public byte[] readFully() throws IOException {
        try (InputStream input = openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
