/*
 * Works out which management actions (disable, enable, uninstall, restore) a package may take, and
 * runs one of them over an ADB session. getAvailableActions filters candidates through
 * getProtectionReason, device rules and the session's command capabilities. executeAction re-reads
 * the package, checks that list again, runs one shell command and reads the resulting state back.
 * Each run appends JSON lines to app-operations.jsonl through writeAuditLog, and findDisableRecord
 * scans that file so ENABLE can restore the setting saved before a DISABLE. The static
 * operationLock lets only one executeAction run at a time across all instances.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import util.PackageNames;

public final class OperationExecutor {
	/**
	 * Static, so it serializes operations across every OperationExecutor; executeAction uses
	 * tryLock and fails at once instead of waiting.
	 */
	public static final ReentrantLock operationLock = new ReentrantLock();
	public final Context context;
	public final DeviceRules packageQuery;
	/**
	 * Filled lazily by getProtectionReason with the packages that resolve the home intent, then
	 * reused for the life of the instance; it stays null until a check gets that far.
	 */
	public HashSet launcherPackages;

	public OperationExecutor(Context context) {
		this(context, DeviceRules.loadDeviceRules(context));
	}

	public OperationExecutor(Context context, DeviceRules packageQuery) {
		this.context = context;
		this.packageQuery = packageQuery;
	}

	public final ArrayList<AppAction> getAvailableActions(AppEntry2 appInfo) {
		ArrayList actions = new ArrayList();
		// Nothing is offered unless the package passes the strict protection check, is managed and
		// is not hidden. A package the rules flag as a boot ad passes only if isBootAdVersion
		// accepts its installTime.
		if (getProtectionReason(appInfo, true).isEmpty()
				&& appInfo.managed && !appInfo.hidden
				&& (!packageQuery.isBootAd(appInfo.packageName)
						|| packageQuery.isBootAdVersion(appInfo.packageName, appInfo.installTime))) {
			boolean installed = appInfo.installed;
			if (installed) {
				boolean enabled = appInfo.enabled;
				// An enabled app with sizeKb 0 or 1 gets DISABLE, and a disabled app with sizeKb 3
				// gets ENABLE; other combinations get neither, but every installed package still
				// gets UNINSTALL.
				if (enabled && (appInfo.sizeKb == 0 || appInfo.sizeKb == 1)) {
					actions.add(AppAction.DISABLE);
				} else if (!enabled && appInfo.sizeKb == 3) {
					actions.add(AppAction.ENABLE);
				}
				actions.add(AppAction.UNINSTALL);
			} else {
				// An uninstalled package can only be offered RESTORE, and only when it is
				// recoverable.
				if (appInfo.recoverable) {
					actions.add(AppAction.RESTORE);
				}
			}
			// Drop actions the device commands or local rules do not support
			Iterator it = actions.iterator();
			while (it.hasNext()) {
				AppAction action = (AppAction) it.next();
				// Ordinals 0 to 3 each map to one command capability in appInfo.status; any other
				// ordinal is removed.
				boolean supported = appInfo.status.hasDisableUser;
				switch (action.ordinal()) {
					case 0:
						supported = appInfo.status.hasDisableUser;
						break;
					case 1:
						supported = appInfo.status.hasEnable && appInfo.status.hasDisableUser;
						break;
					case 2:
						supported = appInfo.status.hasUninstall;
						break;
					case 3:
						supported = !appInfo.status.installExistingCommand.isEmpty();
						break;
					default:
						supported = false;
						break;
				}
				// Preinstalled packages also need a rule entry for the action itself. DISABLE is
				// dropped when there is no default-state command and sizeKb is 0, since ENABLE
				// could not return to that state, and for preinstalled packages without an ENABLE
				// rule. Uninstalling a preinstalled package requires that it can be restored.
				if (!supported || (appInfo.preinstalled && !packageQuery.hasAction(appInfo.packageName, action.name()))
						|| (action == AppAction.DISABLE && ((!appInfo.status.hasDefaultState && appInfo.sizeKb == 0)
								|| (appInfo.preinstalled && !packageQuery.hasAction(appInfo.packageName, "ENABLE"))))
						|| (action == AppAction.UNINSTALL && appInfo.preinstalled
								&& (!appInfo.recoverable || appInfo.status.installExistingCommand.isEmpty()
										|| !packageQuery.hasAction(appInfo.packageName, "RESTORE")))) {
					// Iterator.remove filters the list in place without a
					// ConcurrentModificationException.
					it.remove();
				}
			}
		}
		return actions;
	}

	// Returns the state saved by the latest matching DISABLE record on this build, or null
	public final JSONObject findDisableRecord(AppEntry2 appInfo, int userId) throws IOException {
		File file = new File(context.getFilesDir(), "app-operations.jsonl");
		if (!file.exists()) {
			return null;
		}
		JSONObject latest = null;
		// The whole log is read on each call and lines that fail to parse are skipped. Later
		// matches overwrite earlier ones, so the last match in file order wins.
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null) {
					return latest;
				}
				JSONObject entry;
				try {
					entry = new JSONObject(line);
				} catch (JSONException unused) {
					continue;
				}
				// A record counts only for the same user, package, DISABLE action and
				// Build.FINGERPRINT, and its before.versionCode must equal the current
				// installTime. The result field is not checked, so the pre-execution entry of a
				// DISABLE already qualifies.
				if (entry.optInt("user", -1) == userId && appInfo.packageName.equals(entry.optString("package"))
						&& "DISABLE".equals(entry.optString("action"))
						&& Build.FINGERPRINT.equals(entry.optString("fingerprint"))) {
					JSONObject before = entry.optJSONObject("before");
					if (before != null && before.optLong("versionCode", -1L) == appInfo.installTime) {
						latest = before;
					}
				}
			}
		}
	}

	public final String executeAction(AdbSession adbSession, AppEntry2 appInfo, AppAction appAction, Callable callable) throws Exception {
		// tryLock returns false at once when another operation holds the lock; the finally below
		// unlocks only on the path where the lock was acquired.
		if (!operationLock.tryLock()) {
			throw new IOException("已有应用操作正在执行");
		}
		try {
			// Requires at least two dot-separated segments of letters, digits or underscores:
			// com.example.app passes, while android or any name with spaces or shell characters
			// fails. This keeps such characters out of the command line built below.
			if (!appInfo.packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
				throw new IOException("包名无效");
			}
			adbSession.ensureConnected();
			int userId = adbSession.userId;
			TakeoverRestorer takeoverRestorer = new TakeoverRestorer(context, 0);
			AppEntry2 findApp = takeoverRestorer.findApp(adbSession, appInfo.packageName);
			// Re-queries the package and aborts if any field that the user's choice rested on has
			// changed since appInfo was read.
			if (findApp == null || !findApp.managed || findApp.hidden || !appInfo.packageName.equals(findApp.packageName)
					|| appInfo.installTime != findApp.installTime || appInfo.preinstalled != findApp.preinstalled
					|| appInfo.installed != findApp.installed || appInfo.sizeKb != findApp.sizeKb) {
				throw new IOException("应用状态已变化，请刷新后重新确认");
			}
			// Availability is recomputed from the fresh findApp with a new executor, so the device
			// rules are loaded again from the context.
			if (!new OperationExecutor(context).getAvailableActions(findApp).contains(appAction)) {
				throw new IOException("本机规则或系统能力不允许此操作");
			}
			// Defaults to 1. For ENABLE, a matching DISABLE record replaces it with the saved
			// enabledSetting: 0 selects defaultStateCommand, while 1 or no record selects
			// enableCommand. Any other saved value is rejected.
			int targetSetting = 1;
			JSONObject findDisableRecord = findDisableRecord(findApp, userId);
			if (appAction == AppAction.ENABLE && findDisableRecord != null) {
				targetSetting = findDisableRecord.getInt("enabledSetting");
			}
			if (targetSetting != 0 && targetSetting != 1) {
				throw new IOException("恢复记录中的启用状态无效");
			}
			if (appAction == AppAction.ENABLE && targetSetting == 0 && !adbSession.commands.hasDefaultState) {
				throw new IOException("系统无法恢复原默认状态");
			}
			String command = appAction == AppAction.DISABLE ? adbSession.commands.disableUserCommand
					: appAction == AppAction.ENABLE ? targetSetting == 0 ? adbSession.commands.defaultStateCommand : adbSession.commands.enableCommand
							: appAction == AppAction.UNINSTALL ? adbSession.commands.uninstallCommand
									: adbSession.commands.installExistingCommand;
			String uuid = UUID.randomUUID().toString();
			// The pre-execution entry is written and synced before the command runs, so an
			// interrupted operation still leaves a record.
			writeAuditLog(uuid, userId, findApp, appAction, null, "执行前");
			adbSession.ensureConnected();
			// callable acts as a last gate after logging; a false result cancels before any
			// command is sent.
			if (!((Boolean) callable.call()).booleanValue()) {
				throw new InterruptedIOException("操作已取消或连接已结束");
			}
			String commandError = "";
			try {
				// Runs "<command> --user <userId> <package>". An exception only records its
				// message, because the read-back below decides success.
				adbSession.exec(command + " --user " + userId + " " + findApp.packageName);
			} catch (Exception e) {
				commandError = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			AppEntry2 after = null;
			// If the state cannot be read back, the outcome is unknown; the log says so and the
			// caller is told not to repeat the operation.
			try {
				adbSession.ensureConnected();
				after = takeoverRestorer.findApp(adbSession, findApp.packageName);
			} catch (Exception e) {
				writeAuditLog(uuid, userId, findApp, appAction, null, "结果不明");
				throw new IOException("连接中断，结果未确认。请重新连接查询，不要重复操作", e);
			}
			// Compare the package state read back after the command with the expected target state
			boolean reached = appAction == AppAction.UNINSTALL
					? findApp.preinstalled
							? after != null && after.managed && after.preinstalled && after.recoverable && !after.installed
							: after == null || !after.installed
					: after != null && after.managed && after.installed && after.installTime == findApp.installTime
							&& (appAction == AppAction.DISABLE ? after.sizeKb == 3 : appAction == AppAction.ENABLE ? after.sizeKb == targetSetting : after.preinstalled);
			// A preinstalled uninstall must leave the package recoverable and not installed, and
			// any other uninstall must leave it gone or not installed. Otherwise the package must
			// still be installed with the same installTime, with sizeKb 3 after DISABLE, sizeKb
			// equal to targetSetting after ENABLE, and preinstalled after RESTORE.
			writeAuditLog(uuid, userId, findApp, appAction, after, reached ? "已核对实际状态" : "未达到目标状态");
			if (!reached) {
				throw new IOException("操作未完成：" + commandError);
			}
			// A reached state together with a command error is still thrown, so the caller
			// refreshes instead of repeating the operation.
			if (!commandError.isEmpty()) {
				throw new IOException("已观察到目标状态，但命令报错；请刷新应用列表核对，不要重复操作");
			}
			return appAction.label.concat("成功");
		} finally {
			operationLock.unlock();
		}
	}

	/**
	 * An empty string means the package is not protected. Checks run in order and the first match
	 * wins. strict additionally locks preinstalled packages that have no rule entry.
	 */
	public final String getProtectionReason(AppEntry2 appInfo, boolean strict) {
		if (Arrays.asList("android", "com.android.systemui", "com.android.settings", "com.android.tv.settings",
				"com.android.packageinstaller", "com.google.android.packageinstaller", "com.android.permissioncontroller",
				"com.google.android.permissioncontroller").contains(appInfo.packageName)) {
			return "系统核心组件只读";
		}
		if (appInfo.packageName.equals(context.getPackageName()) || appInfo.packageName.equals("home.quiet.tv.test")) {
			return "Quiet TV 与管理验证组件只读";
		}
		if (PackageNames.isProxyPackage(appInfo.packageName)) {
			return "HOME 代理请先恢复系统原桌面，再通过系统设置处理";
		}
		if (new HomeGuardController(context, false, 1).shouldKeepPackageEnabled(appInfo.packageName, packageQuery)) {
			return "此原桌面或依赖必须保留";
		}
		// Applies only when strict is set; getAvailableActions always passes true.
		if (strict && appInfo.preinstalled && packageQuery.findAppEntry(appInfo.packageName) == null) {
			return "关键组件或用途未确认的预装包只读";
		}
		// Matches the package part of the home component: "com.x.home/.Main" protects com.x.home,
		// and the trailing slash keeps com.x from matching it.
		if (packageQuery.getHomeComponent().startsWith(appInfo.packageName + "/")) {
			return "桌面组件请通过桌面配置与恢复原桌面处理";
		}
		if (launcherPackages == null) {
			HashSet packages = new HashSet();
			for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(DesktopBackupManager.homeIntent(),
					8704)) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				if (activityInfo != null) {
					packages.add(activityInfo.packageName);
				}
			}
			launcherPackages = packages;
		}
		return launcherPackages.contains(appInfo.packageName) ? "桌面组件请通过桌面配置与恢复原桌面处理" : "";
	}

	public static JSONObject toJson(AppEntry2 appInfo) throws JSONException {
		if (appInfo == null) {
			return null;
		}
		// Keys differ from the AppEntry2 fields: preinstalled is stored as system, installTime as
		// versionCode and sizeKb as enabledSetting, which are the keys findDisableRecord and
		// executeAction read back.
		return new JSONObject().put("installed", appInfo.installed).put("enabled", appInfo.enabled)
				.put("system", appInfo.preinstalled).put("version", appInfo.version).put("versionCode", appInfo.installTime)
				.put("enabledSetting", appInfo.sizeKb);
	}

	public final void writeAuditLog(String operationId, int userId, AppEntry2 appInfo, AppAction appAction, AppEntry2 after, String result) throws IOException, JSONException {
		JSONObject entry = new JSONObject().put("id", operationId).put("time", System.currentTimeMillis()).put("user", userId)
				.put("fingerprint", Build.FINGERPRINT).put("package", appInfo.packageName).put("action", appAction.name())
				.put("before", toJson(appInfo)).put("after", after == null ? JSONObject.NULL : toJson(after))
				.put("result", result);
		try (FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), "app-operations.jsonl"), true)) {
			// Writing one entry per line lets findDisableRecord read the file line by line; the
			// sync pushes the entry to storage before the method returns.
			fileOutputStream.write((entry + "\n").getBytes("UTF-8"));
			fileOutputStream.getFD().sync();
		}
		// The event name ends in begin for the pre-execution entry and in result for every other
		// outcome; unknown after-state fields are logged as unknown.
		DiagnosticLog2.logInfo("system.operation." + ("执行前".equals(result) ? "begin" : "result"), "operation=" + operationId + " source=app_management action=" + appAction.name() + " target=" + appInfo.packageName + " user=" + userId + " beforeInstalled=" + appInfo.installed + " beforeEnabledSetting=" + appInfo.sizeKb + " afterInstalled=" + (after == null ? "unknown" : Boolean.valueOf(after.installed)) + " afterEnabledSetting=" + (after == null ? "unknown" : Integer.valueOf(after.sizeKb)) + " readback=" + (after == null ? "unknown" : "adb_package_query") + " result=" + result);
	}

	public static void releaseLock() {
		// ReentrantLock.unlock throws IllegalMonitorStateException unless the calling thread holds
		// operationLock.
		operationLock.unlock();
	}

	/**
	 * Chooses the confirmation text by action. Any action other than DISABLE, ENABLE or RESTORE
	 * gets the uninstall text, which varies with preinstalled.
	 */
	public static String getActionDescription(AppEntry2 appInfo, AppAction appAction) {
		if (appAction == AppAction.DISABLE) {
			return "禁用后此应用暂时无法使用，安装和数据保留。\n可在“管理应用 → 已禁用”中重新启用。";
		}
		if (appAction == AppAction.ENABLE) {
			return "重新启用此应用；有本机禁用记录时恢复记录中的启用状态。";
		}
		if (appAction == AppAction.RESTORE) {
			return "系统仍保留安装包，将为当前用户恢复安装。此前删除的数据不会恢复。";
		}
		return "将卸载此应用，并删除当前用户的应用数据。\n已删除的数据无法恢复。\n" + (appInfo.preinstalled ? "系统保留的安装包可以恢复安装，已删除的数据不会恢复。" : "再次使用需要重新安装。");
	}
}
