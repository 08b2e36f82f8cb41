package app.tasks;

import app.ui.AdbCommand;
import app.ui.DiagnosticLog2;
import app.ui.PhoneTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone jobs that carry no state of their own, chosen by kind. Kind 28 marks a problem from the
 * phone's diagnostics page: the diagnostic log's worker snapshots the recent log as the "before"
 * part of an incident window and records the next 30 seconds after it, so the next diagnostics
 * export carries both parts.
 */
public final class TaskRunnable implements AdbCommand {
    public final int kind;

    public TaskRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public JSONObject execute2(PhoneTask task)
            throws IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        switch (kind) {
            case 28:
                task.checkNotInterrupted();
                task.updateProgress("正在标记问题", -1);
                DiagnosticLog2.fetchSnapshot();
                task.updateProgress("已标记，之后 30 秒的记录会随诊断一并导出", 100);
                return new JSONObject().put("marked", true);
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
