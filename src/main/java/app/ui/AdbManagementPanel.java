/*
 * Builds and runs a modal sheet that shows the ADB connection state held by the shared AdbLink
 * instance, with check, connect/disconnect and close buttons. show() creates the dialog once. It
 * lays out a status row, a detail text and a card of two label/value rows made by addInfoRow, then
 * links D-pad focus among the three buttons by id. Finally it adds statusListener to the manager's
 * listener list. refreshStatus rereads every shown value from the manager on each call. It needs
 * the views that show() creates, and it returns early while dialog is null.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;

import java.util.concurrent.CopyOnWriteArrayList;

// ADB 管理面板
public final class AdbManagementPanel {
    public final AppManagementActivity activity;
    public final FocusTask2 focusTask;
    public final AdbLink adbManager;

    /**
     * Stays null until the first show(); show() and refreshStatus() both test it to decide whether
     * the panel's views exist.
     */
    public SheetDialog dialog;
    public AlphaFadeView primaryButton;
    public AlphaFadeView checkButton;
    public AlphaFadeView closeButton;
    public ImageView statusIcon;
    public TextView statusTitle;
    public TextView statusDetail;
    public TextView debugValue;
    public TextView portValue;
    /**
     * Set once the registration block at the end of show() has run, so later passes skip adding
     * the listener again.
     */
    public boolean listening;
    /**
     * Listener tagged 0 and bound to this panel; it is the object added to the manager's
     * listeners, through addIfAbsent, so it appears there at most once.
     */
    public final TaggedValue statusListener = new TaggedValue(0, this);

    public AdbManagementPanel(AppManagementActivity activity, FocusTask2 focusTask) {
        this.activity = activity;
        this.focusTask = focusTask;
        // Uses the single AdbLink returned by getInstance instead of creating a separate manager.
        this.adbManager = AdbLink.getInstance(activity);
    }

    /**
     * Appends one 34dp-high row to column: a weighted label that fills the left side and a
     * wrap-content, end-aligned value view. It returns the value view so the caller can keep it;
     * refreshStatus later writes into the two views kept this way.
     */
    public final TextView addInfoRow(LinearLayout column, String label) {
        HostActivity host = this.activity;
        LinearLayout row = host.createRow();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(
                host.createTextView(label, 13),
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView value = host.createTextView("", 13);
        value.setGravity(Gravity.END);
        row.addView(value, new LinearLayout.LayoutParams(-2, -2));
        column.addView(row, new LinearLayout.LayoutParams(-1, host.toPixels(34.0F)));
        return value;
    }

    public final void refreshStatus() {
        final AdbLink manager = this.adbManager;
        // Every view field below is created only in show(), so they are all null until then.
        if (this.dialog == null) {
            return;
        }
        int state = manager.getState();
        this.statusTitle.setText(manager.getStatusTitle());
        // While the manager is waiting, a second line with the remaining seconds is appended to
        // the detail text.
        this.statusDetail.setText(manager.getStatusDetail()
                + (manager.isWaiting() ? "\n剩余等待 " + manager.getRemainingSeconds() + " 秒" : ""));
        this.debugValue.setText(manager.getSystemDebugText());
        TextView portView = this.portValue;
        AdbSession session = (AdbSession) manager.session;
        // The live session's port is used only while connected. If not connected, or if the port
        // is 0 or less, the saved "port" preference is shown, with 5555 as its default; for
        // example, a disconnected link with no saved port shows 5555.
        int port;
        if (session.isConnected()) {
            port = session.port;
        } else {
            port = 0;
        }
        if (port <= 0) {
            port = ((SharedPreferences) manager.prefs).getInt("port", 5555);
        }
        portView.setText(String.valueOf(port));
        int color;
        // Maps the status kind to one colour, used for both the title text and the icon; any kind
        // other than the four listed gets the default colour.
        switch (manager.getStatusKind()) {
            case "success":
                color = -13577896;
                break;
            case "progress":
                color = -16087809;
                break;
            case "warning":
                color = -11930;
                break;
            case "error":
                color = -25953;
                break;
            default:
                color = -1275068417;
                break;
        }
        this.statusTitle.setTextColor(color);
        String iconName;
        // State 3 decides the icon before the status kind is looked at. Otherwise progress and
        // error get their own icons, and every other case, including warning, uses the fallback
        // icon.
        if (state == 3) {
            iconName = "circle-check";
        } else if (manager.getStatusKind().equals("progress")) {
            iconName = "loader-circle";
        } else if (manager.getStatusKind().equals("error")) {
            iconName = "circle-exclamation-point";
        } else {
            iconName = "unplug";
        }
        VectorIcon icon = new VectorIcon(iconName);
        icon.setColor(color);
        this.statusIcon.setImageDrawable(icon);
        // State 3 offers disconnect, state 2 offers cancel, and any other state offers connect;
        // the check button is disabled only in state 2.
        this.primaryButton.setText(state == 3 ? "断开连接" : (state == 2 ? "取消连接" : "连接 ADB"));
        this.checkButton.setEnabled(state != 2);
    }

    public final void show() {
        // Returns at once when a dialog already exists, so repeated calls never stack sheets.
        if (this.dialog != null) {
            return;
        }
        HostActivity host = this.activity;
        this.dialog = new SheetDialog(host, "ADB 管理", null);
        this.dialog.markLayoutPending(440.0F, 560.0F);
        // Each button action is an ActionRunnable7 holding this panel and an index: 0 for close, 1
        // for check, 2 for the primary button.
        AlphaFadeView closeButton = this.dialog.addCloseButton("关闭", new ActionRunnable7(this, 0));
        this.closeButton = closeButton;
        // Left and right focus on the close button point back to itself, so horizontal D-pad
        // presses cannot leave it.
        closeButton.setNextFocusLeftId(closeButton.getId());
        this.closeButton.setNextFocusRightId(this.closeButton.getId());

        LinearLayout statusRow = host.createRow();
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        this.statusIcon = new ImageView(host);
        statusRow.addView(
                this.statusIcon,
                new LinearLayout.LayoutParams(host.toPixels(30.0F), host.toPixels(30.0F)));
        this.statusTitle = host.createTextView("", 24);
        this.statusTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        titleParams.leftMargin = host.toPixels(14.0F);
        statusRow.addView(this.statusTitle, titleParams);
        host.addSpacer(this.dialog.contentLayout, 12.0F);
        this.dialog.contentLayout.addView(statusRow);
        host.addSpacer(this.dialog.contentLayout, 4.0F);
        this.statusDetail = host.createDimmedText("", 13);
        this.statusDetail.setLineSpacing(host.toPixels(4.0F), 1.0F);
        this.dialog.contentLayout.addView(this.statusDetail);
        host.addSpacer(this.dialog.contentLayout, 18.0F);

        LinearLayout card = host.createColumn();
        card.setPadding(
                host.toPixels(16.0F),
                host.toPixels(4.0F), host.toPixels(16.0F), host.toPixels(4.0F));
        card.setBackgroundDrawable(
                host.createGradientBackground(10.0F, 234881023, 234881023, 536870911));
        this.debugValue = addInfoRow(card, "系统调试");
        View separator = new View(host);
        separator.setBackgroundColor(536870911);
        card.addView(separator, new LinearLayout.LayoutParams(-1, host.toPixels(0.5F)));
        this.portValue = addInfoRow(card, "连接端口");
        this.dialog.contentLayout.addView(card);
        host.addSpacer(this.dialog.contentLayout, 18.0F);

        TextView note = host.createDimmedText("断开后暂停自动重连，需要时可再次连接。", 12);
        note.setLineSpacing(host.toPixels(4.0F), 1.0F);
        this.dialog.contentLayout.addView(note);

        AlphaFadeView checkButton = this.dialog.addButtonToBar("检查状态", new ActionRunnable7(this, 1));
        this.checkButton = checkButton;
        checkButton.setTag("adb-check");
        // The focus links below refer to views by id, so each bar button gets a generated id
        // first.
        checkButton.setId(View.generateViewId());
        AlphaFadeView primaryButton = this.dialog.addButtonToBar("连接 ADB", new ActionRunnable7(this, 2));
        this.primaryButton = primaryButton;
        primaryButton.setTag("adb-primary");
        primaryButton.setId(View.generateViewId());

        // Down from close goes to primary, and up from either bar button returns to close. Down on
        // a bar button stays put. Left and right move between check and primary, and each end
        // points to itself, so focus neither wraps nor leaves the bar.
        this.closeButton.setNextFocusDownId(this.primaryButton.getId());
        this.checkButton.setNextFocusUpId(this.closeButton.getId());
        this.primaryButton.setNextFocusUpId(this.closeButton.getId());
        this.checkButton.setNextFocusDownId(this.checkButton.getId());
        this.primaryButton.setNextFocusDownId(this.primaryButton.getId());
        this.checkButton.setNextFocusLeftId(this.checkButton.getId());
        this.checkButton.setNextFocusRightId(this.primaryButton.getId());
        this.primaryButton.setNextFocusLeftId(this.checkButton.getId());
        this.primaryButton.setNextFocusRightId(this.primaryButton.getId());
        // Dismissal of the underlying dialog is handed to a DismissHandler3 tagged 0 and bound to
        // this panel.
        this.dialog.dialog.setOnDismissListener(new DismissHandler3(0, this));
        // Views are filled before the sheet appears, and the primary button is handed to
        // dialog.show.
        this.refreshStatus();
        this.dialog.show(this.primaryButton);
        // Registration runs after the sheet is shown. If the manager is already waiting,
        // scheduleTick is called as well, and the views are then refreshed again.
        if (this.dialog != null && !this.listening) {
            AdbLink manager = this.adbManager;
            ((CopyOnWriteArrayList) manager.listeners).addIfAbsent(this.statusListener);
            if (manager.isWaiting()) {
                manager.scheduleTick();
            }
            this.listening = true;
            this.refreshStatus();
        }
    }
}
