/*
 * Runs the app-management actions of an apps panel. These are the confirmation sheets for hiding,
 * cover reset, uninstall and boot autostart, the rename sheet with its phone QR code, and the
 * follow-up steps those actions queue. One class serves every action, and kind picks the branch.
 * Some branches create new instances with other kinds as callbacks: kind 0 queues the default
 * branch on the host's executor, kind 3 hands kind 6 to the cover sheet, and kind 1 stores kind 7
 * in the rename controller. The host's loading flag is shared: kind 0 sets it, kind 7 clears it,
 * and kinds 0 and 2 do nothing while it is set.
 */
package app.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DispatchTask;
import app.ui.TagKeys;

import org.json.JSONException;
import org.json.JSONObject;

// Runs one of the app-management actions of an AppsPanel; kind selects the action.
public final class AppActionTask implements Runnable {
  public final AppsPanel host;
  public final AppEntry2 item;
  /**
   * Selects the branch in run; 0 to 8 have their own cases, and any other value, such as the 9
   * queued by kind 0, runs the default restore branch.
   */
  public final int kind;

  public AppActionTask(AppsPanel host, AppEntry2 item, int kind) {
    this.kind = kind;
    this.host = host;
    this.item = item;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        // loading is set before the background task is queued, so repeated presses while it runs are
        // ignored.
        if (!host.loading) {
          host.loading = true;
          host.renderDetail();
          host.executor.execute(new AppActionTask(host, item, 9));
        }
        break;
      case 1: {
        QrDockController controller = host.qrDock;
        AppActionTask onRenamed = new AppActionTask(host, item, 7);
        PairingManager server = controller.connection;
        HostActivity activity = controller.context;
        // The rename sheet is built only when the controller has none, so a second press while it
        // is showing does nothing.
        if (controller.sheet == null) {
          controller.appName = item.packageName;
          // Custom names are a JSON object keyed by package name, stored under "app-names" in the
          // "dock" preferences. A missing entry gives an empty label, while unparsable JSON aborts
          // with IllegalStateException.
          SharedPreferences preferences = activity.getSharedPreferences("dock", 0);
          String packageName = controller.appName;
          String customName;
          try {
            customName = new JSONObject(preferences.getString("app-names", "{}")).optString(packageName, "");
          } catch (JSONException e) {
            throw new IllegalStateException("应用名称设置无法读取", e);
          }
          controller.label = customName;
          // The kind 7 task kept here is the step whose branch clears loading, scrolls back to the
          // renamed app and shows a notice.
          controller.state = onRenamed;
          // Records the view that had focus before the sheet opens.
          controller.focusView = activity.getCurrentFocus();
          controller.sheet = new SheetDialog(activity, "重命名应用", null);
          controller.sheet.addCloseButton("关闭", new ControllerActionTask(controller, 2));
          controller.sheet.applyFixedSize(380.0F, 500.0F);
          controller.sheet.dialog.setOnDismissListener(new DismissHandler3(2, controller));
          controller.sheet.addMessage(item.activityName);
          // The original label is added only when a custom name exists; an empty stored name means
          // the app still uses its own.
          if (!controller.label.isEmpty()) {
            controller.sheet.addMessage("原名称：" + item.label);
          }
          LinearLayout layout = activity.createRow();
          // Gravity 16 is Gravity.CENTER_VERTICAL, which keeps the QR image and the text column
          // aligned.
          layout.setGravity(16);
          controller.qrImage = new RoundedImageView(activity, activity.uiScale);
          controller.qrImage.setContentDescription("手机重命名应用二维码");
          controller.qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
          layout.addView(controller.qrImage, new LinearLayout.LayoutParams(activity.toPixels(120.0F), activity.toPixels(120.0F)));
          ViewGroup column = activity.createColumn();
          column.addView(activity.createTextView("请用手机扫码修改应用名称", 14));
          column.addView(activity.createDimmedText("手机与电视连接同一局域网", 11));
          column.addView(controller.statusText = activity.createDimmedText("正在生成二维码…", 11));
          // Width 0 with weight 1 lets the text column take the rest of the row; -2 is
          // WRAP_CONTENT.
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
          params.leftMargin = activity.toPixels(18.0F);
          layout.addView(column, params);
          controller.sheet.contentLayout.addView(layout);
          SheetDialog sheet = controller.sheet;
          controller.hintView = sheet.addButtonToBar("重新连接", new ActionRunnable9(server, 0));
          // The reconnect button starts hidden, since 8 is View.GONE.
          controller.hintView.setVisibility(8);
          // Both listeners are registered and connecting is started before refresh paints the
          // first state of the sheet.
          controller.prefs.registerOnSharedPreferenceChangeListener(controller.prefChangeListener);
          ControllerActionTask listener = controller.preferenceListener;
          server.queued.add(listener);
          server.startConnecting();
          controller.refresh();
          SheetDialog shown = controller.sheet;
          shown.show(shown.root.findViewWithTag("sheet-close"));
        }
        break;
      }
      case 2:
        if (!host.loading) {
          // Hiding is refused with one shared error when the host says the app cannot be hidden or
          // when a child-mode rule is active for the package.
          if (!host.canHideApp(item) || new ChildModeStore(host, 1).getRuleOrDefault(item.packageName).isActive(false)) {
            host.showError("此应用必须保留或已不可用");
          } else {
            DesktopBackupManager dialog = host.openSheet("隐藏应用？");
            SheetDialog sheet = (SheetDialog) dialog.owner;
            AppHelpers.buildAppRow(host.activity, sheet, item.packageName, item.activityName, "隐藏此应用在 Quiet TV 桌面上的入口。\n应用和数据保留，可在“管理应用 → 隐藏应用”中恢复显示。", false);
            DialogDismissTask2 action = new DialogDismissTask2((FocusAwareDialog) dialog.store, 0);
            AlphaFadeView cancel = sheet.addButtonToBar("取消", action);
            // Cancel only dismisses the sheet; the confirm button carries a SyncTask in mode 0,
            // where the cover reset in kind 4 uses mode 1.
            AlphaFadeView confirm = sheet.addButtonToBar("确认隐藏", new SyncTask(host, dialog, item, 0));
            AppHelpers.styleConfirmButtons(host.activity, sheet, cancel, confirm, false);
            dialog.attachView(cancel);
          }
        }
        break;
      case 3:
        // The kind 6 task is the cover sheet's callback and reports the changed cover to the host.
        host.coverSheet.show(item.packageName, item.activityName, new AppActionTask(host, item, 6));
        break;
      case 4: {
        DesktopBackupManager dialog = host.openSheet("恢复默认封面？");
        AppHelpers.buildAppRow(host.activity, (SheetDialog) dialog.owner, item.packageName, item.activityName, "恢复应用自带封面，移除当前自定义封面。\n应用数据保留。", false);
        DialogDismissTask2 action = new DialogDismissTask2((FocusAwareDialog) dialog.store, 0);
        SheetDialog sheet = (SheetDialog) dialog.owner;
        AlphaFadeView cancel = sheet.addButtonToBar("取消", action);
        AlphaFadeView confirm = sheet.addButtonToBar("恢复默认封面", new SyncTask(host, dialog, item, 1));
        AppHelpers.styleConfirmButtons(host.activity, sheet, cancel, confirm, false);
        dialog.attachView(cancel);
        break;
      }
      case 5: {
        DesktopBackupManager dialog = host.openSheet("卸载应用？");
        // Unlike hide and cover reset, uninstall passes true to both buildAppRow and
        // styleConfirmButtons, and its confirm task also receives the cancel button.
        AppHelpers.buildAppRow(host.activity, (SheetDialog) dialog.owner, item.packageName, item.activityName, OperationExecutor.getActionDescription(item, AppAction.UNINSTALL), true);
        DialogDismissTask2 action = new DialogDismissTask2((FocusAwareDialog) dialog.store, 0);
        SheetDialog sheet = (SheetDialog) dialog.owner;
        AlphaFadeView cancel = sheet.addButtonToBar("取消", action);
        AlphaFadeView confirm = sheet.addButtonToBar("确认卸载", new DispatchTask(host, item, dialog, cancel, 1));
        AppHelpers.styleConfirmButtons(host.activity, sheet, cancel, confirm, true);
        dialog.attachView(cancel);
        break;
      }
      case 6:
        host.onCoverChanged(item.packageName);
        break;
      case 7: {
        String packageName = item.packageName;
        // Loading is cleared even when the panel is detached or another app is selected, so kinds
        // 0 and 2 are not left blocked. The list and focus work below runs only for the
        // still-selected app.
        host.loading = false;
        if (host.attached && host.selectedPackage.equals(packageName)) {
          // Scrolls to the first visible entry with this package; if none matches, the list stays
          // where it is.
          for (int itemIndex = 0; itemIndex < host.visibleApps.size(); itemIndex++) {
            if (((AppEntry2) host.visibleApps.get(itemIndex)).packageName.equals(packageName)) {
              host.listView.scrollToPosition(itemIndex);
              break;
            }
          }
          // Focus moves to the rename button, found by its tag, only when the detail pane contains
          // one.
          View actionButton = host.detailContainer.findViewWithTag("app-action-重命名");
          if (actionButton != null) {
            actionButton.requestFocusFromTouch();
          }

          host.showNotice("名称已更新");
        }
        break;
      }
      case 8: {
        String packageName = item.packageName;
        ChildModeStore store = new ChildModeStore(host, 0);
        // An app that is already the boot app opens the autostart sheet instead, and an app with
        // no launch intent is rejected with a toast.
        if (packageName.equals(store.getBootPackage())) {
          host.showAutostartSheet();
        } else if (store.launchIntentFor(packageName) == null) {
          host.showToast("此应用暂不可用，请重新选择。");
        } else {
          String label;
          // Falls back to the package name when the package manager no longer knows the package.
          try {
            label = host.getPackageManager()
                .getApplicationLabel(host.getPackageManager().getApplicationInfo(packageName, 0)).toString();
          } catch (PackageManager.NameNotFoundException e) {
            label = packageName;
          }
          DesktopBackupManager dialog = host.openSheet("设为开机自启？");
          SheetDialog sheet = (SheetDialog) dialog.owner;
          // Appends a note that depends on the current setting: HDMI boot will be turned off,
          // nothing when no boot app is set, or else the current autostart app that will be
          // replaced.
          dialog.showMessage(TagKeys.join("开机或待机唤醒进入 Quiet TV 后，将自动打开 ", label, "。")
              .append(store.isHdmiBoot() ? "将关闭开机自动看电视。"
                  : store.getBootPackage().isEmpty() ? ""
                  : "将替换当前自启应用：" + store.getDisplayLabel() + "。")
              .toString());
          TextView hint = host.activity.createTextView("按 HOME 返回不重复，儿童模式限制仍然有效。", 11);
          host.styleText(hint, 10.848F, 17.9F, -1275068417);
          ((LinearLayout) dialog.source).addView(hint, new LinearLayout.LayoutParams(-1, -2));
          AlphaFadeView cancel = sheet.addButtonToBar("取消", new DialogDismissTask2((FocusAwareDialog) dialog.store, 0));
          sheet.addButtonToBar("开启", new ActionRunnable3(host, store, packageName, label, dialog))
              .setBackgroundDrawable(new RoundedDrawable(host.density, 999.0F, 999.0F, 704643071, 1308622847, false, false));
          dialog.attachView(cancel);
        }
        break;
      }
      default: {
        // Runs on the executor after kind 0 queues it, and always posts a ResultTask. Any
        // exception therefore leaves restored false with the generic retry message.
        boolean restored = false;
        String message = "无法恢复显示，请重试";
        try {
          HomePrefs hiddenApps = new HomePrefs(host, 1);
          // Restoring goes ahead only if the app is still hidden, has no active child-mode rule,
          // and passes isGameApp. Any other case reports that the app state has changed.
          if (hiddenApps.isHidden(item.packageName) && !new ChildModeStore(host, 1).getRuleOrDefault(item.packageName).isActive(false)) {
            if (QuietTvUtils.isGameApp(host.getPackageManager().getApplicationInfo(item.packageName, 0))) {
              String packageName = item.packageName;
              // Computed before unhideApp, so the check sees the dock before the restore. A stored
              // index of 3 (optInt gives -1 when absent) with 8 docked apps and a limit of 8 makes
              // homeFull true and selects the second-screen message.
              boolean homeFull = hiddenApps.getHiddenApps().optInt(packageName, -1) >= 0
                  && new ChildModeStore(host, 2).loadDockPackages().size() >= new ChildModeStore(host, 2).getDockLimit();
              restored = hiddenApps.unhideApp(item.packageName);
              message = restored ? homeFull
                  ? "已恢复到第二屏，首页已满"
                  : "已恢复显示"
                  : "保存失败，请重试";
            } else {
              message = "应用状态已变化，请刷新后重试";
            }
          } else {
            message = "应用状态已变化，请刷新后重试";
          }
        } catch (Exception e) {
          // the default failure message is reported
        }
        host.postToUi(new ResultTask(host, restored, message, 1));
        break;
      }
    }
  }
}
