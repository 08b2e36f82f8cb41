package app.ui;

import java.io.IOException;

/**
 * Loads content from a BackupManager; read failures surface as IOException.
 */
public interface ContentLoader {
	Object load(BackupManager backup) throws IOException;
}
