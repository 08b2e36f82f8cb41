/*
 * Runnable that forwards one lifecycle call to the listener reached through a DisplayInfo's
 * holder. Kind 0 pauses, kind 1 resumes, and any other kind releases.
 */
package R;

import app.io.DisplayInfo;

import app.player.ItemHolder;

public final class CallbackRunner implements Runnable {
	public final int kind;
	public final DisplayInfo owner;

	public CallbackRunner(DisplayInfo owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void run() {
		// Every branch casts the holder to ListenerHolder, so a holder of any other type throws
		// ClassCastException.
		switch (this.kind) {
			case 0: {
				((ListenerHolder) this.owner.holder).listener.onPause();
				break;
			}
			case 1: {
				((ListenerHolder) this.owner.holder).listener.onResume();
				break;
			}
			default: {
				((ListenerHolder) this.owner.holder).listener.onRelease();
			}
		}

	}

	/**
	 * Fixes kind at 2, which the switch sends to onRelease.
	 */
	public CallbackRunner(DisplayInfo owner, ItemHolder item) {
		this.kind = 2;
		this.owner = owner;
	}
}
