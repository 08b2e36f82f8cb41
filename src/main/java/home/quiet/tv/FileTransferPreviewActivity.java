package home.quiet.tv;

import app.ui.BlurredBackgroundDrawable;
import app.ui.KeyTracker;
import app.ui.MediaDraft;
import app.ui.PreviewBitmapLayer;
import app.ui.PreviewClickListener;
import app.ui.TaskDispatcher;
import app.ui.ThemeInfo;
import app.ui.VideoWallpaper;
import app.ui.WallpaperStore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen preview of one received file (extra "file": its record id in "received-files"),
 * over the blurred screen snapshot the file transfer page passes as extra "backdrop". The record
 * is loaded as a wallpaper entry off the main thread (TaskDispatcher); "set as wallpaper" fixes it
 * and answers RESULT_OK with "wallpaper-applied", Back or "close" just finishes.
 */
public final class FileTransferPreviewActivity extends Activity {
    /** Kind of the TaskDispatcher that loads the record as a wallpaper preview. */
    public static final int LOAD_KIND = 29;

    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    public volatile boolean destroyed;
    public Bitmap backdropBitmap;
    public Bitmap previewBitmap;
    public ImageView previewImage;
    public TextView statusText;
    public Button applyButton;
    public Button closeButton;
    public FrameLayout videoFrame;
    public VideoWallpaper previewController;
    public ThemeInfo wallpaper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backdropBitmap = getIntent().getParcelableExtra("backdrop");
        String recordId = getIntent().getStringExtra("file");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setBackground(new BlurredBackgroundDrawable(root, 24f, new PreviewBitmapLayer(this), loadExecutor));
        videoFrame = new FrameLayout(this);
        root.addView(videoFrame, new FrameLayout.LayoutParams(-1, -1));
        previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(previewImage, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x99000000);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setText("正在读取文件…");
        bar.addView(statusText, new LinearLayout.LayoutParams(0, -2, 1f));
        applyButton = new Button(this);
        applyButton.setText("设为壁纸");
        applyButton.setEnabled(false);
        applyButton.setOnClickListener(new PreviewClickListener(this, 1));
        bar.addView(applyButton);
        closeButton = new Button(this);
        closeButton.setText("关闭");
        closeButton.setOnClickListener(new PreviewClickListener(this, 0));
        bar.addView(closeButton);
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        closeButton.requestFocus();

        previewController = new VideoWallpaper(this, videoFrame);
        if (recordId == null || recordId.isEmpty()) {
            statusText.setText("文件不存在或已移除");
            return;
        }
        loadExecutor.execute(new TaskDispatcher(this, recordId, LOAD_KIND));
    }

    /**
     * Copies a received image into the wallpaper library as a new user wallpaper (the received
     * copy stays where it is). A file that does not decode as an image is refused.
     */
    public ThemeInfo createWallpaper(File data, String name, String recordId) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(data.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("文件不是可用的图片");
        WallpaperStore store = WallpaperStore.getInstance(this);
        File draftFile = store.newUploadFile();
        try (InputStream input = new FileInputStream(data); OutputStream output = new FileOutputStream(draftFile)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        }
        MediaDraft draft = new MediaDraft(store, draftFile, "user-" + UUID.randomUUID(), name,
                bounds.outWidth, bounds.outHeight, null, "received:" + recordId, "file-transfer");
        try {
            return draft.commitImport(name, new PreviewBitmapLayer(this));
        } catch (IOException | RuntimeException error) {
            draft.discard();
            throw error;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return handleBackKey(this, event);
    }

    /** Back closes the preview; every other key goes the normal way. */
    public static boolean handleBackKey(FileTransferPreviewActivity activity, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                activity.finish();
                KeyTracker.flushPending();
            }
            return true;
        }
        return activity.dispatchToSuper(event);
    }

    public final boolean dispatchToSuper(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        loadExecutor.shutdownNow();
        if (previewController != null) previewController.destroy();
        previewImage.setImageDrawable(null);
        if (previewBitmap != null) previewBitmap.recycle();
        previewBitmap = null;
        super.onDestroy();
    }
}
