package app.ui;

/**
 * Writes the storage budget of one write into the diagnostic log ("storage.budget"): which store,
 * what operation, how many bytes were asked for, and the free space, reserve, total budget, bytes
 * already used and resulting limit it was checked against.
 */
public final class StorageAudit {
    private StorageAudit() {
    }

    public static void logBudget(String storage, String operation, long requestedBytes, long usableBytes,
            long reserveBytes, long budgetBytes, long usedBytes, long limitBytes) {
        DiagnosticLog2.logInfo("storage.budget", "storage=" + storage + " operation=" + operation
                + " requestedBytes=" + requestedBytes + " usableBytes=" + usableBytes
                + " reserveBytes=" + reserveBytes + " budgetBytes=" + budgetBytes + " usedBytes=" + usedBytes
                + " limitBytes=" + limitBytes + " allowed=" + (requestedBytes <= limitBytes));
    }
}
