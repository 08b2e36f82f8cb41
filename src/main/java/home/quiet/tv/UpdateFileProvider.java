package home.quiet.tv;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
