/*
 * Builds one section of a plain-text diagnostic report, picking the section from the integer mode
 * given at construction. runChecked switches on that mode and runs one probe: vendor HOME routes,
 * the resolved default HOME, the recorded setup baseline, guard controller state, input counters,
 * the boot receiver, vendor packages, debugging settings, or settings-page capture. Each probe
 * writes label and value lines into the shared DeviceReport through appendLine,
 * appendComponentInfo and related helpers. Lines appear in the order of the append calls, so
 * reordering calls reorders the report.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Global;

import home.quiet.tv.HomeGuardBootReceiver;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeGuardUsageService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ThrowingTask lets runChecked pass NameNotFoundException and JSONException up to its
 * caller instead of catching them here. One instance produces exactly one section.
 */
public final class HomeGuardDiagnostics implements ThrowingTask {
    /**
     * Every mode writes into this report and reads its context and package manager, so the caller
     * owns the report and collects the output after the run.
     */
    public final DeviceReport report;
    /**
     * Values 0 through 8 each have their own case. Any other value falls to the default case,
     * which writes the settings-capture text.
     */
    public final int mode;

    public HomeGuardDiagnostics(DeviceReport report, int mode) {
        this.mode = mode;
        this.report = report;
    }

    @Override
    public void runChecked() throws PackageManager.NameNotFoundException, JSONException {
        // Every case ends with return, so no section ever falls through into the next one.
        switch (this.mode) {
            case 0:
                DeviceReport report = this.report;
                // Property keys are listed only on vendor-supported devices. Elsewhere the section
                // starts directly with the HOME.JM scan.
                if (HomeGuardCoordinator.isVendorSupported()) {
                    for (String key : ComponentChecker.keys) {
                        String value = ComponentChecker.readProperty(key);
                        // A null property is marked unreadable and an empty one is marked empty,
                        // so the report keeps the two cases apart.
                        if (value == null) {
                            value = "无法读取";
                        } else {
                            if (value.isEmpty()) {
                                value = "空值";
                            }
                        }
                        report.appendLine(key, value);
                    }
                    report.appendLine("酷开路由范围", "只读属性；候选须另核对本机已安装的系统组件，不代表实体 HOME、开机或唤醒通过");
                }
                // A LinkedHashMap keeps discovery order and merges duplicate component names, so
                // the count below is of distinct components.
                LinkedHashMap<String, String> acts = new LinkedHashMap<>();
                report.collectHomeActivities(acts, "android.intent.category.HOME.JM");
                report.appendLine("HOME.JM 可见声明数", Integer.toString(acts.size()));
                int shown = 0;
                // At most four routes are expanded. With 6 declarations, 4 are shown and the
                // unexpanded line reports 6 - 4 = 2.
                for (String component : acts.keySet()) {
                    if (shown >= 4) {
                        break;
                    }
                    shown++;
                    report.appendComponentInfo("私有路由 " + shown, component);
                }
                report.appendLine("未展开路由数", Integer.toString(acts.size() - shown));
                report.appendLine("判断范围", "当前用户可见声明，含禁用或保留的未安装记录；仅用于诊断，不自动加入守护。声明不证明实体按键或开机实际路径，无可见声明不证明没有私有路由。");
                return;
            case 1:
                // When the inspected state is not enabled, the conclusion gets an unconfirmed
                // prefix and the current default component is not expanded.
                DefaultHomeState state = new DesktopBackupManager(this.report.context, 6).inspectHome();
                this.report.appendLine("检测来源", "PackageManager HOME 解析；未发起或新建 ADB 连接");
                this.report.appendLine("默认 HOME 结论", state.enabled ? state.statusText : "无法确认  " + state.statusText);
                this.report.appendLine("HOME 原始解析", state.pendingComponent);
                if (state.enabled) {
                    this.report.appendComponentInfo("当前默认桌面", state.homeComponent);
                }
                this.report.appendLine("说明", "系统默认 HOME 与当前前台应用、桌面守护接管是不同状态");
                return;
            case 2:
                report = this.report;
                Context context = report.context;
                DeviceRules deviceRules = DeviceRules.loadDeviceRules(context);
                // The preset match is reported as yes exactly when the loaded rules carry a
                // non-null host.
                report.appendLine("当前固件预设匹配", DeviceReport.yesNo(deviceRules.host != null));
                report.appendLine("当前预设原桌面组件", deviceRules.getHomeComponent());
                report.appendLine("记录含义", "切换前 HOME 是历史解析；原桌面是经机型预设核实的恢复目标，两者分别记录");
                QuizSettingsStore currentStore = new QuizSettingsStore(context, 1);
                // The baseline object is optional in the stored record. optJSONObject returns null
                // when it is absent, which leads to the not-recorded branch.
                JSONObject baseline = currentStore.getRecord().optJSONObject("baseline");
                report.appendLine("记录来源", "本 Android 用户、当前固件的首次设置基线");
                if (baseline == null) {
                    report.appendLine("原桌面", "未记录，不能由其他桌面候选推定");
                } else {
                    // previousHome is written both as the raw recorded string and as its current
                    // component info, so a stale record can be compared with what is installed
                    // now. optString yields an empty string for a missing key.
                    report.appendLine("切换前 HOME（历史记录）", baseline.optString("previousHome"));
                    report.appendComponentInfo("切换前 HOME 的当前状态", baseline.optString("previousHome"));
                    report.appendComponentInfo("原桌面", baseline.optString("originalHome"));
                }
                return;
            case 3:
                report = this.report;
                HomeGuardController controller = new HomeGuardController(report.context, false, 1);
                HashSet<String> supported = new HashSet<>();
                // The guard's selectable set is built first so that each scanned candidate below
                // can be checked against it.
                for (ComponentRef candidate : controller.findHomeCandidates()) {
                    supported.add(candidate.component.flattenToString());
                }
                LinkedHashMap<String, String> candidates = new LinkedHashMap<>();
                report.collectHomeActivities(candidates, "android.intent.category.HOME");
                // The extra vendor categories are scanned into the same map only on supported
                // devices. A component declared under several categories keeps one entry.
                if (HomeGuardCoordinator.isVendorSupported()) {
                    String[] categories = new String[]{"android.intent.category.HOME.CC", "android.intent.category.HOME.CC_MAIN", "smartdevice.intent.category.LITE_HOME"};
                    for (String category : categories) {
                        report.collectHomeActivities(candidates, category);
                    }
                }
                // Guard candidates that no scanned category declared are still added with a note,
                // so the total covers both sets. They come after the declared ones in HashSet
                // order.
                for (String component : supported) {
                    if (!candidates.containsKey(component)) {
                        candidates.put(component, "已核对的系统私有组件，无标准 HOME 声明");
                    }
                }
                report.appendLine("查询范围", "当前用户可见的 HOME 声明，含禁用或保留的未安装记录；不代表页面可启动");
                report.appendLine("HOME 候选总数", Integer.toString(candidates.size()));
                report.appendLine("守护可选候选总数", Integer.toString(supported.size()));
                shown = 0;
                // At most eight candidates are expanded, each with three lines: component info,
                // declaration text and whether the guard may select it. With 11 candidates, 3 are
                // reported as unexpanded.
                for (Map.Entry<String, String> entry : candidates.entrySet()) {
                    if (shown >= 8) {
                        break;
                    }
                    shown++;
                    String name = "候选 " + shown;
                    report.appendComponentInfo(name, entry.getKey());
                    report.appendLine(name + "声明类别", entry.getValue());
                    report.appendLine(name + "可供守护选择", DeviceReport.yesNo(supported.contains(entry.getKey())));
                }
                report.appendLine("未展开候选数", Integer.toString(candidates.size() - shown));
                report.appendLine("守护筛选规则", "排除本应用、非系统应用、禁用应用或组件、android 包及 FallbackHome；固件变化会重置场景验证，专项入口另核对固件");
                return;
            case 4:
                report = this.report;
                // This default conclusion survives only when observation is on, no guard message
                // is pending and the accessibility service is not running.
                String status = "等待系统绑定无障碍";
                controller = new HomeGuardController(report.context, false, 1);
                report.appendLine("接管状态", GuardStatus.currentStatus(report.context).toJson().toString());
                SessionRecord request = HomeGuardCoordinator.pendingHomeRequest;
                report.appendLine("最近接管请求", request == null ? "" : request.category);
                if (controller.isObserving()) {
                    report.appendLine("补偿权限", HomeGuardCoordinator.buildStatusJson(report.context).toString());
                }
                // Preference reads use defaults, so a fresh install reports 0 recovery attempts
                // and placeholder texts instead of failing.
                report.appendLine("恢复检查次数", String.valueOf(controller.prefs.getInt("listenerRecoveryAttempt", 0)));
                report.appendLine("恢复停止原因", controller.prefs.getString("listenerRecovery", "未触发"));
                report.appendLine("系统档位支持", DeviceReport.yesNo(HomeGuardController.isSupportedDevice()));
                report.appendLine("已配置", DeviceReport.yesNo(controller.prefs.getBoolean("configured", false)));
                report.appendLine("用户模式", controller.prefs.getString("mode", "未记录"));
                report.appendLine("配置开关启用", DeviceReport.yesNo(controller.isObserving()));
                boolean proxyReady = new DesktopBackupManager(controller.appContext, 1).isProxyReady();
                // Readiness is yes if either the proxy reports ready or observation is already
                // active.
                report.appendLine("无障碍守护就绪", DeviceReport.yesNo(proxyReady || controller.isObservationActive()));
                report.appendComponentInfo("守护目标桌面", controller.getHome());
                report.appendLine("目标组件仍有效", DeviceReport.yesNo(controller.isOriginalHomeAvailable()));
                report.appendLine("记录固件与当前一致", DeviceReport.yesNo(Build.FINGERPRINT.equals(controller.prefs.getString("firmware", ""))));
                report.appendLine("无障碍设置授权", DeviceReport.yesNo(controller.isAccessibilityServiceEnabled()));
                report.appendLine("无障碍服务已连接", DeviceReport.yesNo(HomeGuardService.isRunning()));
                // The recovery problem text is replaced by a not-in-use note when observation is
                // off, and by a neutral pending-verification note when it is empty.
                String recoveryProblem = HomeGuardCoordinator.getRecoveryProblem(report.context);
                if (!controller.isObserving()) {
                    recoveryProblem = "当前未使用守护中转";
                } else if (recoveryProblem.isEmpty()) {
                    recoveryProblem = "未检测到缺项，场景效果仍待验证";
                }
                report.appendLine("完整配置缺项", recoveryProblem);
                report.appendLine("保持 ADB 调试", AdbGuard.getStatusText(report.context));
                report.appendLine("厂商自启动配置（历史记录）", controller.prefs.getString("vendorAutoStartStatus", "未配置或未记录"));
                report.appendLine("直接 HOME 按键补偿已配置", DeviceReport.yesNo(controller.isDirectHomeActive()));
                report.appendLine("显式 HOME 接管条件有效", DeviceReport.yesNo(controller.isHomeActionReady()));
                // Key-filter capability is read only while the service is running. Otherwise a
                // not-connected note is written in its place.
                report.appendLine("HOME 按键过滤能力", HomeGuardService.isRunning() ? DeviceReport.yesNo(HomeGuardService.canFilterKeys()) : "服务未连接，未读取");
                HomeGuardService service = HomeGuardService.instance;
                // The instance can be null, and the null check keeps filterActive from being read
                // in that case, which reports no.
                report.appendLine("HOME 按键过滤请求", DeviceReport.yesNo(service != null && service.filterActive));
                report.appendLine("首页生命周期前台", DeviceReport.yesNo(HomeGuardService.topologyOverride));
                report.appendLine("独立中转助手占用", DeviceReport.yesNo(controller.isHelperActive()));
                // Usage access is checked only when the guard mode needs it. Otherwise the line
                // states that this tier does not need it.
                report.appendLine("兼容检测所需用量权限", HomeGuardService.isGuardEnabled(report.context) ? DeviceReport.yesNo(HomeGuardService.hasUsageAccess(report.context)) : "本档位不需要");
                report.appendLine("恢复所需写安全设置权限", DeviceReport.yesNo(HomeGuardCoordinator.hasSecureSettingsPermission(report.context)));
                report.appendLine("通知辅助恢复支持", DeviceReport.yesNo(HomeGuardCoordinator.isNotificationSupported(report.context)));
                report.appendLine("通知访问授权", DeviceReport.yesNo(HomeGuardCoordinator.isNotificationListenerEnabled(report.context)));
                report.appendLine("系统已解锁", DeviceReport.yesNo(HomeGuardController.isUserUnlocked(report.context)));
                report.appendLine("屏幕交互中", DeviceReport.yesNo(HomeGuardController.isScreenInteractive(report.context)));
                String message = controller.getGuardStatusMessage();
                if (!controller.isObserving()) {
                    status = "配置开关未开启，不执行守护";
                } else if (!message.isEmpty()) {
                    status = message;
                } else if (HomeGuardService.isRunning()) {
                    // The guard message is read again here. If it is still empty, ready direct
                    // HOME keys give the key-compensation text. Otherwise the running service
                    // gives the unauthorized-usage text when the guard is enabled without usage
                    // access, or the plain connected text.
                    status = !controller.isObserving() ? controller.prefs.getString("status", "未配置") : (!(message = controller.getGuardStatusMessage()).isEmpty() ? message : (controller.isDirectHomeKeysReady() ? (HomeGuardService.isRunning() ? "HOME 按键补偿已连接，实体效果待验证" : "等待系统连接无障碍") : ((HomeGuardService.isRunning() || HomeGuardUsageService.isRunning()) ? ((HomeGuardService.isGuardEnabled(controller.appContext) && !HomeGuardService.hasUsageAccess(controller.appContext)) ? "无障碍已连接  兼容检测未授权，可通过电脑配置" : "守护已连接") : status)));
                }
                report.appendLine("当前守护结论", status);
                // The stored status is printed separately from the computed conclusion above, so a
                // stale record and the live result can be compared.
                report.appendLine("最近记录状态（历史记录）", controller.prefs.getString("status", "未记录"));
                return;
            case 5:
                appendStatusSnapshot();
                return;
            case 6:
                report = this.report;
                ComponentName component = new ComponentName(report.context, HomeGuardBootReceiver.class);
                // getReceiverInfo throws NameNotFoundException when the receiver cannot be found,
                // and that exception leaves runChecked before any line of this section is written.
                ActivityInfo receiver = report.packageManager.getReceiverInfo(component, 8704);
                report.appendLine("守护档位支持", "是");
                report.appendLine("接收组件", component.flattenToString());
                // Enabled settings are written as raw integers with no mapping to names.
                report.appendLine("应用启用设置原值", Integer.toString(report.packageManager.getApplicationEnabledSetting(report.context.getPackageName())));
                report.appendLine("组件启用设置原值", Integer.toString(report.packageManager.getComponentEnabledSetting(component)));
                report.appendLine("ApplicationInfo.enabled", DeviceReport.yesNo(receiver.applicationInfo.enabled));
                report.appendLine("ReceiverInfo.enabled", DeviceReport.yesNo(receiver.enabled));
                // A single bit of the application flags is tested and reported as the stopped
                // state.
                report.appendLine("应用停止状态", DeviceReport.yesNo((receiver.applicationInfo.flags & 2097152) != 0));
                report.appendLine("说明", "只读当前用户的组件状态；启用不证明收到开机广播。API19 档默认关闭守护组件，不应当作厂商禁用。");
                return;
            case 7:
                report = this.report;
                PackageManager packageManager = report.packageManager;
                String[] vendorCleaners = new String[]{"com.tcl.guard", "com.tcl.tvweishi", "com.tcl.appstatecontroller", "com.tcl.providers.config"};
                int visibleCleaners = 0;
                // Each package is probed on its own. A missing package is skipped and not counted,
                // so with two of four installed the count line reads 2.
                for (String packageName : vendorCleaners) {
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 8704);
                        report.appendLine(packageName, "版本 " + packageInfo.versionName + "  构建号 " + packageInfo.versionCode + "  当前用户安装 " + DeviceReport.yesNo(QuietTvUtils.isGameApp(packageInfo.applicationInfo)));
                        report.appendLine(packageName + "启用设置", Integer.toString(packageManager.getApplicationEnabledSetting(packageName)));
                        visibleCleaners++;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                report.appendLine("可见组件数", Integer.toString(visibleCleaners));
                report.appendLine("判断范围", "包存在及自启动授权不证明后台清理豁免；包不可见不证明没有厂商清理。未读取或修改厂商白名单、数据库或系统组件。");
                return;
            case 8:
                report = this.report;
                // Each global setting gets its own line under a readable label. The two adb keys
                // are passed as literal names.
                report.appendGlobalSetting("USB 调试开关", "adb_enabled");
                report.appendGlobalSetting("无线调试开关", "adb_wifi_enabled");
                report.appendGlobalSetting("开发者选项开关", Global.DEVELOPMENT_SETTINGS_ENABLED);
                // Only whether each settings action resolves is recorded. The pages are not
                // opened.
                report.appendResolveInfo("开发者设置入口", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                report.appendResolveInfo("无线调试设置入口", "android.settings.WIRELESS_DEBUGGING_SETTINGS");
                report.appendLine("接口范围", "入口可解析不代表页面可正常打开；USB 调试、网络 ADB 和本应用授权分别判断；未检测物理 USB 插口或线缆");
                return;
            default:
                // This branch appends straight to the underlying builder instead of calling
                // appendLine, so its text has no label.
                StringBuilder output = this.report.report;
                // statusMessage and instance are read under the SettingsCapture class lock. A
                // non-empty status message wins over the capture report, and a null instance
                // yields a fixed no-record note.
                synchronized (SettingsCapture.class) {
                    if (!SettingsCapture.statusMessage.isEmpty()) {
                        message = SettingsCapture.statusMessage;
                    } else {
                        SettingsCapture capture = SettingsCapture.instance;
                        message = capture == null ? "本进程尚无系统设置页面观察记录；历史结果见 settings.capture 事件。" : capture.buildReport();
                    }
                }
                output.append(message).append('\n');
                return;
        }
    }

    /**
     * Appends the input counters as one unlabeled block. The counts and uptimes are read inside
     * the InputEventLogger class lock, so the printed values are taken together.
     */
    private void appendStatusSnapshot() {
        StringBuilder stringBuilder = this.report.report;
        int n = InputEventLogger.keyCount;
        String message;
        synchronized (InputEventLogger.class) {
            message = "本进程导航事件数：" + InputEventLogger.keyCount + "  最近导航 uptimeMs：" + InputEventLogger.lastKeyTime + "\n指针按下次数：" + InputEventLogger.pointerCount + "  最近指针 uptimeMs：" + InputEventLogger.lastPointerTime + "\n最近标准 HOME Intent uptimeMs：" + InputEventLogger.lastHomeTime + "\ninput.route 以 deviceId、downTime、eventTime、键码与动作关联无障碍和应用回调；consumed 是本服务实际返回值，handled 是应用分发返回值。均不证明画面变化或其他服务的处理结果。仅记录导航键；标准 HOME 通常由系统处理，未记录不代表实体键未发出。系统设置内的输入需电脑端系统取证。";
        }
        stringBuilder.append(message).append('\n');
    }
}
