package core;

/**
 * The reply of a maintenance operation: a result code ({@code size}; -1 on success, the
 * constructed value otherwise) and its data (status JSON, or the failure message).
 */
public final class DialogState2 {
    public int size;
    public final byte flags;
    public Object data;

    public DialogState2(int size, byte flags) {
        this.size = size;
        this.flags = flags;
        this.data = "";
    }
}
