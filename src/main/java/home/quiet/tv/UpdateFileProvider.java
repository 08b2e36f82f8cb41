package home.quiet.tv;

import provider.BaseFileProvider;

public final class UpdateFileProvider extends BaseFileProvider {
}
