package app.ui;

/**
 * One note of "My notes" (NoteStore's notes.json): its id, its text and whether it is done.
 * Notes are replaced, never changed in place.
 */
public final class Request {
    public final String id;
    public final String text;
    public final boolean done;

    public Request(String id, String text, boolean done) {
        this.id = id;
        this.text = text;
        this.done = done;
    }
}
