/*
 * Appends one section of a diagnostic text report to DeviceReport.report, with kind choosing the
 * section. Kind 0 writes Bluetooth and input-device state, and kind 1 writes usage-service status
 * lines. Any other value writes saved source-pairing data with the input observation status. Each
 * call reads live system or preference state at that moment and writes only to the reporter's
 * shared builder, so the order in which tasks run sets the order of sections.
 */
package app.ui;

import home.quiet.tv.ChildUsageService;

public final class DiagnosticReportTask implements ThrowingTask {

    public final int kind;
    public final DeviceReport reporter;
    public final android.content.Context context;

    public DiagnosticReportTask(DeviceReport reporter, android.content.Context context, int kind) {
        this.kind = kind;
        this.reporter = reporter;
        this.context = context;
    }

    @Override
    public final void runChecked() throws org.json.JSONException {
        int i = kind;
        if (i == 0) {
            DeviceReport deviceReport = reporter;
            android.content.Context context = this.context;
            StringBuilder sb = deviceReport.report;
            // start runs before BluetoothObserver.instance is read below.
            BluetoothObserver.start(context);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("\u72b6\u6001\u8bfb\u53d6\u6388\u6743\uff1a");
            sb2.append((Object) (BluetoothObserver.hasBluetoothPermission(context) ? "\u5df2\u83b7\u5f97" : "\u672a\u83b7\u5f97\uff0c\u5f53\u524d\u72b6\u6001\u672a\u77e5"));
            sb2.append("\n\u88ab\u52a8\u89c2\u5bdf\uff1a");
            BluetoothObserver bluetoothObserver = BluetoothObserver.instance;
            sb2.append((Object) ((bluetoothObserver != null && bluetoothObserver.receiverRegistered) ? "\u5df2\u6ce8\u518c" : "\u672a\u6ce8\u518c"));
            sb2.append('\n');
            // Bluetooth lines collect in this local builder and reach deviceReport.report in a
            // single append at the end.
            StringBuilder sb3 = sb2;
            try {
                // Adapter queries run only with the permission and a non-null observer, because
                // its salt and deviceStates are used below. Without either, only the two status
                // lines above are written.
                if (BluetoothObserver.hasBluetoothPermission(context) && bluetoothObserver != null) {
                    android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        sb3.append("\u84dd\u7259\u9002\u914d\u5668\uff1a\u7cfb\u7edf\u672a\u63d0\u4f9b\n");
                    } else {
                        int state = adapter.getState();
                        // Each state is written as its name followed by the raw integer from
                        // getState, so values without a name stay visible.
                        sb3.append("\u9002\u914d\u5668\u72b6\u6001\uff1a").append((Object) LogcatParser.adapterStateName(state)).append("  \u539f\u503c ").append(state).append('\n');
                        java.util.Set<android.bluetooth.BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                        // A null bonded set prints an unknown label rather than zero.
                        sb3.append("\u5df2\u914d\u5bf9\u8bbe\u5907\u6570\uff1a").append(bondedDevices == null ? "\u672a\u77e5" : (Object) Integer.valueOf(bondedDevices.size())).append('\n');
                        if (bondedDevices != null) {
                            java.util.Iterator<android.bluetooth.BluetoothDevice> it = bondedDevices.iterator();
                            int i2 = 0;
                            // At most 32 paired devices are listed.
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                android.bluetooth.BluetoothDevice next = it.next();
                                i2++;
                                // The count rises before the check. With 40 bonded devices, 32 are
                                // listed, the 33rd produces the truncation line, and the rest are
                                // never read.
                                if (i2 > 32) {
                                    sb3.append("\u5176\u4f59\u8bbe\u5907\u672a\u5c55\u5f00\n");
                                    break;
                                }
                                // Addresses are written only through anonymizedDeviceId with the
                                // observer's salt, never raw.
                                sb3.append("\u5df2\u914d\u5bf9\uff1a").append(LogcatParser.anonymizedDeviceId(bluetoothObserver.salt, next.getAddress())).append('\n');
                            }
                        }
                    }
                    // Iteration holds the map's monitor, so code that also synchronizes on
                    // deviceStates cannot change it mid-loop.
                    synchronized (bluetoothObserver.deviceStates) {
                        java.util.Iterator<java.lang.String> it2 = bluetoothObserver.deviceStates.values().iterator();
                        while (it2.hasNext()) {
                            sb3.append("\u672c\u8fdb\u7a0b\u6700\u8fd1\u8fde\u63a5\u4e8b\u4ef6\uff1a").append((Object) it2.next()).append('\n');
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A RuntimeException from these queries, such as a SecurityException, ends the
                // block with its class name. Lines already written stay in sb3.
                sb3.append("\u5f53\u524d\u72b6\u6001\u8bfb\u53d6\u5931\u8d25\uff1a").append(e.getClass().getSimpleName()).append('\n');
            }
            // Log capture status and the fixed explanatory text are added whether or not the
            // adapter block ran or failed.
            sb3.append("\u7cfb\u7edf\u65e5\u5fd7\u91c7\u96c6\uff1a").append(BluetoothLogCapture.getStatus()).append("\n\u5f53\u524d\u6309\u952e\u8fde\u63a5\uff1a\u9700\u7ed3\u5408HID\u4e8b\u4ef6\u4e0e\u7cfb\u7edf\u91c7\u6837\u5224\u65ad\uff1b\u6ca1\u6709\u8fde\u63a5\u4e8b\u4ef6\u65f6\u8bb0\u4e3a\u672a\u77e5\u3002\n\u8303\u56f4\uff1a\u4ec5\u88ab\u52a8\u8bb0\u5f55\u672c\u8fdb\u7a0b\u5b58\u6d3b\u4e14\u6743\u9650\u53ef\u7528\u671f\u95f4\u7684\u914d\u5bf9\u3001ACL\u3001\u914d\u7f6e\u6587\u4ef6\u8fde\u63a5\u53ca\u8f93\u5165\u8bbe\u5907\u53d8\u5316\u3002\u5df2\u914d\u5bf9\u4e0d\u4ee3\u8868\u5df2\u8fde\u63a5\uff1bACL\u8fde\u63a5\u4e0d\u4ee3\u8868\u9065\u63a7\u6309\u952e\u901a\u9053\u53ef\u7528\u3002\u8fde\u63a5\u4e8b\u4ef6\u5e26\u89c2\u5bdf\u65f6\u95f4\uff0c\u4e0d\u5192\u5145\u5b9e\u65f6\u67e5\u8be2\u3002\n\u9690\u79c1\uff1a\u8bbe\u5907\u4f7f\u7528\u672c\u673a\u52a0\u76d0\u533f\u540d\u7f16\u53f7\uff0c\u4e0d\u8bb0\u5f55MAC\u3001\u540d\u79f0\u3001\u914d\u5bf9\u7801\u6216\u5bc6\u94a5\u3002\u672a\u8bf7\u6c42\u626b\u63cf\u3001\u914d\u5bf9\u3001\u89e3\u7ed1\u3001\u91cd\u8fde\u6216\u4fee\u6539\u84dd\u7259\u5f00\u5173\u3002\n");
            StringBuilder sb4 = new StringBuilder("[\u5bfc\u51fa\u65f6\u8f93\u5165\u8bbe\u5907\u5143\u4fe1\u606f]\n");
            try {
                int i3 = 0;
                // This uses the same 32-item cap as paired devices: the 33rd id adds an omission
                // line and stops the loop.
                for (int j : android.view.InputDevice.getDeviceIds()) {
                    i3++;
                    if (i3 > 32) {
                        sb4.append("\u5176\u4f59\u8bbe\u5907\u7701\u7565\n");
                        break;
                    }
                    sb4.append(InputEventLogger.describeInputDevice(j)).append('\n');
                }
            } catch (RuntimeException e3) {
                // A failure while listing input devices keeps the entries gathered so far and adds
                // the exception's class name.
                sb4.append("state=unknown type=").append(e3.getClass().getSimpleName()).append('\n');
            }
            sb3.append(sb4.toString());
            deviceReport.report.append(sb3.toString());
        } else if (i != 1) {
            DeviceReport deviceReport = reporter;
            android.content.Context context2 = this.context;
            StringBuilder sb5 = deviceReport.report;
            org.json.JSONObject json;
            org.json.JSONObject json2;
            try {
                // A missing preference defaults to "{}", and malformed JSON is replaced with an
                // empty object. Parse errors therefore never escape, and the section always prints
                // a JSON object.
                json2 = new org.json.JSONObject(context2.getSharedPreferences("boot-app", 0).getString("source-pairing", "{}"));
            } catch (org.json.JSONException e4) {
                json2 = new org.json.JSONObject();
            }
            json = json2;
            InputObservationSession.redactLabels(json);
            sb5.append(json).append("\n\u4e13\u9879\u89c2\u5bdf\uff1a").append(InputObservationSession.currentStatus(context2)).append("\n\u8be6\u7ec6\u8bc1\u636e\u8bf7\u4e0b\u8f7d\u4fe1\u53f7\u6e90\u8bca\u65ad\u5305\u3002\n");
        } else {
            DeviceReport deviceReport = reporter;
            android.content.Context context3 = this.context;
            // Kind 1 writes four labelled lines: block reason message, accessibility setting, live
            // service instance, and recorded fault.
            deviceReport.appendLine("\u670d\u52a1\u72b6\u6001", app.core.StatusCodes.getTimerStatusMessage(ChildUsageService.getBlockReason(context3)));
            java.lang.Boolean bool = ChildUsageService.isAccessibilityEnabled(context3);
            // isAccessibilityEnabled has three states: null prints an unreadable label, and true
            // or false print a yes or no label.
            deviceReport.appendLine("\u8bbe\u7f6e\u6388\u6743", bool == null ? "\u65e0\u6cd5\u8bfb\u53d6" : bool.booleanValue() ? "\u662f" : "\u5426");
            // This checks only whether the static instance field is set in this process.
            deviceReport.appendLine("\u670d\u52a1\u5b9e\u9645\u8fde\u63a5", ChildUsageService.instance != null ? "\u662f" : "\u5426");
            // An empty or missing timerFault prints a placeholder. Otherwise the stored text is
            // read a second time and written as is.
            deviceReport.appendLine("\u6545\u969c", context3.getApplicationContext().getSharedPreferences("child-mode", 0).getString("timerFault", "").isEmpty() ? "\u672a\u8bb0\u5f55" : context3.getApplicationContext().getSharedPreferences("child-mode", 0).getString("timerFault", ""));
        }
    }
}
