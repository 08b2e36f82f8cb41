package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.ActionTask;
import app.dispatch.StatusReporter;

import home.quiet.tv.AppManagementActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * About panel inside the app-management activity, with an offline license page.
 */
public final class LicensePage extends AppManagementPanel {
    public final UpdateCheckTask refreshAction = new UpdateCheckTask(
            3, this);
    /**
     * Zero core threads and at most one worker, with a 5-second idle timeout. The unbounded queue
     * runs submitted tasks one at a time, in order.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0, 1, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    public FrameLayout container;
    public VersionIndicator settingsView;
    public WebView licenseView;
    public UpdateDialog presenter;
    public int generation;
    public long loadToken;
    public boolean showingLicense;
    public boolean licenseReady;

    public LicensePage(AppManagementActivity activity) {
        super(activity);
    }

    @Override
    public void onPanelCreate(Bundle outState) {
        // Saved under "license", the same key onPanelInit reads to reopen the license page.
        outState.putBoolean("license", showingLicense);
    }

    @Override
    public void onPanelShow() {
        // Focus returns to whichever page is showing.
        if (showingLicense) {
            licenseView.requestFocus();
        } else {
            settingsView.checkUpdateButton.requestFocus();
        }
    }

    @Override
    public void onPanelInit(Bundle savedInstanceState) {
        AppManagementActivity host = activity;
        presenter = new UpdateDialog(host);
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            CharSequence label = getApplicationInfo().loadLabel(packageManager);
            settingsView = new VersionIndicator(this, label,
                    info.versionName, UpdateDialog.channelName("test"),
                    new StatusReporter(this),
                    new MenuAction(this, 0),
                    new MenuAction(this, 1),
                    new MenuAction(this, 2),
                    new UpdateAction(presenter, 22),
                    new MenuAction(this, 3));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package must always resolve, so failure here is treated as fatal.
            throw new IllegalStateException("Own package unavailable", e);
        }
        rootLayout = host.createPanel();
        container = new FrameLayout(this);
        container.addView(settingsView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(container,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        host.attachToBottomBar(rootLayout);
        QuietTvUtils.addDrawListener(settingsView, new OncePoster(this));
        // Reopens the license page if it was showing when state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean("license")) {
            showLicense();
        }
    }

    @Override
    public void onPanelPause() {
        // Bumping generation makes values captured by earlier tasks stale.
        generation++;
        executor.shutdownNow();
        if (presenter != null) {
            presenter.cancelTasks();
        }
        if (licenseView != null) {
            licenseView.stopLoading();
            container.removeView(licenseView);
            licenseView.destroy();
        }
    }

    @Override
    public void onPanelDestroy() {
        DialogRegistry.dismissPinDialog(activity);
        generation++;
        if (settingsView != null) {
            View focused = settingsView.content.findFocus();
            if (focused != null) {
                focused.setPressed(false);
            }
            TextView recoveryValue = settingsView.recoveryValue;
            recoveryValue.setText("");
            recoveryValue.setVisibility(View.INVISIBLE);
        }
        if (licenseView != null) {
            licenseView.onPause();
        }
        active = false;
    }

    @Override
    public boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Keys are left unconsumed when hasFocusedButton() is true or the visible page does not
        // hold focus.
        if (hasFocusedButton()
                || !showingLicense && !settingsView.hasFocus()
                || showingLicense && !licenseView.hasFocus()) {
            return false;
        }
        // Escape acts as Back only on the first ACTION_DOWN. Its repeats and ACTION_UP are
        // consumed without action.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() != KeyEvent.ACTION_DOWN
                    || event.getRepeatCount() != 0) {
                return true;
            }
            handleBack();
            return true;
        }
        if (showingLicense) {
            // Until the license page is shown, every key but Back is swallowed.
            return !licenseReady && keyCode != KeyEvent.KEYCODE_BACK;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Only ACTION_DOWN moves focus, but every D-pad event is consumed so the system does
            // not also move focus.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            VersionIndicator source = settingsView;
            View check = source.recoveryLink;
            View upstream = source.upstreamLink;
            View license = source.licenseLink;
            MenuAction update = source.onPrimaryAction;
            View focused = source.content.findFocus();
            View target;
            // Hand-built focus graph. From check-update, right or down goes to license. From
            // license, right goes to upstream, and up or left back to check-update. From upstream,
            // left goes to license and right to recovery. From recovery, left goes to upstream. Up
            // from check-update, upstream or recovery runs onPrimaryAction instead of moving.
            // Every other direction is consumed.
            if (focused == source.checkUpdateButton) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    update.run();
                    return true;
                }
                if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                    return true;
                }
                target = license;
            } else if (focused == license) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    target = upstream;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    target = source.checkUpdateButton;
                } else {
                    return true;
                }
            } else if (focused == upstream) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    target = license;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    update.run();
                    return true;
                } else if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                } else {
                    target = check;
                }
            } else if (focused == check) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    target = upstream;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    update.run();
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }
            if (target != null) {
                target.requestFocus();
            }
            return true;
        }
        // Keys other than the three confirm keys pass through unhandled.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        // The pressed highlight shows on down. On up it is cleared and the focused view is
        // clicked.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View focus = settingsView.content.findFocus();
            if (focus != null) {
                focus.setPressed(true);
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            VersionIndicator source = settingsView;
            View pressed = source.content.findFocus();
            if (pressed != null) {
                pressed.setPressed(false);
            }
            View target = source.content.findFocus();
            if (target != null) {
                target.performClick();
                return true;
            }
        }
        return true;
    }

    @Override
    public void onPanelResume() {
        // refreshAction is detached here and added again in onPanelRefresh, so it is never
        // registered twice.
        UpdateManager.getInstance(this).listeners.remove(refreshAction);
        if (presenter != null) {
            presenter.cancelTasks();
        }
    }

    @Override
    public void handleBack() {
        // The license page closes first. Otherwise Back moves to navigation, or closes the
        // activity when hasFocusedButton() is true.
        if (showingLicense) {
            hideLicense();
        } else if (!hasFocusedButton()) {
            activity.getSelectedButton().requestFocus();
        } else {
            closeActivity();
        }
    }

    public void showLicense() {
        VersionIndicator source = settingsView;
        View pressed = source.content.findFocus();
        if (pressed != null) {
            pressed.setPressed(false);
        }
        TextView recoveryValue = source.recoveryValue;
        recoveryValue.setText("");
        recoveryValue.setVisibility(View.INVISIBLE);
        showingLicense = true;
        licenseReady = false;
        // A new token makes completions from earlier loads fail the check in showLicenseIfCurrent.
        loadToken++;
        if (licenseView == null) {
            licenseView = new WebView(this);
            licenseView.setVerticalScrollBarEnabled(false);
            licenseView.setTag("about-license");
            licenseView.setBackgroundColor(Color.BLACK);
            // The view stays hidden until showLicenseIfCurrent reveals it for the current token.
            licenseView.setVisibility(View.INVISIBLE);
            container.addView(licenseView, new FrameLayout.LayoutParams(-1, -1));
            licenseView.setNextFocusUpId(activity.getSelectedButton().getId());
            licenseView.setOnKeyListener(new KeyHandler(8, this));
            WebSettings licenseSettings = licenseView.getSettings();
            // Scripts, storage, file and content access, and network loads are all off. The page
            // can only come from what the client hands back.
            licenseSettings.setJavaScriptEnabled(false);
            licenseSettings.setDomStorageEnabled(false);
            licenseSettings.setAllowFileAccess(false);
            licenseSettings.setAllowContentAccess(false);
            licenseSettings.setBlockNetworkLoads(true);
            licenseSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            licenseSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            licenseSettings.setSupportMultipleWindows(false);
            licenseView.setWebViewClient(new AboutPageClient(this));
        }
        licenseView.setVisibility(View.INVISIBLE);
        // The URL must match licenseResponse exactly, and the .invalid top-level domain is
        // reserved and never resolves.
        licenseView.loadUrl("https://quiet-tv.invalid/about/license.html");
    }

    public void hideLicense() {
        showingLicense = false;
        licenseReady = false;
        // Invalidates any load still in flight so it cannot reveal the page after it was closed.
        loadToken++;
        licenseView.stopLoading();
        licenseView.setVisibility(View.INVISIBLE);
        settingsView.setVisibility(View.VISIBLE);
        settingsView.licenseLink.requestFocus();
    }

    @Override
    public void onPanelRefresh() {
        active = true;
        // ActionTask receives this generation; a later pause or refresh makes it stale.
        int generation = ++this.generation;
        VersionIndicator source = settingsView;
        StringPair information = StatusReporter.readDisplay(
                activity.getWindow().getWindowManager().getDefaultDisplay());
        source.displayLabel.setText(information.first);
        source.displayValue.setText(information.second);
        executor.execute(new ActionTask(generation, 16, this));
        UpdateManager.getInstance(this).listeners.add(refreshAction);
        // Runs once before and once after reconcileInstall, so the view reflects the state both
        // before and after reconciling.
        refreshAction.runUpdateAction();
        UpdateManager.getInstance(this).reconcileInstall();
        refreshAction.runUpdateAction();
        presenter.onResume();
        if (licenseView != null) {
            licenseView.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if (requestCode == 7412) {
            UpdateManager.getInstance(this).onInstallResult(data, resultCode);
        }
    }

    public static WebResourceResponse licenseResponse(
            LicensePage activity, String rawUrl) {
        // Any other URL gets an empty text response, as does a missing asset, so the page cannot
        // load anything else.
        if (!"https://quiet-tv.invalid/about/license.html".equals(rawUrl)) {
            return emptyResponse();
        }
        try {
            return new WebResourceResponse(
                    "text/html", "UTF-8",
                    activity.getAssets().open("about/license.html"));
        } catch (IOException e) {
            return emptyResponse();
        }
    }

    public static WebResourceResponse emptyResponse() {
        return new WebResourceResponse(
                "text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
    }

    public static void showLicenseIfCurrent(LicensePage activity,
                                             WebView license, long token) {
        Activity host = activity.activity;
        // Shows the page only if it is still wanted, the token belongs to the latest load, and the
        // host is alive.
        if (activity.showingLicense && token == activity.loadToken
                && !host.isFinishing() && !host.isDestroyed()) {
            // Focus is checked before the settings view is hidden, because hiding it drops its
            // focus.
            boolean settingsHadFocus = activity.active
                    && activity.settingsView.hasFocus();
            license.setVisibility(View.VISIBLE);
            activity.settingsView.setVisibility(View.INVISIBLE);
            if (settingsHadFocus) {
                license.requestFocus();
            }
            activity.licenseReady = true;
            Log.i("QuietTVAbout", "Offline license ready");
        }
    }

}
