/*
 * Steps of applying a received wallpaper in FileTransferPreviewActivity. Kind 2 calls
 * WallpaperStore.setFixed with the wallpaper's theme id, then uses runOnUiThread to run kind 3 on
 * success or kind 0 on IOException. Kind 0 shows the save failure and re-enables the apply button.
 * Kind 1 shows the unusable-file message. Kinds above 2 return RESULT_OK and finish. Each UI kind
 * does nothing once the activity is destroyed.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import home.quiet.tv.FileTransferPreviewActivity;

import java.io.IOException;

public final class WallpaperApplyTask2 implements Runnable {
    public final int kind;
    public final FileTransferPreviewActivity activity;

    public WallpaperApplyTask2(FileTransferPreviewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
        FileTransferPreviewActivity current = activity;
        // The destroyed check covers a result that arrives after the activity has been torn down.
        if (current.destroyed) return;
        current.statusText.setText("壁纸保存失败，请重试");
        Toaster.applyStatusIcon(current.statusText, 2);
        // The apply button is re-enabled only on this failure path, so the user can try again.
        current.applyButton.setEnabled(true);
            break;
        case 1:
        FileTransferPreviewActivity current2 = activity;
        if (!current2.destroyed) {
            current2.statusText.setText("文件无法用作壁纸，请检查格式、规格或壁纸库剩余空间");
        }
            break;
        case 2:
        final FileTransferPreviewActivity owner = activity;
        try {
            WallpaperStore.getInstance(owner).setFixed(owner.wallpaper.themeId);
            owner.runOnUiThread(new WallpaperApplyTask2(owner, 3));
        } catch (IOException e) {
            owner.runOnUiThread(new WallpaperApplyTask2(owner, 0));
        }
            break;
        default:
        FileTransferPreviewActivity current3 = activity;
        if (!current3.destroyed) {
            // The result carries the boolean extra "wallpaper-applied" set to true along with
            // RESULT_OK.
            current3.setResult(Activity.RESULT_OK,
                new Intent().putExtra("wallpaper-applied", true));
            current3.finish();
        }
            break;
        }
    }
}
