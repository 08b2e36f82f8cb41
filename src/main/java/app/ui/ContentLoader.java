package app.ui;

import java.io.IOException;

/**
 * Loads content from a BackupStore; read failures surface as IOException.
 */
public interface ContentLoader {
	Object load(BackupStore backup) throws IOException;
}
