/*
 * Forwards a media toggle to one of the two settings panels held by DesktopSettings.
 */
package app.ui;

import java.io.IOException;

/** 按设置分组把开关变更转给屏保设置或壁纸设置。 */
public final class SettingsRouter implements ResultCallback3 {
    public final DesktopSettings target;

    public SettingsRouter(DesktopSettings sliderHost) {
        this.target = sliderHost;
    }

    /**
     * Only the exact group "screensaver" goes to screensaver settings; any other group, including
     * unknown ones, goes to wallpaper settings.
     */
    @Override
    public void onResult(String screensaverSetting, final String str, final boolean prefValue) throws IOException {
        if (screensaverSetting.equals("screensaver")) {
            this.target.screensaverSettings.selectMedia(str, prefValue);
        } else {
            this.target.wallpaperSettings.applyMedia(str, prefValue);
        }
    }
}
