/*
 * Carries an owner, a request token, a payload and a mode, in that constructor order. The payload
 * must be a String for mode 0 and a GeoResult otherwise, or the casts in call fail.
 */
package app.ui;

import android.widget.EditText;

import java.util.concurrent.Callable;

/** 在界面线程应用后台收到的文字或地区；请求已过期或界面已关闭时返回 false。 */
public final class UiUpdateCallable implements Callable {
    /**
     * Mode 0 updates an GreetingDialog text field; any other mode applies a RegionPicker
     * region.
     */
    public final int mode;
    public final Object owner;
    public final int token;
    public final Object payload;

    public UiUpdateCallable(Object obj, int i, Object obj2, int i2) {
        this.mode = i2;
        this.owner = obj;
        this.token = i;
        this.payload = obj2;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.mode) {
            case 0:
                GreetingDialog model = (GreetingDialog) this.owner;
                int i = this.token;
                String str = (String) this.payload;
                // A token that no longer equals requestId means a newer request has started, so
                // this older text is discarded. The same happens when the preview or dialog is
                // gone or the activity is finishing.
                if (i != model.requestId || model.previewPanel == null || model.dialog == null || model.activity.isFinishing()) {
                    return Boolean.FALSE;
                }
                // Puts the caret after the received text, resets the preview and shows a localized
                // status line with its icon.
                model.inputField.setText(str);
                EditText editText = model.inputField;
                editText.setSelection(editText.length());
                model.resetPreview(true);
                model.inputField.requestFocusFromTouch();
                model.statusText.setText(model.localize("文字已接收，请保存", "Text received. Select Save to apply."));
                Toaster.applyStatusIcon(model.statusText, 4);
                model.statusText.setVisibility(0);
                return Boolean.TRUE;
            default:
                RegionPicker model2 = (RegionPicker) this.owner;
                int i2 = this.token;
                GeoResult geoResult = (GeoResult) this.payload;
                // Applies the same staleness test, against generation and the two adapters.
                if (i2 != model2.generation || model2.connectionAdapter == null || model2.listAdapter == null || model2.activity.isFinishing()) {
                    return Boolean.FALSE;
                }
                // Selects the region, clears the search box, marks the picker online and closes
                // the connection dialog, then asks the activity to show the localized notice.
                model2.selectRegion(geoResult);
                model2.searchBox.setText("");
                model2.online = true;
                model2.connectionAdapter.dialog.dismiss();
                model2.activity.requestThumbnail(model2.localize("地区已接收，请保存", "Location received. Select Save to apply."));
                return Boolean.TRUE;
        }
    }
}
