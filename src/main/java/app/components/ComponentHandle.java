/*
 * Gives access to an installed component's files and, on close, releases one use count for its id
 * in the manager's activeDownloads map. openFile serves only files named in the artifact whose
 * length on disk matches the manifest. close is idempotent and wakes threads waiting on the
 * manager.
 */
package app.components;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class ComponentHandle implements Closeable {
    public boolean closed;
    public final ComponentArtifact mArtifact;
    public final File mDirectory;
    public final ComponentManager mManager;

    public ComponentHandle(ComponentManager manager, File directory, ComponentArtifact artifact) {
        this.mManager = manager;
        this.mDirectory = directory;
        this.mArtifact = artifact;
    }

    public final synchronized File openFile(String relativePath) throws IOException {
        if (this.closed) {
            throw new IOException("组件资源已释放");
        }
        ComponentFile componentFile = (ComponentFile) this.mArtifact.files.get(relativePath);
        if (componentFile == null) {
            throw new IOException("组件不包含此资源");
        }
        File file = new File(this.mDirectory, relativePath);
        // Only the length is compared here, not the hash, so a missing or short file fails but a
        // file of equal size passes.
        if (file.isFile() && file.length() == componentFile.bytes) {
            return file;
        }
        throw new IOException("组件资源不完整");
    }

    @Override // java.io.Closeable
    public final synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // The handle's lock is held while the manager's is taken, and notifyAll needs the
        // manager's monitor. A count of 1, of 0, or no entry at all removes the id.
        synchronized (this.mManager) {
            Integer count = (Integer) this.mManager.activeDownloads.get(this.mArtifact.id);
            int openCount = count == null ? 0 : count.intValue();
            if (openCount <= 1) {
                this.mManager.activeDownloads.remove(this.mArtifact.id);
            } else {
                this.mManager.activeDownloads.put(this.mArtifact.id, Integer.valueOf(openCount - 1));
            }
            this.mManager.notifyAll();
        }
    }
}
