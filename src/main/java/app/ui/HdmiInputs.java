package app.ui;

import android.content.Context;

import java.util.List;

/**
 * XGIMI stage of the vendor input enumeration (PackageVersions.enumerateSources). Its items would
 * carry "xgimi:" actions with a launch intent, but the vendor's source SDK is not part of this
 * tree, so the stage always reports the SDK as unavailable and the enumeration moves on to the
 * next helper.
 */
public final class HdmiInputs {
    private HdmiInputs() {
    }

    public static List listHdmiInputs(Context context) throws ClassNotFoundException {
        throw new ClassNotFoundException("XGIMI input source SDK is not available");
    }
}
