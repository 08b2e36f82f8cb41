/*
 * Applies one finished listing to a FileTransferPage. It updates the header, source buttons and
 * count, installs a fresh adapter and listeners over the same item list, restores a selection, and
 * clears the picked entry when the list is empty. The generation check discards listings from an
 * earlier navigation.
 */
package app.ui;

import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.List;

public final class FilePickerUpdater implements Runnable {
    public final FileTransferPage picker;
    public final int generation;
    public final long byteCount;
    public final String label;
    public final int sourceType;
    public final boolean temporary;
    public final Uri uri;
    public final File file;
    public final List items;
    public final int selectedIndex;
    public final String selectedKey;
    public final boolean refreshAfter;

    public FilePickerUpdater(FileTransferPage picker, int generation, long byteCount, String label, int sourceType, Uri uri, boolean temporary, File file, List items, int selectedIndex, String selectedKey, boolean refreshAfter) {
        this.picker = picker;
        this.generation = generation;
        this.byteCount = byteCount;
        this.label = label;
        this.sourceType = sourceType;
        this.uri = uri;
        this.temporary = temporary;
        this.file = file;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.selectedKey = selectedKey;
        this.refreshAfter = refreshAfter;
    }
    @Override
    public final void run() {
        FileTransferPage filePickerActivity = picker;
        // A closed or inactive page, or a generation that differs from navigationId, means this
        // result is stale and nothing is touched.
        if (filePickerActivity.closed || !filePickerActivity.active || generation != filePickerActivity.navigationId) return;
        filePickerActivity.pathView.setText("已接收  " + StorageFiles.formatSize(byteCount) + " / " + "500 MB");
        // An explicit label wins. Otherwise source 0 shows the received-files title, a Uri shows a
        // temporary or authorized directory title, a File shows its name, and source 2 or any
        // other source shows the USB or local-storage prompt.
        filePickerActivity.recentLabel.setText(label != null ? label : sourceType != 0 ? (uri != null ? (temporary ? "临时授权目录" : "已授权目录") : (file != null ? file.getName() : sourceType == 2 ? "选择 U 盘" : "选择本地存储")) : "已接收文件");
        // For source types 0, 1 and 2, exactly one of the three buttons ends up selected.
        filePickerActivity.receivedButton.setSelected(sourceType == 0);
        filePickerActivity.localButton.setSelected(sourceType == 1);
        filePickerActivity.usbButton.setSelected(sourceType == 2);
        filePickerActivity.countView.setText(items.size() + " 项");
        // Back is shown only inside a browsed File or Uri directory, not at a source root.
        filePickerActivity.backButton.setVisibility(file != null || uri != null ? View.VISIBLE : View.GONE);
        filePickerActivity.pickButton.setVisibility(sourceType > 0 ? View.VISIBLE : View.GONE);
        // Empty-state text replaces the title only when no explicit label was given; local storage
        // without a Uri under partial media access gets its own hint.
        if (items.isEmpty() && label == null) {
            filePickerActivity.recentLabel.setText(sourceType == 1 && uri == null && StorageFiles.hasPartialMediaAccess(filePickerActivity.activity)
                    ? "当前没有已授权的照片和视频，可在读取选项中重新选择"
                    : sourceType == 0 ? "还没有接收文件" : uri != null ? "目录为空" : sourceType == 2 ? "未发现可读取的 U 盘，请检查连接或授权目录" : "没有可读取的文件，请授权读取或选择文件");
        }
        filePickerActivity.folderList.setAdapter(new FileListAdapter(filePickerActivity, items));
        final FileTransferPage pickerRef = filePickerActivity;
        final List displayedItemsRef = items;
        filePickerActivity.folderList.setOnItemClickListener(new FileItemClickListener2(pickerRef, displayedItemsRef));
        filePickerActivity.folderList.setOnItemSelectedListener(new SpinnerSelectionListener(pickerRef, displayedItemsRef));
        int selected = selectedIndex;
        if (selectedKey != null) {
            for (int index = 0; index < displayedItemsRef.size(); index++) {
                Object item = displayedItemsRef.get(index);
                // Items must be DiagnosticArchive or FileEntry here; archives match on id, files
                // match on the Uri string, and the first match wins.
                String key = item instanceof DiagnosticArchive ? ((DiagnosticArchive) item).id : ((FileEntry) item).uri.toString();
                if (selectedKey.equals(key)) {
                    selected = index;
                    break;
                }
            }
        }
        // Clamped into the list: index 7 with 5 items gives 4, -1 gives 0, and an empty list gives
        // 0.
        filePickerActivity.folderList.setSelection(Math.min(Math.max(0, selected), Math.max(0, items.size() - 1)));
        filePickerActivity.position = 0;
        if (items.isEmpty()) {
            // With nothing listed, the previous pick is dropped and the views are redrawn so no
            // stale entry stays selected.
            filePickerActivity.pickedFile = null;
            filePickerActivity.pickedItem = null;
            filePickerActivity.updateViews();
        }
        if (refreshAfter) filePickerActivity.focusList();
    }
}
