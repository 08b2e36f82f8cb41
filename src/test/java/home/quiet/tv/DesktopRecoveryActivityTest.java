package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.BackupExecutor;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wait-and-retry page of a pending desktop restore: it shows the error, offers computer help,
 * and a successful retry returns to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopRecoveryActivityTest {
    @After
    public void tearDown() {
        BackupExecutor.instance = null;
    }

    static void collect(View view, ArrayList<TextView> out) {
        if (view instanceof TextView text) out.add(text);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static TextView find(DesktopRecoveryActivity activity, String text) {
        ArrayList<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (TextView view : views) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    @Test
    public void pendingRestoreOffersHelpAndRetryReturnsHome() throws Exception {
        BackupExecutor state = BackupExecutor.getInstance(RuntimeEnvironment.getApplication());
        state.restoreError = "桌面恢复任务无法读取，请重试或通过电脑处理";
        DesktopRecoveryActivity activity = Robolectric.buildActivity(DesktopRecoveryActivity.class).setup().get();
        assertNotNull(find(activity, "桌面恢复尚未完成"));
        assertNotNull(find(activity, state.restoreError));

        find(activity, "电脑协助").performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaintenanceHelpActivity.class.getName(), help.getComponent().getClassName());

        // The retry reopens the backup store on the worker; with a healthy store the error clears.
        find(activity, "重试恢复").performClick();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals("", state.restoreError);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
