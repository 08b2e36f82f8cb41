package app.ui;

/**
 * Event sink of option selectors whose choice is stored by their value channel alone. It only
 * records what happened in the diagnostic log.
 */
public final class SelectorRule implements EventSink {
    public final int kind;

    public SelectorRule(int kind) {
        this.kind = kind;
    }

    @Override
    public void logEvent(Object result, String message) {
        DiagnosticLog2.logInfo("settings.option", String.valueOf(message));
    }

    @Override
    public void logError(String code) {
        DiagnosticLog2.logInfo("settings.option.failed", String.valueOf(code));
    }
}
