package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import app.ui.CoverSheetController;
import app.ui.CoverStore;

import java.io.File;

/**
 * Posted on the main thread when a phone upload has been turned into a cover file (kind 2). The
 * cover sheet shows it as the candidate the user picks before applying; the receiving slot stays
 * taken until then. A result for an older connection, or a closed sheet, deletes the file and
 * frees the slot.
 */
public final class CoverReceivedTask implements Runnable {
    public final CoverSheetController controller;
    public final int generation;
    public final File file;
    public final int kind;

    public CoverReceivedTask(CoverSheetController controller, int generation, File file, int kind) {
        this.controller = controller;
        this.generation = generation;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public void run() {
        CoverSheetController sheet = controller;
        if (sheet.dialogHolder == null || generation != sheet.generation || sheet.committing) {
            CoverStore.deleteCoverFile(file);
            sheet.receiving.set(false);
            return;
        }
        Bitmap preview = BitmapFactory.decodeFile(file.getPath());
        if (preview == null) {
            CoverStore.deleteCoverFile(file);
            sheet.receiving.set(false);
            sheet.statusMessage = "封面无法读取，请重新上传 / Cover unreadable";
            sheet.refreshStatus();
            return;
        }
        // An earlier, unapplied candidate gives way to the new one.
        sheet.deleteCandidate();
        sheet.candidateFile = file;
        sheet.candidateBitmap = preview;
        sheet.chosen = false;
        sheet.statusMessage = "已收到封面，选中后应用 / Cover received: select it, then apply";
        sheet.buildContent();
        View candidate = sheet.candidateFrame;
        if (candidate != null) candidate.requestFocus();
    }
}
