/*
 * Handles a click on one row of a file list owned by a FileTransferPage, whose items may be
 * DiagnosticArchive or FileEntry objects. A directory entry moves the page into that folder and
 * reloads the list. A file or archive instead opens an options sheet built with AboutInfo, whose
 * buttons are laid out in a two-column grid and wired for remote-control focus movement. All state
 * lives on the page: the picked selection, the current folder or tree URI, and the open dialog,
 * which is replaced rather than stacked.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import app.media.AboutInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * items must be indexed the same way as the adapter rows, since the clicked position is used on it
 * unchanged.
 */
public final class FileItemClickListener2 implements AdapterView.OnItemClickListener {
    public final FileTransferPage picker;
    public final List items;

    public FileItemClickListener2(FileTransferPage fileTransferPage, List list){
        this.picker = fileTransferPage;
        this.items = list;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
        final Object next = this.items.get(position);
        final FileTransferPage page = this.picker;
        // Clicks are ignored entirely while the page is busy, before the selection changes.
        if (page.busy) {
            return;
        }
        // An archive sets only pickedFile and an entry sets only pickedItem; an item of any other
        // type clears both, so nothing opens further down.
        page.pickedFile = next instanceof DiagnosticArchive ? (DiagnosticArchive) next : null;
        page.pickedItem = next instanceof FileEntry ? (FileEntry) next : null;
        page.updateViews();
        FileEntry entry = page.pickedItem;
        final File entryFile = entry != null ? entry.file : null;
        // With a document tree (treeUri set), the current URI is pushed on parentStack before
        // moving down. Otherwise the File is followed, and the first folder entered from the top
        // level (folder still null) is kept as boundaryFolder.
        if (entry != null && entry.isDirectory) {
            if (page.treeUri != null) {
                page.parentStack.push(page.currentUri);
                page.currentUri = page.pickedItem.uri;
            } else {
                if (page.folder == null) {
                    page.boundaryFolder = entryFile;
                }
                page.folder = entryFile;
            }
            // refreshList(true) reloads the new location, and returning here keeps a directory
            // from also opening the options sheet.
            page.refreshList(true);
            return;
        }
        final HostActivity hostActivity = page.activity;
        // The sheet opens only when no transfer is sending and a file or archive, not a folder, is
        // selected.
        if (!page.busy && !page.sending) {
            DiagnosticArchive appEntry = page.pickedFile;
            if (appEntry != null || (entry != null && !entry.isDirectory)) {
                // A sheet that is already showing is dismissed and forgotten first, so page.dialog
                // tracks only the new one.
                Dialog dialog = page.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    page.dialog = null;
                }
                // The title and size come from the archive when one is picked, and otherwise from
                // the file entry.
                final AboutInfo sheet = new AboutInfo(page, appEntry != null ? appEntry.name : page.pickedItem.name, appEntry != null ? appEntry.bytes : page.pickedItem.size);
                final TvDialog optionsDialog = (TvDialog) sheet.host;
                View focusTarget = null;
                // Archive options: an install button only for APK names, a preview button only for
                // image or video names, then two fixed buttons, the second created with its flag
                // set to true. The int passed to ReceivedFileActions picks which of its actions
                // the button runs.
                DiagnosticArchive selectedApp = page.pickedFile;
                if (selectedApp != null) {
                    String fileName = selectedApp.name;
                    if (AppHelpers.isApkFile(fileName)) {
                        focusTarget = sheet.createOptionButton(new ReceivedFileActions(page, sheet, selectedApp, 0), "\u5b89\u88c5\u5e94\u7528", false);
                    }
                    View preferred = focusTarget;
                    if (AppHelpers.isImageFile(fileName) || AppHelpers.isVideoFile(fileName)) {
                        preferred = sheet.createOptionButton(new ReceivedFileActions(page, sheet, selectedApp, 1), "\u9884\u89c8\u5e76\u8bbe\u4e3a\u58c1\u7eb8", false);
                    }
                    View sendButton = sheet.createOptionButton(new ReceivedFileActions(page, sheet, selectedApp, 2), "\u4f20\u5230\u624b\u673a\u6216\u7535\u8111", false);
                    // Initial focus goes to preview if present, else to install, else to the first
                    // fixed button. For example, an .apk focuses install and a .jpg focuses
                    // preview.
                    focusTarget = preferred == null ? sendButton : preferred;
                    sheet.createOptionButton(new ReceivedFileActions(page, sheet, selectedApp, 3), "\u5220\u9664\u6587\u4ef6", true);
                } else {
                    // Entry options follow the same pattern through DismissAction: the same
                    // optional install and preview buttons, then two fixed buttons, neither of
                    // them flagged.
                    final FileEntry fileEntry = page.pickedItem;
                    String fileName = fileEntry.name;
                    if (AppHelpers.isApkFile(fileName)) {
                        focusTarget = sheet.createOptionButton(new DismissAction(page, sheet, fileEntry, 0), "\u5b89\u88c5\u5e94\u7528", false);
                    }
                    View preferred = focusTarget;
                    if (AppHelpers.isImageFile(fileName) || AppHelpers.isVideoFile(fileName)) {
                        preferred = sheet.createOptionButton(new DismissAction(page, sheet, fileEntry, 1), "\u9884\u89c8\u5e76\u8bbe\u4e3a\u58c1\u7eb8", false);
                    }
                    View saveButton = sheet.createOptionButton(new DismissAction(page, sheet, fileEntry, 2), "\u4fdd\u5b58\u5230\u5df2\u63a5\u6536", false);
                    focusTarget = preferred == null ? saveButton : preferred;
                    sheet.createOptionButton(new DismissAction(page, sheet, fileEntry, 3), "\u4f20\u5230\u624b\u673a\u6216\u7535\u8111", false);
                }
                // The last button only dismisses the dialog, so every sheet ends up with between
                // three and five buttons.
                sheet.createOptionButton(new DialogDismissTask2(optionsDialog, 0), "\u53d6\u6d88", false);
                page.dialog = optionsDialog;
                optionsDialog.setOnDismissListener(new DismissHandler(page, sheet, 10));
                // Copied so that the null padding below never enters sheet.items.
                ArrayList buttons = new ArrayList((ArrayList) sheet.items);
                // Pad to an even count so the buttons form two columns.
                if (buttons.size() % 2 != 0) {
                    // The null goes before the last button, so that button lands in the right
                    // column. For example, [install, preview, send, delete, cancel] becomes
                    // [install, preview, send, delete, null, cancel].
                    buttons.add(buttons.size() - 1, null);
                }
                // Each pass builds one row from two consecutive slots; the count is even by now,
                // so rowStart + 1 stays in range.
                int rowStart = 0;
                while (rowStart < buttons.size()) {
                    ViewGroup row = hostActivity.createRow();
                    // Rows fill the width (-1 is MATCH_PARENT) at a fixed height, and every row
                    // after the first gets a top gap.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, hostActivity.toPixels(42.0f));
                    if (rowStart > 0) {
                        layoutParams.topMargin = hostActivity.toPixels(10.0f);
                    }
                    ((LinearLayout) sheet.content).addView(row, layoutParams);
                    for (int column = 0; column < 2; column++) {
                        Button button = (Button) buttons.get(rowStart + column);
                        // Zero width with weight 1 splits the row into two equal cells.
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -1, 1.0f);
                        if (column == 1) {
                            layoutParams2.leftMargin = hostActivity.toPixels(10.0f);
                        }
                        View cell = button;
                        if (button == null) {
                            // An empty View fills the padded slot, so the lone button keeps half
                            // the row width.
                            cell = new View(hostActivity);
                        }
                        row.addView(cell, layoutParams2);
                    }
                    rowStart += 2;
                }
                // The second pass links D-pad focus between grid neighbours; at an edge, the
                // button points back at itself.
                int index = 0;
                while (index < buttons.size()) {
                    Button button = (Button) buttons.get(index);
                    if (button != null) {
                        int row = index / 2;
                        int column = index % 2;
                        // In each pair, a column-0 button uses itself as its left target and a
                        // column-1 button uses itself as its right target.
                        Button left = column != 1 ? button : (Button) buttons.get(index - 1);
                        Button right = column != 0 ? button : (Button) buttons.get(index + 1);
                        Button up = row > 0 ? (Button) buttons.get(index - 2) : button;
                        int below = index + 2;
                        Button down = below >= buttons.size() ? button : (Button) buttons.get(below);
                        // A null slot below is the padding, so focus skips to the slot after it.
                        // With [a,b,c,d,null,cancel], c at index 2 finds slot 4 empty and moves
                        // down to cancel at 5. Cancel's left slot 4 is empty, so its left target
                        // falls back to cancel itself.
                        if (down == null) {
                            down = (Button) buttons.get(index + 3);
                        }
                        if (left == null) {
                            left = button;
                        }
                        button.setNextFocusLeftId(left.getId());
                        button.setNextFocusRightId(right == null ? button.getId() : right.getId());
                        button.setNextFocusUpId(up == null ? button.getId() : up.getId());
                        button.setNextFocusDownId(down.getId());
                        button.setOnKeyListener(new KeyHandler(4, sheet));
                    }
                    index++;
                }
                // The window gets a fixed width and wrapped height after show(), and then the
                // chosen button takes focus.
                optionsDialog.show();
                optionsDialog.getWindow().setLayout(hostActivity.toPixels(400.0f), -2);
                optionsDialog.getWindow().getDecorView().setSystemUiVisibility(5894);
                focusTarget.requestFocus();
            }
        }
    }
}
