package app.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.R;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Items must be DiagnosticArchive or FileEntry. getView casts anything else to FileEntry and
 * fails.
 */
public final class FileListAdapter extends BaseAdapter {
    public final List items;
    public final FileTransferPage host;

    public FileListAdapter(FileTransferPage host, List items) {
        this.host = host;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        FileTransferPage page = host;
        AppManagementActivity app = page.activity;
        LinearLayout row = app.createRow();
        row.setPadding(app.toPixels(10.0F), app.toPixels(7.0F), app.toPixels(10.0F), app.toPixels(7.0F));
        row.setMinimumHeight(app.toPixels(60.0F));
        ImageView icon = new ImageView(app);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(icon, new LinearLayout.LayoutParams(app.toPixels(62.0F), app.toPixels(38.0F)));
        String title = item instanceof DiagnosticArchive
                ? ((DiagnosticArchive) item).name : ((FileEntry) item).name;
        boolean directory = !(item instanceof DiagnosticArchive) && ((FileEntry) item).isDirectory;
        long size = item instanceof DiagnosticArchive
                ? ((DiagnosticArchive) item).bytes : ((FileEntry) item).size;
        // Icon precedence is directory, then video, then image, then a generic icon. Archives are
        // never treated as directories.
        icon.setImageDrawable(app.getDrawable(directory ? R.drawable.ic_album
                : AppHelpers.isVideoFile(title) ? R.drawable.ic_movie
                : AppHelpers.isImageFile(title) ? R.drawable.ic_gallery : R.drawable.ic_repeat_off));
        // This padding keeps the glyph small inside the 62×38 box and is removed when a thumbnail
        // replaces it.
        icon.setPadding(app.toPixels(16.0F), app.toPixels(4.0F), app.toPixels(16.0F), app.toPixels(4.0F));
        LinearLayout text = app.createColumn();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F);
        textParams.leftMargin = app.toPixels(16.0F);
        row.addView(text, textParams);
        TextView nameView = app.createTextView(title, 14);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(nameView);
        // Directories show only their label. Files show a label and size, such as "图片  " plus the
        // size for a .jpg name. The apk check affects only this label, not the icon.
        String info = directory ? "文件夹"
                : (AppHelpers.isApkFile(title) ? "应用安装包"
                : AppHelpers.isVideoFile(title) ? "视频" : AppHelpers.isImageFile(title)
                ? "图片" : "文件") + "  " + StorageFiles.formatSize(size);
        text.addView(app.createDimmedText(info, 10));
        row.setContentDescription(title);
        // Only image names get thumbnails. The cache key is the archive path or the file location
        // string.
        if (!AppHelpers.isImageFile(item instanceof DiagnosticArchive ? ((DiagnosticArchive) item).name : ((FileEntry) item).name)) {
            return row;
        }
        String key = item instanceof DiagnosticArchive
                ? ((DiagnosticArchive) item).id : String.valueOf(((FileEntry) item).file != null ? ((FileEntry) item).file : ((FileEntry) item).uri);
        Bitmap cached = (Bitmap) page.thumbnailCache.get(key);
        if (cached != null) {
            icon.setPadding(0, 0, 0, 0);
            icon.setImageBitmap(cached);
            return row;
        }
        // On a cache miss the row is returned with the placeholder, and a RevisionTask queued with
        // this icon fills it in later.
        page.worker.execute(new app.dialog.DispatchTask(page, item, key, icon, 7));
        return row;
    }
}
