/*
 * Wraps a callback so that running the task reports a null bitmap through onBitmapReady. The
 * stored variant only chooses which switch branch makes that identical call.
 */
package app.ui;

public final class NullCallbackTask implements Runnable {
	public final int variant;
	public final BitmapCallback2 callbackTarget;

	public NullCallbackTask(BitmapCallback2 callback, int variant) {
		this.variant = variant;
		this.callbackTarget = callback;
	}

	@Override
	public void run() {
		// Every variant delivers an empty result.
		switch (variant) {
			case 0:
				callbackTarget.onBitmapReady(null);
				return;
			case 1:
				callbackTarget.onBitmapReady(null);
				return;
			case 2:
				callbackTarget.onBitmapReady(null);
				return;
			default:
				callbackTarget.onBitmapReady(null);
				return;
		}
	}
}
