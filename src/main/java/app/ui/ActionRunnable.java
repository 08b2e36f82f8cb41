/*
 * Runs one of several actions on a RegionPicker screen, chosen by the integer code given at
 * construction. Codes 0 to 2 open a popup for the province, city or district view, and each popup
 * lists the repository children of the level above it. Code 4 builds the phone-input sheet once,
 * with a text column and a QR image, and that sheet's two buttons are wired back to this class as
 * codes 7 and 8. Other codes run search, dismiss a dialog, save the selected district or refresh
 * the screen, working only through fields the screen exposes.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;

public final class ActionRunnable implements Runnable {

    /**
     * The case codes are fixed by whoever builds this object; for example, case 4 creates
     * instances with 7 and 8 for the sheet's buttons.
     */
    public final int action;

    public final RegionPicker screen;

    public ActionRunnable(RegionPicker screen, int action) {
        this.action = action; this.screen = screen;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Case 0 asks for the children of the empty id and needs no earlier choice. Cases
                // 1 and 2 read selectedProvince and selectedCity, so they depend on those having
                // been set first.
                screen.showPopup(
                    screen.provinceView,
                    screen.repository.getChildren(""),
                    new IndexedRef(screen, 4));
                break;
            case 1:
                screen.showPopup(
                    screen.cityView,
                    screen.repository.getChildren(
                        screen.selectedProvince.id),
                    new IndexedRef(screen, 2));
                break;
            case 2:
                screen.showPopup(
                    screen.districtView,
                    screen.repository.getChildren(screen.selectedCity.id),
                    new IndexedRef(screen, 3));
                break;
            case 3:
                screen.search(true);
                break;
            case 4:
                HostActivity qrConfigActivity =
                    screen.activity;
                // The sheet is built only while connectionAdapter is null, so a repeated action 4
                // does nothing until that field is null again.
                if (screen.connectionAdapter == null) {
                    screen.hideKeyboard();
                    // online is cleared before the sheet's first refresh() call at the end of this
                    // branch.
                    screen.online = false;
                    String title = screen.localize("手机扫码输入", "Phone input");
                    screen.connectionAdapter = new SheetDialog(
                            qrConfigActivity, title, null);
                    ViewGroup qrRow = qrConfigActivity.createRow();
                    LinearLayout left = qrConfigActivity.createColumn();
                    TextView guide = qrConfigActivity.createTextView(
                            screen.localize(
                                    "手机与电视连接同一局域网\n"
                                            + "扫码搜索地区，发送后在电视保存",
                                    "Connect your phone to the TV’s local network.\n"
                                            + "Search a location, then save it on TV."),
                            13);
                    guide.setLineSpacing(qrConfigActivity.toPixels(6f), 1f);
                    left.addView(guide);
                    qrConfigActivity.addSpacer(left, 14f);
                    // statusView, detailView and hintView are stored on the screen so that code
                    // outside this branch can update them. The column takes all spare row width
                    // through width 0 and weight 1.
                    left.addView(screen.statusView = qrConfigActivity.createTextView("", 14));
                    qrConfigActivity.addSpacer(left, 6f);
                    left.addView(screen.detailView = qrConfigActivity.createTextView("", 13));
                    qrConfigActivity.addSpacer(left, 12f);
                    left.addView(screen.hintView = qrConfigActivity.createDimmedText(
                            screen.localize("也可打开地址，输入电视上的连接码",
                                    "Or open the address and enter the TV code"), 11));
                    qrRow.addView(left,
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                    // The QR image is a square 240 units wide, converted through toPixels, with 8
                    // units of padding on each side and a 22-unit gap from the text column.
                    screen.imageView = new RoundedImageView(
                            qrConfigActivity, qrConfigActivity.uiScale);
                    screen.imageView.setContentDescription(screen.localize("天气地区输入二维码", "Weather location input QR code"));
                    screen.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    screen.imageView.setPadding(qrConfigActivity.toPixels(8f),
                            qrConfigActivity.toPixels(8f),
                            qrConfigActivity.toPixels(8f),
                            qrConfigActivity.toPixels(8f));
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                            qrConfigActivity.toPixels(240f), qrConfigActivity.toPixels(240f));
                    imageParams.leftMargin = qrConfigActivity.toPixels(22f);
                    qrRow.addView(screen.imageView, imageParams);
                    screen.connectionAdapter.contentLayout.addView(qrRow);
                    // Reconnect runs action 7, a refresh, and is also kept as screen.errorView;
                    // the back button runs action 8, which dismisses this sheet.
                    AlphaFadeView done = screen.connectionAdapter.addButtonToBar(
                            screen.localize("重新连接", "Reconnect"), new ActionRunnable(screen, 7));
                    screen.errorView = done;
                    AlphaFadeView qrBack = screen.connectionAdapter.addButtonToBar(
                            screen.localize("返回选择", "Back to selection"),
                            new ActionRunnable(screen, 8));
                    screen.connectionAdapter.dialog.setOnDismissListener(new DismissHandler3(16, screen));
                    // An open list dialog is hidden rather than dismissed, so its dialog object
                    // stays intact behind the sheet.
                    if (screen.listAdapter != null) {
                        screen.listAdapter.dialog.hide();
                    }
                    // The window width of 610 units is set after show(), so it applies to the
                    // window that is now shown.
                    screen.connectionAdapter.show(qrBack);
                    screen.connectionAdapter.dialog.getWindow()
                            .setLayout(qrConfigActivity.toPixels(610f), ViewGroup.LayoutParams.WRAP_CONTENT);
                    screen.refresh();
                }
                break;
            case 5:
                screen.listAdapter.dialog.dismiss();
                break;
            case 6:
                AppManagementActivity saveActivity = screen.activity;
                // Saving needs a chosen district, and without one the action does nothing. The
                // listener runs and the list dialog closes only if commitSelectedPlace returns
                // without an IOException. On failure, only a warning toast appears, and the dialog
                // and selection stay as they are.
                if (screen.selectedDistrict != null) {
                    try {
                        screen.settings.commitSelectedPlace(
                            screen.selectedDistrict);
                        screen.listener.run();
                        screen.listAdapter.dialog.dismiss();
                        String saveMessage =
                            screen.localize(
                                "天气位置已保存",
                                "Weather location saved");
                        Toaster.showSuccess(
                            saveActivity,
                            saveMessage);
                    } catch (IOException ignored) {
                        String saveFailure = screen.localize(
                            "位置保存失败，本次选择已保留",
                            "Unable to save location. Your selection is retained.");
                        Toaster.showWarning(
                            saveActivity,
                            saveFailure);
                    }
                }
                break;
            case 7:
                screen.refresh();
                break;
            case 8:
                screen.connectionAdapter.dialog.dismiss();
                break;
            // Any code outside 0 to 8 runs search(false), unlike case 3, which passes true.
            default:
                screen.search(false);
                break;
        }
    }
}
