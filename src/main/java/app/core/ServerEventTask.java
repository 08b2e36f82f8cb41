package app.core;

import android.os.Handler;
import android.os.Looper;

import app.ui.AvatarStore;
import app.ui.StreamParser;
import app.ui.TimedStopCondition;
import app.ui.UploadController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Receives what a phone uploads to an UploadServer. Kind 4: the greeting avatar of an
 * UploadController (target) session whose generation is {@code token}. The image is read to a
 * scratch file, turned into the stored 512x512 PNG (AvatarStore.writeAvatarPng) and handed on the
 * main thread to the controller's presenter, which stages it in the open greeting dialog. The
 * phone hears whether the TV took it; videos are refused.
 */
public final class ServerEventTask implements StreamParser {
    public final int token;
    public final int kind;
    public final Object target;

    public ServerEventTask(int token, int kind, Object target) {
        this.token = token;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public String parseSection(BufferedInputStream input, long length, String name, String shape,
            TimedStopCondition condition) throws IOException {
        UploadController controller = (UploadController) target;
        File raw = controller.model.createFile();
        File scratch = new File(raw.getPath() + ".part");
        try {
            try (OutputStream output = new FileOutputStream(scratch)) {
                byte[] buffer = new byte[16384];
                long left = length;
                while (left > 0) {
                    if (!condition.isAvailable()) throw new IOException("上传已取消 / Upload cancelled");
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0) throw new IOException("上传未完成 / Upload incomplete");
                    output.write(buffer, 0, read);
                    left -= read;
                }
            }
            AvatarStore.writeAvatarPng(scratch, raw);
        } catch (IOException | RuntimeException error) {
            AvatarStore.deleteQuietly(raw);
            throw error;
        } finally {
            AvatarStore.deleteQuietly(scratch);
        }
        FutureTask<Boolean> handOver = new FutureTask<>(() ->
                token == controller.generation && controller.presenter.acceptAvatarFile(raw));
        new Handler(Looper.getMainLooper()).post(handOver);
        boolean accepted;
        try {
            accepted = handOver.get(10, TimeUnit.SECONDS);
        } catch (Exception error) {
            handOver.cancel(false);
            accepted = false;
        }
        if (!accepted) {
            AvatarStore.deleteQuietly(raw);
            throw new IOException("电视未接收头像，请在电视上重新打开 / The TV did not take the avatar");
        }
        return "{\"accepted\":true}";
    }

    @Override
    public String readPayload(BufferedInputStream input, long length, String name, TimedStopCondition condition,
            long id) throws IOException {
        throw new IOException("此入口不支持视频 / Video is not supported here");
    }
}
