package androidx.exifinterface.media;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for androidx.exifinterface's ExifInterface, reduced to the image orientation: it
 * reads the EXIF Orientation tag of a JPEG (or other EXIF-carrying image) through the platform's
 * android.media.ExifInterface, and says whether the stored image is mirrored and by how many
 * degrees (clockwise) it must be turned, after mirroring, to show upright.
 */
public class ExifInterface {

    public static final String TAG_ORIENTATION = "Orientation";
    public static final int ORIENTATION_NORMAL = 1;
    public static final int ORIENTATION_FLIP_HORIZONTAL = 2;
    public static final int ORIENTATION_ROTATE_180 = 3;
    public static final int ORIENTATION_FLIP_VERTICAL = 4;
    public static final int ORIENTATION_TRANSPOSE = 5;
    public static final int ORIENTATION_ROTATE_90 = 6;
    public static final int ORIENTATION_TRANSVERSE = 7;
    public static final int ORIENTATION_ROTATE_270 = 8;

    private final int orientation;

    public ExifInterface(File file) throws IOException {
        android.media.ExifInterface platform = new android.media.ExifInterface(file.getAbsolutePath());
        orientation = platform.getAttributeInt(TAG_ORIENTATION, ORIENTATION_NORMAL);
    }

    /** True when the image is stored mirrored left to right (before any turn). */
    public boolean isFlipped() {
        switch (orientation) {
            case ORIENTATION_FLIP_HORIZONTAL:
            case ORIENTATION_FLIP_VERTICAL:
            case ORIENTATION_TRANSPOSE:
            case ORIENTATION_TRANSVERSE:
                return true;
            default:
                return false;
        }
    }

    /** Clockwise turn, in degrees, that shows the (unmirrored) image upright. */
    public int getRotationDegrees() {
        switch (orientation) {
            case ORIENTATION_ROTATE_90:
            case ORIENTATION_TRANSVERSE:
                return 90;
            case ORIENTATION_ROTATE_180:
            case ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ORIENTATION_ROTATE_270:
            case ORIENTATION_TRANSPOSE:
                return 270;
            default:
                return 0;
        }
    }
}
