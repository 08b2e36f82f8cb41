/*
 * Runs one deferred HomeToolsActivity step chosen by the action code. Codes 4 and up are skipped
 * once the activity is destroyed or finishIfInlineOrigin returns true. When the launching intent's
 * "home-button" extra already names that tool, the activity finishes with RESULT_OK and a
 * "focus-button" extra so the caller can refocus it. Otherwise it switches to control mode and
 * shows the quick panel loaded and focused on that tool.
 */
package app.ui;

import android.content.Intent;

import home.quiet.tv.HomeToolsActivity;

public final class ToolsButtonAction implements Runnable {
	public final int action;

	public final HomeToolsActivity activity;

	public ToolsButtonAction(HomeToolsActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				activity.refreshHeader();
				return;
			}
			case 1: {
				activity.focusHeader(activity.headerIndex);
				return;
			}
			case 2: {
				if (!activity.destroyed && "buttons".equals(activity.toolMode)) {
					// -1 is RESULT_OK, and the selected slot is returned so the caller can focus
					// that button.
					activity.setResult(-1, new Intent().putExtra("focus-button", activity.homeButtonTools.selectedSlot));
					activity.finish();
				}
				return;
			}
			case 3: {
				QuickPanelView panel = activity.quickPanel;
				// The memo change listener runs before the panel refreshes so the refresh reflects
				// the change.
				activity.memoTools.changeListener.run();
				panel.refreshState();
				return;
			}
			case 4: {
				if (!activity.destroyed && !activity.finishIfInlineOrigin()) {
					activity.toolMode = "control";
					// 0 is View.VISIBLE. The memo case loads the panel without a target and
					// focuses the memo shortcut.
					activity.quickPanel.setVisibility(0);
					activity.quickPanel.requestLoad(null);
					activity.quickPanel.focusLater("memoShortcut");
					return;
				}
				return;
			}
			case 5: {
				if (!activity.destroyed && !activity.finishIfInlineOrigin()) {
					if ("transfer".equals(activity.getIntent().getStringExtra("home-button"))) {
						activity.setResult(-1, new Intent().putExtra("focus-button", "transfer"));
						activity.finish();
					} else {
						activity.toolMode = "control";
						activity.quickPanel.setVisibility(0);
						activity.quickPanel.requestLoad("transfer");
						activity.quickPanel.focusLater("transfer");
					}
				}
				return;
			}
			case 6: {
				if (!activity.destroyed && !activity.finishIfInlineOrigin()) {
					if ("boot".equals(activity.getIntent().getStringExtra("home-button"))) {
						activity.setResult(-1, new Intent().putExtra("focus-button", "boot"));
						activity.finish();
					} else {
						activity.toolMode = "control";
						activity.quickPanel.setVisibility(0);
						activity.quickPanel.requestLoad("boot");
						activity.quickPanel.focusLater("boot");
					}
				}
				return;
			}
			default: {
				if (!activity.destroyed && !activity.finishIfInlineOrigin()) {
					final String requested = activity.getIntent().getStringExtra("home-button");
					if ("source".equals(requested) || "watchTv".equals(requested)) {
						// "watchTv" finishes with an empty result intent, while "source" also asks
						// the caller to focus the source button.
						activity.setResult(-1, "source".equals(requested) ? new Intent().putExtra("focus-button", "source") : new Intent());
						activity.finish();
					} else {
						activity.toolMode = "control";
						activity.quickPanel.setVisibility(0);
						activity.quickPanel.requestLoad("source");
						activity.quickPanel.focusLater("source");
					}
				}
			}
		}
	}
}
