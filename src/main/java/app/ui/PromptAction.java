package app.ui;

/**
 * The confirming button of a prompt raised by the notes editor. Kind 2 ("Discard") closes the
 * prompt, drops the unsaved draft and goes back to the note list.
 */
public final class PromptAction implements Runnable {
    public final NoteController owner;
    public final SheetDialog prompt;
    public final int kind;

    public PromptAction(NoteController owner, SheetDialog prompt, int kind) {
        this.owner = owner;
        this.prompt = prompt;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                prompt.dialog.dismiss();
                // Nothing more to do once the notes dialog itself has gone.
                if (owner.closed || owner.dialog == null) return;
                owner.hideKeyboard();
                owner.editing = false;
                owner.showLoading();
                return;
        }
    }
}
