/*
 * Connects a TV source settings page to two kinds of callback. edit turns on HDMI boot through the
 * page's source selector and rebuilds its rows. onFailure reads its value as a Boolean, and mode
 * picks which page reaction runs.
 */
package app.ui;

public final class PairingCallback implements ErrorCallback, ConfigEditor {
	public final int mode;
	public final TvSourceSettingsPage owner;

	public PairingCallback(TvSourceSettingsPage owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public void edit(DeviceProfile profile) {
		try {
			owner.sourceSelector.setBootHdmi(true);
			owner.rebuildRows();
		} catch (Exception e) {
			// Any exception from the selector or the row rebuild is shown as its message, so edit
			// itself never throws.
			owner.showError(e.getMessage());
		}
	}

	@Override
	public void onFailure(Object value, Exception error) {
		switch (mode) {
			case 0: {
				TvSourceSettingsPage owner = this.owner;
				Boolean visible = (Boolean) value;
				// A null or false value counts as not visible, but the error is shown only while
				// the page is active.
				if (owner.active && !Boolean.TRUE.equals(visible)) {
					owner.showError("入口暂不可用，请检查连接或重新配对");
				}
				break;
			}
			default:
				// The pending test flag is cleared even when the page is inactive; a null value
				// reaches onSourceOpenResult as false.
				owner.testPending = false;
				if (owner.active) {
					owner.onSourceOpenResult(Boolean.TRUE.equals((Boolean) value));
				}
				break;
		}
	}
}
