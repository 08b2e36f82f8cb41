/*
 * Implements PanelController for one device id and theme on a WeatherView. hide() clears the
 * status text and schedules a refresh for the device. For a user theme that has no wallpaper file,
 * it also asks for a 960x540 snapshot. setVisibility treats its argument as an error code: it
 * disables the video and reports the built error message. refresh does nothing, and postAction
 * runs the runnable at once on the calling thread.
 */
package app.ui;

import app.action.ActionWrapper;
import app.core.StatusCodes;

public final class RemoteStateCallback implements PanelController {
    public final WeatherView session;
    public final long deviceId;
    public final ThemeInfo target;

    public RemoteStateCallback(WeatherView session, long deviceId, ThemeInfo target) {
        this.session = session;
        this.deviceId = deviceId;
        this.target = target;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void hide() {
        WeatherView session = this.session;
        session.router.target.setStatusText("");
        session.scheduleRefresh(this.deviceId);
        if (!session.hidden && session.attached) {
            ThemeInfo target = this.target;
            if (target.isUserTheme()) {
                boolean exists = session.settings.getWallpaperFile(target.themeId).isFile();
                // currentKey is set before the snapshot request, so another hide for the same
                // theme sends no second request; the generation read here goes along with the
                // request.
                if (!exists && !session.currentKey.equals(target.themeId)) {
                    session.currentKey = target.themeId;
                    int generation = session.generation;
                    session.videoView.snapshot(960, 540, new ActionWrapper(session, generation, target, 5));
                }
            }
        }
    }

    @Override
    public final void setVisibility(int errorCode) {
        WeatherView session = this.session;
        session.videoView.disable();
        DeviceSnapshot frameState = session.frameState;
        HostActivity host = session.host;
        frameState.failLoad(StatusCodes.buildErrorMessage(errorCode, host.isPrimaryPage()), this.deviceId);
        SettingsRouter loader = session.router;
        String errorMessage = StatusCodes.buildErrorMessage(errorCode, host.isPrimaryPage());
        loader.target.setStatusText(errorMessage);
    }

    @Override
    public final void postAction(Runnable options) {
        options.run();
    }
}
