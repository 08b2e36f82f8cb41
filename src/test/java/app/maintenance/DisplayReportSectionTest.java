package app.maintenance;

import static org.junit.Assert.assertTrue;


import app.ui.DeviceReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The display section of the diagnostic report (ActionHandler kind 2): display probes, the
 * size properties (only plain "WxH" values are copied) and the windows captured at export.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayReportSectionTest {
    @Test
    public void displaySectionKeepsOnlyPlainSizes() {
        ShadowSystemProperties.override("vendor.display-size", "3840x2160");
        ShadowSystemProperties.override("sys.display-size", "3840x2160;rm -rf");
        String report = DeviceReport.buildReport(RuntimeEnvironment.getApplication(), "adb=off\n", "window=home\n");
        int start = report.indexOf("[显示与绘制]");
        String section = report.substring(start, report.indexOf("[ADB 与调试接口]"));
        assertTrue(section, section.contains("默认显示 ID：0"));
        assertTrue(section, section.contains("vendor.display-size：3840x2160"));
        assertTrue(section, section.contains("sys.display-size：非标准尺寸值，已省略"));
        assertTrue(section, section.contains("[导出时诊断窗口]\nwindow=home\n"));
    }
}
