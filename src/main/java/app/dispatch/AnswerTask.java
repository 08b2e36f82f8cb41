/*
 * Carries one payload, an int and a long, and gives them a different meaning in each interface
 * method it implements. isAvailable checks whether a file transfer is still current; accept
 * serializes a reply into a parcel and commits it to a pending request's output with a computed
 * time; accept2 forwards a snapshot to a SessionListener; readFrom checks and scores a quiz answer
 * in the stored session; run checks for cancellation. Each method casts the payload to its own
 * type, so the constructor that was used must match the method that is called.
 */
package app.dispatch;

import app.core.ByteBuffer2;
import app.core.Consumer;
import app.core.Logger;
import app.core.ResultCallback;

import com.google.common.collect.ImmutableList;

import app.ui.ChildModeStore;
import app.ui.Condition;
import app.ui.DailyWallpaperController;
import app.ui.FileTransferServer;
import app.ui.IoTask;
import app.ui.JsonReadable;
import app.ui.QuestionParser;
import app.ui.QuizSettingsStore;
import app.ui.CatalogStore;

import home.quiet.tv.ChildQuizActivity;

import app.func.BundleMapper;

import app.request.PendingRequest;
import app.request.Reply;

import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnswerTask implements ResultCallback, JsonReadable, IoTask, Condition, Consumer {
    /**
     * A FileTransferServer in isAvailable, a PendingRequest in accept, a Snapshot in accept2, a
     * question id in readFrom, and a DailyWallpaperController in run; any other type fails the
     * cast with ClassCastException.
     */
    public final Object payload;
    public final int flags;
    /**
     * A nanoTime limit in isAvailable, a base time in accept, and the session id to match in
     * readFrom.
     */
    public final long deadline;

    public AnswerTask(int flags, long deadline, Object v) {
        this.payload = v;
        this.flags = flags;
        this.deadline = deadline;
    }

    @Override
    public boolean isAvailable() {
        FileTransferServer server = (FileTransferServer) this.payload;
        int flags = this.flags;
        long deadline = this.deadline;
        // The counter check makes the task stale once a newer transfer has changed the server's
        // counter.
        return !server.stopped && flags == server.transferCounter.get() && System.nanoTime() < deadline;
    }

    @Override
    public void accept(Object value) {
        PendingRequest request = (PendingRequest) payload;
        Reply reply = (Reply) value;
        // Fails fast before any output is written if the request has no current entry.
        Logger.checkNotNull(request.current);
        ImmutableList items = reply.items;
        long duration = reply.duration;
        BundleMapper mapper = new BundleMapper(11);
        int count = items.size();
        ArrayList list = new ArrayList(count);

        // Converts each item in order, so the bundle list matches the reply's item order index for
        // index.
        for (int index = 0; index < count; ++index) {
            Object item = items.get(index);
            list.add((Bundle) mapper.apply(item));
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("c", list);
        bundle.putLong("d", duration);
        // The Bundle is flattened to raw bytes so it can go through the byte-oriented output; the
        // parcel is returned to its pool once the bytes are taken.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        ByteBuffer2 scratch = request.scratch;
        scratch.setData(bytes, bytes.length);
        // The length is written first, then the same count is passed to commit.
        request.output.write(bytes.length, scratch);
        long startTime = reply.startTime;
        long time = this.deadline;
        // 未设置起始时间时，偏移量必须也未设置
        if (startTime == -9223372036854775807L) {
            Logger.checkState(request.current.timeOffset == Long.MAX_VALUE);
        } else {
            long offset = request.current.timeOffset;
            // Example: with startTime 1000 and no offset, time is deadline + 1000; with offset
            // 500, time is 1500 and the deadline is not used.
            if (offset == Long.MAX_VALUE) {
                time += startTime;
            } else {
                time = startTime + offset;
            }
        }
        // Sets the lowest bit on top of the caller's flags.
        request.output.commit(time, this.flags | 1, bytes.length, 0, null);
    }

    @Override
    public void accept2(Object consumer) {
        Snapshot snapshot = (Snapshot) this.payload;
        long deadline = this.deadline;
        ((SessionListener) consumer).onProgress(snapshot, this.flags, deadline);
    }

    @Override
    public void readFrom(QuizSettingsStore quizSettingsStore) throws IOException, JSONException {
        String questionId = (String) this.payload;
        // Runs before validation, so the day is recorded even when the answer is then rejected.
        quizSettingsStore.recordDay(ChildModeStore.todayDate());
        JSONObject session = quizSettingsStore.getSession();
        QuestionParser question = quizSettingsStore.getSessionQuestion();
        // The answer applies only to the same round, still waiting on a question, and to the same
        // question id.
        if (session == null || session.getLong("id") != this.deadline || !"question".equals(session.getString("status")) || question == null || !question.id.equals(questionId)) {
            throw new IOException("题目已变化，请重新选择");
        }

        int[] choiceValues = question.choiceValues;
        // The chosen value must be one of the question's choices; otherwise the loop ends and the
        // same error is thrown below.
        for (int choice : choiceValues) {
            if (choice == this.flags) {
                boolean correct = this.flags == question.answer;
                // Example: correct 2, errors 1, and a right choice gives correct 3, errors 1,
                // status "feedback".
                session.put("passed", correct).put("correct", session.getInt("correct") + (correct ? 1 : 0)).put("errors", session.getInt("errors") + (correct ? 0 : 1)).put("status", "feedback").put("feedback", (new JSONObject()).put("questionId", question.id).put("choice", this.flags).put("correct", correct));
                if (correct) {
                    // A right answer empties the queue.
                    session.put("queue", new JSONArray());
                }

                // Logs the attempt along with the bank's host, the stored day and the round id.
                quizSettingsStore.appendRecord(300, "attempts", (new JSONObject()).put("questionId", question.id).put("bankVersion", (String) ((CatalogStore) quizSettingsStore.secondary).host).put("correct", correct).put("day", ((JSONObject) quizSettingsStore.primary).optString("day")).put("round", this.deadline));
                return;
            }
        }
        throw new IOException("题目已变化，请重新选择");
    }

    @Override
    public void run() throws InterruptedIOException {
        ((DailyWallpaperController) this.payload).throwIfCancelled(this.flags, this.deadline);
    }

    public AnswerTask(int flags, long deadline, String questionId) {
        this.deadline = deadline;
        this.payload = questionId;
        this.flags = flags;
    }

    public AnswerTask(Snapshot snapshot, int flags, long deadline, long ignored) {
        this.payload = snapshot;
        this.flags = flags;
        this.deadline = deadline;
    }

    public AnswerTask(PendingRequest request, long deadline, int flags) {
        this.payload = request;
        this.deadline = deadline;
        this.flags = flags;
    }
}
