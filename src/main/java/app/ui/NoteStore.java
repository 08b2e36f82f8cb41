/*
 * Keeps a list of short text notes as a versioned JSON file in a given directory, written through
 * AtomicFile2. Each change (save, toggle, delete) takes the shared LOCK and reads the whole list
 * from disk. It can check that the target note still matches what the caller last saw, then edits
 * the list in memory, writes it all back and returns the new list. readNotes rejects the whole
 * file on any malformed record instead of skipping it. writeNotes reads the file back to confirm
 * the bytes before it counts the write.
 */
package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import app.io.AtomicFile2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoteStore {
    /**
     * Static, so every NoteStore in the process waits on the same lock, even instances that point
     * at different directories.
     */
    public static final Object LOCK = new Object();
    /**
     * Counts writes across all instances; it is incremented only after the read-back comparison
     * passes.
     */
    public static final AtomicLong writeCount = new AtomicLong();
    public final File directory;
    public final File file;

    public NoteStore(File storageDirectory) {
        directory = storageDirectory;
        file = new File(directory, "notes.json");
    }

    /**
     * indexOfNote throws IOException for a malformed or absent id before anything is written.
     */
    public final ArrayList deleteNote(String id, Request expectedNote) throws IOException {
        synchronized (LOCK) {
            ArrayList notes = readNotes();
            verifyNoteUnchanged(notes, id, expectedNote);
            notes.remove(indexOfNote(id, notes));
            writeNotes(notes);
            return notes;
        }
    }

    // 校验笔记未被并发修改：expectedNote 为 null 时表示不做校验，直接放行
    public static void verifyNoteUnchanged(ArrayList notes, String id, Request expectedNote)
            throws ConflictException {
        if (expectedNote == null) {
            return;
        }
        for (Object noteObj : notes) {
            Request note = (Request) noteObj;
            if (note.id.equals(id)) {
                // Only text and the done flag are compared.
                if (!note.text.equals(expectedNote.text) || note.done != expectedNote.done) {
                    throw new ConflictException();
                }
                return;
            }
        }
        // An expected note that is no longer in the list also counts as a conflict.
        throw new ConflictException();
    }

    public final ArrayList saveNote(String id, String text, Request expectedNote) throws IOException {
        synchronized (LOCK) {
            validateNoteId(id);
            // Text is trimmed before it is checked and stored, so " a " is saved as "a". After
            // trimming it must be non-empty and at most 60 chars; 61 non-space characters fail.
            String normalizedText = text == null ? "" : text.trim();
            if (normalizedText == null || normalizedText.trim().isEmpty() || normalizedText.length() > 60) {
                throw new IOException("Invalid note text");
            }
            ArrayList notes = readNotes();
            verifyNoteUnchanged(notes, id, expectedNote);
            int replaceAt = -1;
            for (int i = 0; i < notes.size(); i++) {
                if (((Request) notes.get(i)).id.equals(id)) {
                    replaceAt = i;
                    break;
                }
            }
            // An existing id keeps its done flag and only its text changes; a well-formed unknown
            // id appends a new note with done false.
            if (replaceAt >= 0) {
                boolean done = ((Request) notes.get(replaceAt)).done;
                notes.set(replaceAt, new Request(id, normalizedText, done));
            } else {
                notes.add(new Request(id, normalizedText, false));
            }
            writeNotes(notes);
            return notes;
        }
    }

    public final ArrayList toggleNote(String id, Request expectedNote) throws IOException {
        synchronized (LOCK) {
            ArrayList notes = readNotes();
            verifyNoteUnchanged(notes, id, expectedNote);
            int index = indexOfNote(id, notes);
            Request current = (Request) notes.get(index);
            // Replaces the record with a new one that keeps the text and flips done.
            notes.set(index, new Request(id, current.text, !current.done));
            writeNotes(notes);
            return notes;
        }
    }

    /**
     * Checks the id format first, so a malformed id and a missing id both throw IOException, but
     * with different messages.
     */
    public static int indexOfNote(String id, ArrayList notes) throws IOException {
        validateNoteId(id);
        for (int i = 0; i < notes.size(); i++) {
            if (((Request) notes.get(i)).id.equals(id)) {
                return i;
            }
        }
        throw new IOException("Note unavailable");
    }

    public final ArrayList readNotes() throws IOException {
        ArrayList result = new ArrayList();
        AtomicFile2 atomicFile = new AtomicFile2(file);
        // 文件既不存在也没有备份时，按"首次读取"处理，直接返回空列表
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) {
            // A plain file where the directory should be is reported as an error, not as an empty
            // list.
            if (directory.exists() && !directory.isDirectory()) {
                throw new IOException("Note storage unavailable");
            }
            return result;
        }
        try {
            JSONObject root = new JSONObject(new String(atomicFile.readFully(), Charsets.UTF_8));
            // Only version 1 is accepted; a missing version key makes getInt throw JSONException,
            // which is rethrown as "Cannot read notes".
            if (root.getInt("version") != 1) {
                throw new IOException("Unsupported note format");
            }
            JSONArray noteArray = root.getJSONArray("notes");
            HashSet seenIds = new HashSet();
            for (int i = 0; i < noteArray.length(); i++) {
                JSONObject item = noteArray.getJSONObject(i);
                String itemId = item.getString("id");
                String noteText = item.getString("text");
                validateNoteId(itemId);
                // Stored text gets the same limits as saveNote, so one blank or over-long note
                // fails the whole read.
                if (noteText == null || noteText.trim().isEmpty() || noteText.length() > 60) {
                    throw new IOException("Invalid note text");
                }
                // A duplicate id fails the read, and so does a done value that is not a real JSON
                // boolean; the string "true", for example, is rejected even though getBoolean
                // would accept it.
                if (!seenIds.add(itemId) || !(item.get("done") instanceof Boolean)) {
                    throw new IOException("Invalid note record");
                }
                result.add(new Request(itemId, noteText, item.getBoolean("done")));
            }
            return result;
        } catch (JSONException e) {
            throw new IOException("Cannot read notes", e);
        }
    }

    public static void validateNoteId(String id) throws IOException {
        try {
            // Only the canonical lowercase form that UUID.toString reproduces passes: an uppercase
            // UUID parses but fails the equality check, and null is rejected too.
            if (id == null || !UUID.fromString(id).toString().equals(id)) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid note id", e);
        }
    }

    public final void writeNotes(ArrayList notes) throws IOException {
        FileOutputStream output = null;
        byte[] content;
        // Creates the directory when needed; failing to create it is an error.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Note storage unavailable");
        }
        try {
            JSONArray noteArray = new JSONArray();
            for (Object noteObj : notes) {
                Request note = (Request) noteObj;
                noteArray.put(
                        new JSONObject()
                                .put("id", note.id)
                                .put("text", note.text)
                                .put("done", note.done));
            }
            JSONObject root = new JSONObject().put("version", 1).put("notes", noteArray);
            content = root.toString().getBytes(Charsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("Cannot encode notes", e);
        }
        AtomicFile2 atomicFile = new AtomicFile2(file);
        try {
            output = atomicFile.startWrite();
            output.write(content);
            // Forces the bytes to the device before finishWrite commits the file.
            output.getFD().sync();
            atomicFile.finishWrite(output);
            // Cleared after the commit so the catch block does not call failWrite on a stream that
            // is already finished.
            output = null;
            // Reads the file back and compares it byte for byte; a mismatch throws an IOException,
            // which the catch logs as FAILED.
            if (!Arrays.equals(content, atomicFile.readFully())) {
                throw new IOException("Note save incomplete");
            }
            writeCount.incrementAndGet();
            DiagnosticLog2.logInfo("memos.write.result", "result=SAVED count=" + notes.size());
        } catch (IOException e) {
            // Logs only the exception's class name as the reason, then rethrows.
            DiagnosticLog2.logInfo(
                    "memos.write.result", "result=FAILED reason=" + e.getClass().getSimpleName());
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw e;
        }
    }
}
