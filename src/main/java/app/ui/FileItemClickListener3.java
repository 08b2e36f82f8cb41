/*
 * Handles a click on a file browser row. The click is ignored while the browser is busy or has no
 * catalog. Otherwise the callback runs first, then exactly one browser action is chosen by the
 * flags in the order isUpload, isFolder, isRefresh, else a download, and the select key is
 * reported afterwards.
 */
package app.ui;

import android.view.View;

import app.action.DispatchTask;

public final class FileItemClickListener3 implements View.OnClickListener {
	public final FileToolsController browser;
	public final DispatchTask callback;
	public final boolean isUpload;
	public final FileEntry entry;
	public final boolean isFolder;
	public final boolean isRefresh;

	public FileItemClickListener3(FileToolsController browser, DispatchTask callback, boolean isUpload, FileEntry entry, boolean isFolder, boolean isRefresh) {
		this.browser = browser;
		this.callback = callback;
		this.isUpload = isUpload;
		this.entry = entry;
		this.isFolder = isFolder;
		this.isRefresh = isRefresh;
	}

	@Override
	public final void onClick(View view) {
		if (!browser.busy && browser.catalog != null) {
			callback.run();
			if (isUpload) {
				// When browsing a document tree by URI, the current folder is pushed so it can be
				// returned to. In file mode, the first descent from the top also records the root
				// file.
				if (browser.rootUri != null) {
					browser.folderStack.push(browser.folderUri);
					browser.folderUri = entry.uri;
				} else {
					if (browser.folderFile == null) {
						browser.rootFile = entry.file;
					}
					browser.folderFile = entry.file;
				}
				// After the list reloads, focus lands on the "file-up" row.
				browser.focusKey = "file-up";
				browser.loadList();
			} else if (isFolder) {
				browser.openSelected();
			} else if (isRefresh) {
				browser.loadPreview();
			} else {
				browser.startDownload();
			}
			KeyTracker.reportSelectKey();
		}
	}
}
