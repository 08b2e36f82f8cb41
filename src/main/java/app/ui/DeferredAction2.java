package app.ui;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import home.quiet.tv.TvRemoteService;
import home.quiet.tv.WallpaperFilesActivity;
import home.quiet.tv.WallpaperService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * One deferred step, posted to a handler or run on an executor; kind says which step and target
 * is what it works on. The (action, activity) form runs the action unless the activity is already
 * finishing.
 */
public final class DeferredAction2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Runnable action;

    public DeferredAction2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.action = null;
    }

    public DeferredAction2(Runnable action, Activity activity) {
        this.kind = 0;
        this.target = activity;
        this.action = action;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (!((Activity) target).isFinishing()) {
                    action.run();
                }
                return;
            case 1:
                // The avatar finished loading; the clock card lays itself out again.
                ((HomeClockView) target).refresh();
                return;
            case 4:
                // Runs after the direction key that set the flag has been handled.
                ((ToggleState) target).enabled = false;
                return;
            case 5:
                // The dialog's blurred background is ready; the panel animates in.
                new DialogDismissTask(((FocusAwareDialog) target).owner, 1).run();
                return;
            case 6: {
                // Cancels a pending weather request: marks it cancelled and drops its connection.
                QuizSettingsStore request = (QuizSettingsStore) target;
                ((AtomicBoolean) request.secondary).set(true);
                ((HttpsURLConnection) request.primary).disconnect();
                return;
            }
            case 7:
                ((Toaster) target).reset();
                return;
            case 8: {
                // Waits for the one local client, then copies both ways: upstream to client on
                // the second worker, client to upstream here. Either side ending closes the proxy.
                LocalSocketProxy proxy = (LocalSocketProxy) target;
                try {
                    Socket client = proxy.serverSocket.accept();
                    proxy.clientSocket = client;
                    proxy.workerPool.execute(new TaskRunnable2(proxy, client, 4));
                    proxy.pipe(client, proxy.upstreamSocket);
                } catch (IOException | RuntimeException e) {
                    proxy.close();
                }
                return;
            }
            case 9:
                ((CountDownLatch) target).countDown();
                return;
            case 10: {
                // Releases the refresher that the weather refresh made for this wait.
                WeatherRefresher[] holder = (WeatherRefresher[]) target;
                if (holder[0] != null) {
                    holder[0].stop();
                    holder[0] = null;
                }
                return;
            }
            case 11:
                ((StateListener) target).close();
                return;
            case 13:
                ((ScreensaverPanel) target).loadSettings();
                return;
            case 14: {
                WeatherView view = (WeatherView) target;
                long now = System.currentTimeMillis();
                view.updateInfo(now);
                view.scheduleTick(now);
                return;
            }
            case 15: {
                // The blur taken after the window regained focus is ready: the flag set by the
                // pre-draw check clears and the drawable shows the new bitmap.
                BlurredBackgroundDrawable drawable = (BlurredBackgroundDrawable) target;
                drawable.dirty = false;
                drawable.invalidateSelf();
                return;
            }
            case 16:
                // The remote node could not start; the foreground service ends.
                ((TvRemoteService) target).stopSelf();
                return;
            case 17: {
                // The manifest check ran past its 40 s limit: mark it expired and cut the request.
                UpdateDownloader downloader = (UpdateDownloader) target;
                downloader.expired = true;
                HttpURLConnection connection = downloader.activeConnection;
                if (connection != null) {
                    connection.disconnect();
                }
                return;
            }
            case 18: {
                // The about panel has drawn: the page counts as shown.
                HostActivity activity = ((OncePoster) target).host.activity;
                activity.pageShown = true;
                activity.reportContentReady();
                return;
            }
            case 20: {
                // The blur controller's scheduled capture: the wallpaper layer is drawn at a
                // quarter of the host size (at least 1 pixel) and handed on with the blur levels
                // and generation it was requested with.
                BlurController blur = (BlurController) target;
                blur.scheduled = false;
                if (blur.blurBusy || !blur.isBlurVisible()) return;
                blur.pendingRefresh = false;
                blur.blurBusy = true;
                long capture = ++blur.captures;
                int width = Math.max(1, blur.host.getWidth() / 4);
                int height = Math.max(1, blur.host.getHeight() / 4);
                blur.command.render(width, height, new CaptureJob(blur, blur.generation, width, height,
                        blur.firstBlur, blur.secondBlur, blur.renderEffect, capture, android.os.SystemClock.uptimeMillis()));
                return;
            }
            case 19:
                // The video wallpaper's current output was detached; a new one is built when it can
                // render.
                ((WallpaperVideoSurface) target).owner.ensureSession();
                return;
            case 21:
                ((WallpaperFilesActivity) target).finish();
                return;
            case 22:
                ((SurfaceTexture) target).release();
                return;
            case 23:
                ((InstallServiceConnection) target).owner.finishSession("service_disconnected");
                return;
            case 24:
                // The client can no longer be reached, so the wallpaper process ends.
                ((WallpaperService) target).terminateProcess("client_unreachable");
                return;
            default:
                throw new IllegalStateException("Unknown deferred action " + kind);
        }
    }
}
