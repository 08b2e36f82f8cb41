/*
 * Tracks the key event being dispatched so that select and other non-direction feedback sounds
 * play at most once per event. dispatch wraps a handler call in runTracked, which stores the event
 * in the static currentEvent for the length of the call and restores the previous one afterwards.
 * The report methods, called during that call, check the stored event's key code, action and
 * frozen flag before playing a sound. Each tracked view gets a ToggleState in a weak map and has
 * its own sound effects turned off, and when probe diagnostics are active, navigation keys are
 * logged before and after handling.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.WeakHashMap;

public abstract class KeyTracker {
    /**
     * Weak keys let a view and its ToggleState be collected once nothing else references the view.
     */
    public static final WeakHashMap viewStates = new WeakHashMap();
    /**
     * Holds the tracker of the innermost runTracked call, or null outside any; its frozen flag
     * marks that a sound has already played for that event.
     */
    public static ChoiceTracker currentEvent;

    /**
     * Registration happens once per view; later calls for the same view do nothing.
     */
    public static void track(View view) {
        WeakHashMap weakHashMap = viewStates;
        if (!weakHashMap.containsKey(view)) {
            ToggleState state = new ToggleState();
            weakHashMap.put(view, state);
            view.setSoundEffectsEnabled(false);
            view.getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusChangeLogger(view, state));
        }
    }

    /**
     * Plays sound 2 for a non-direction, non-cancelled event; frozen is shared with
     * reportSelectKey, so only the first of the two sounds for one event.
     */
    public static void reportPendingKey() {
        ChoiceTracker tracker = currentEvent;
        if (tracker != null && !isDirectionKey(((KeyEvent)tracker.items).getKeyCode()) && !((KeyEvent)currentEvent.items).isCanceled()) {
            if (!currentEvent.frozen) {
                currentEvent.frozen = true;
                SoundEffects.playSound(2);
            }
        }
    }

    public static void reportSelectKey() {
        ChoiceTracker tracker = currentEvent;
        if (tracker != null) {
            int keyCode = ((KeyEvent)tracker.items).getKeyCode();
            // Only the up action (action 1) of a select-type key sounds; a down event or a
            // cancelled release is ignored.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A
                    || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) && ((KeyEvent)currentEvent.items).getAction() == 1 && !((KeyEvent)currentEvent.items).isCanceled() && !currentEvent.frozen) {
                currentEvent.frozen = true;
                SoundEffects.playSound(1);
            }
        }

    }

    public static boolean isDirectionKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    public static boolean dispatch(View view, KeyEvent event, ConditionTask runnable) {
        ChoiceTracker currentTracker = currentEvent;
        boolean handled;
        // An event that is already being tracked is handled directly.
        if (currentTracker != null && (KeyEvent)currentTracker.items == event) {
            // A nested dispatch of the same event keeps the outer tracker and its frozen flag as
            // they are.
            handled = runnable.check();
        } else {
            int keyCount = InputEventLogger.keyCount;
            // Diagnostics run only when probes are active, the key is a navigation key and a probe
            // slot is granted; otherwise the event goes straight to runTracked.
            if (ProbeDiagnostics.isActive()
                    && event != null
                    && DiagnosticLog2.isNavigationKey(event.getKeyCode())
                    && ProbeDiagnostics.tryAcquireProbe("input.enhanced", 0L)) {
                String windowId = "window:" + Integer.toHexString(System.identityHashCode(view));
                String focusedDescription = "unknown";
                // Each diagnostic step swallows RuntimeException so that logging cannot change how
                // the key is handled.
                try {
                    focusedDescription = InputEventLogger.describeView(view.findFocus());
                } catch (RuntimeException ignored) {
                }
                String keyDescription = InputEventLogger.describeKeyEvent(event);
                try {
                    String eventDescription = InputEventLogger.scratch.classifySequence(windowId, event.getDeviceId(), event.getKeyCode(), event.getAction(), event.getRepeatCount(), event.getEventTime(), focusedDescription);
                    // -1 means no axis sample is known for this device and is logged as unknown.
                    long latestAxisTime = -1L;
                    LinkedHashMap axisSamples = InputEventLogger.axisSamples;
                    synchronized (axisSamples) {
                        AxisSampleStats axisStats = (AxisSampleStats)axisSamples.get(event.getDeviceId());
                        if (axisStats != null) {
                            latestAxisTime = axisStats.lastEventTime;
                        }
                    }
                    StringBuilder incidentBuilder = new StringBuilder();
                    incidentBuilder.append("key=").append(keyDescription);
                    incidentBuilder.append(" route=").append(windowId);
                    incidentBuilder.append(" focus=").append(focusedDescription);
                    incidentBuilder.append(" flags=").append(event.getFlags());
                    incidentBuilder.append(" repeatCount=").append(event.getRepeatCount());
                    incidentBuilder.append(" cancelled=").append(event.isCanceled());
                    incidentBuilder.append(" longPress=").append(event.isLongPress());
                    incidentBuilder.append(" ").append(eventDescription);
                    incidentBuilder.append(" axisEventTime=");
                    if (latestAxisTime < 0L) {
                        incidentBuilder.append("unknown");
                    } else {
                        incidentBuilder.append(latestAxisTime);
                    }
                    incidentBuilder.append(" axisLink=");
                    incidentBuilder.append("temporal_same_logical_device_not_proof");
                    incidentBuilder.append(" ").append(InputEventLogger.describeInputDevice(event.getDeviceId()));
                    ProbeDiagnostics.log("input.window.received", incidentBuilder.toString());
                } catch (RuntimeException ignored) {
                }

                boolean resultBuilder;
                try {
                    resultBuilder = runTracked(view, event, runnable);
                } catch (Throwable exception) {
                    StringBuilder failedBuilder = new StringBuilder();
                    failedBuilder.append("key=").append(keyDescription);
                    failedBuilder.append(" route=").append(windowId);
                    failedBuilder.append(" completed=false");
                    failedBuilder.append(" handled=unknown");
                    failedBuilder.append(" focus=");
                    String focusAfterCompletion = "unknown";
                    try {
                        focusAfterCompletion = InputEventLogger.describeView(view.findFocus());
                    } catch (RuntimeException ignored) {
                    }
                    failedBuilder.append(focusAfterCompletion);
                    ProbeDiagnostics.log("input.window.result", failedBuilder.toString());
                    throw exception;
                }

                StringBuilder resultBuilderText = new StringBuilder();
                resultBuilderText.append("key=").append(keyDescription);
                resultBuilderText.append(" route=").append(windowId);
                resultBuilderText.append(" completed=true");
                resultBuilderText.append(" handled=").append(Boolean.toString(resultBuilder));
                resultBuilderText.append(" focus=");
                String focusAfterCompletion = "unknown";
                try {
                    focusAfterCompletion = InputEventLogger.describeView(view.findFocus());
                } catch (RuntimeException ignored) {
                }
                resultBuilderText.append(focusAfterCompletion);
                ProbeDiagnostics.log("input.window.result", resultBuilderText.toString());
                return resultBuilder;
            }

            handled = KeyTracker.runTracked(view, event, runnable);
        }
        return handled;
    }

    /**
     * A direction key down sets the view's state enabled and posts a DeferredAction2 for it; every
     * other event clears the flag.
     */
    public static boolean runTracked(View view, KeyEvent event, ConditionTask runnable) {
        track(view);
        View focusedView = view.findFocus();
        ToggleState state;
        if (focusedView != null) {
            focusedView.setSoundEffectsEnabled(false);
        }
        // track has just run for this view, so the lookup finds a state.
        state = (ToggleState)viewStates.get(view);

        if (isDirectionKey(event.getKeyCode()) && event.getAction() == 0) {
            state.enabled = true;
            view.post(new DeferredAction2(4, state));
        } else {
            state.enabled = false;
        }

        // The previous tracker is restored in finally, so after a nested dispatch of another event
        // currentEvent returns to the outer one even if the handler throws.
        final ChoiceTracker previous = currentEvent;
        currentEvent = new ChoiceTracker();
        ((ChoiceTracker)currentEvent).items = event;

        try {
            return runnable.check();
        } finally {
            currentEvent = previous;
        }
    }

    /**
     * Plays sound 0 for a direction key down without checking or setting frozen, so each call for
     * the same event plays again.
     */
    public static void reportDirectionDown(){
        ChoiceTracker currentTracker = currentEvent;
        if(currentTracker == null){
            return;
        }
        KeyEvent keyEvent = (KeyEvent)currentTracker.items;
        if(!isDirectionKey(keyEvent.getKeyCode())){
            return;
        }
        if(keyEvent.getAction() != KeyEvent.ACTION_DOWN){
            return;
        }
        SoundEffects.playSound(0);
    }

    /**
     * With no tracked event the sound plays unconditionally; otherwise the once-per-event rules of
     * reportPendingKey apply.
     */
    public static void flushPending() {
        if (KeyTracker.currentEvent == null) {
            SoundEffects.playSound(2);
        } else {
            KeyTracker.reportPendingKey();
        }
    }
}
