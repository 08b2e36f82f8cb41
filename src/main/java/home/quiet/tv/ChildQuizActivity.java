/*
 * Gates the launch of a restricted app in child mode behind a quiz panel, which is drawn from a
 * learning record kept by DesktopBackupManager. onCreate checks the package and resolves its
 * label, then loadQuizState fetches the record and renderQuiz draws it. Each later store call
 * replaces currentQuestion and redraws the panel. Study time is measured from resume to pause and
 * added to pendingStudyMillis, then written back through flushStudyTime. A parent mode, flagged by
 * quizParent, swaps the quiz for a PIN prompt. enforceUsageRules decides whether to launch the
 * app, open the block screen or keep the quiz showing.
 */
package home.quiet.tv;

import app.core.ScreenOffReceiver;
import app.core.TaskRunnable;

import app.ui.ChildModeRule;
import app.ui.ChildModeStore;
import app.ui.DesktopBackupManager;
import app.ui.DiagnosticLog2;
import app.ui.JsonReadable;
import app.ui.LauncherResolver;
import app.ui.Marker;
import app.ui.HostActivity;
import app.ui.PinHasher;
import app.ui.PollingTask;
import app.ui.QuizAudioFocusListener;
import app.ui.QuizPanelView;
import app.ui.QuizSettingsStore;
import app.ui.QuizTimerAction;
import app.ui.QuizVisibilityHandler;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import compat.IconLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChildQuizActivity extends HostActivity implements Marker {
    private static final String EXTRA_PACKAGE = "package";
    /**
     * Saved-state key for quizParent, so a recreated activity reopens on the PIN prompt instead of
     * the quiz.
     */
    private static final String STATE_QUIZ_PARENT = "quiz-parent";

    public QuizPanelView quizView;
    public AudioManager audioManager;
    public ChildModeStore childRules;
    public DesktopBackupManager store;
    /**
     * Latest learning record returned by the store; null when loading failed, which makes
     * renderQuiz show a load error.
     */
    public QuizSettingsStore currentQuestion;
    public String packageName = "";
    public String appLabel = "";
    /**
     * Session id, status and question id of the last full redraw; an empty value forces the next
     * renderQuiz to redraw the question.
     */
    public String lastStateKey = "";
    /**
     * Empty means no error; any text disables the confirm button and stops flushStudyTime from
     * writing.
     */
    public String errorMessage = "";
    public boolean quizParent;
    public boolean feedbackVisible;
    public boolean submitting;
    public boolean finishing;
    public boolean resumed;
    /**
     * Request ids for PIN checks come from ++requestCounter, so each increment here or in pause,
     * destroy or reset makes an id captured earlier differ from the current value.
     */
    public int requestCounter;
    /**
     * elapsedRealtime at which timing started, or 0 when no timing is running.
     */
    public long sessionStartMillis;
    public long pendingStudyMillis;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread for PIN checks, so submissions run one at a time; shut down in
     * onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final QuizAudioFocusListener audioFocusListener = new QuizAudioFocusListener();
    public final PollingTask pollRunnable = new PollingTask(3, this);
    public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(7, this);

    public static Intent createIntent(Context context, String packageName) {
        return new Intent(context, ChildQuizActivity.class)
                .putExtra(EXTRA_PACKAGE, packageName);
    }

    @Override
    public final boolean supportsBackdrop() {
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout is hidden; the quiz panel added to rootFrame below fills the screen
        // instead.
        mainLayout.setVisibility(View.GONE);
        childRules = new ChildModeStore(this, 1);
        packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        // A missing extra or a package that child mode cannot restrict ends the activity before
        // any view or receiver is set up.
        if (packageName == null || !childRules.isRestrictableApp(packageName)) {
            finish();
            return;
        }
        try {
            SharedPreferences dock = getSharedPreferences("dock", MODE_PRIVATE);
            String docked = packageName;
            // The system label is the fallback; an uninstalled package throws
            // NameNotFoundException and finishes the activity.
            String fallback = getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(packageName, 0)).toString();
            String stored;
            try {
                // "app-names" is a JSON object keyed by package name; a missing or empty entry
                // falls back to the system label, while malformed JSON escapes as
                // IllegalStateException.
                stored = new JSONObject(dock.getString("app-names", "{}")).optString(docked, "");
            } catch (JSONException error) {
                throw new IllegalStateException("应用名称设置无法读取", error);
            }
            appLabel = stored.isEmpty() ? fallback : stored;
        } catch (PackageManager.NameNotFoundException error) {
            finish();
            return;
        }
        quizView = new QuizPanelView(this, this);
        rootFrame.addView(quizView, new FrameLayout.LayoutParams(-1, -1));
        // Registered only after the early finishes, which matches onDestroy unregistering only
        // when quizView exists.
        IconLoader.registerReceiver(this,
                screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED);
        quizParent = savedInstanceState != null && savedInstanceState.getBoolean(STATE_QUIZ_PARENT);
        loadQuizState();
    }

    @Override
    public final void onResume() {
        PollingTask pollTask = pollRunnable;
        Handler mainHandler = this.mainHandler;
        super.onResume();
        resumed = true;
        String launchedPackage = packageName;
        ChildUsageService service = ChildUsageService.instance;
        // If the usage service is holding this package as blocked, its pending reset is cancelled
        // and the package cleared.
        if (service != null && service.blockedPackage.equals(launchedPackage)) {
            service.handler.removeCallbacks(service.resetBlockedTask);
            service.blockedPackage = "";
        }
        // store is null until loadQuizState has obtained the instance.
        if (store != null) {
            try {
                currentQuestion = store.updateLearning(new QuizVisibilityHandler(this, 0));
            } catch (IOException error) {
                errorMessage = error.getMessage();
            }
        }
        if (quizView != null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    // The focus result is only logged; the pause keys are sent whatever it
                    // returns.
                    int focusResult = audioManager.requestAudioFocus(
                            audioFocusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    // Ask any playing media to pause while the quiz is shown
                    long eventTime = SystemClock.uptimeMillis();
                    // A down and an up event with the same timestamps form one complete press of
                    // the pause key.
                    for (int key : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, key, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
                    }
                    DiagnosticLog2.logInfo("child.quiz.playback", "pause_requested audio_focus=" + focusResult);
                } catch (RuntimeException error) {
                    DiagnosticLog2.logInfo("child.quiz.playback", "pause_unavailable");
                }
            }
        }
        // Only the parent prompt is redrawn here; the quiz itself is redrawn by the load and store
        // paths.
        if (quizParent) renderQuiz();
        sessionStartMillis = SystemClock.elapsedRealtime();
        // Removing before posting keeps at most one poll queued across repeated resumes.
        mainHandler.removeCallbacks(pollTask);
        mainHandler.post(pollTask);
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Invalidates any PIN check in flight and clears the busy flags, so a new PIN can be
        // entered after returning.
        requestCounter++;
        submitting = false;
        feedbackVisible = false;
        // Time counts only when timing started, parent mode is off and the screen is awake and
        // unlocked; e.g. resumed at 10,000 ms and paused at 70,000 ms adds 60,000 ms.
        if (sessionStartMillis > 0L && !quizParent && isDeviceAwake()) {
            pendingStudyMillis += Math.max(0L, SystemClock.elapsedRealtime() - sessionStartMillis);
        }
        sessionStartMillis = 0L;
        // Pending time is written before the pause update, while store and currentQuestion still
        // hold the current record.
        flushStudyTime();
        if (store != null) {
            try {
                currentQuestion = store.updateLearning(new QuizVisibilityHandler(this, 1));
            } catch (IOException error) {
                errorMessage = error.getMessage();
            }
        }
        mainHandler.removeCallbacks(pollRunnable);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        requestCounter++;
        // A null token clears every callback and message on the main handler, including any queued
        // poll.
        mainHandler.removeCallbacksAndMessages(null);
        if (quizView != null) {
            unregisterReceiver(screenOffReceiver);
        }
        // shutdown accepts no new PIN tasks but lets one already queued run.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes pending time first, since the process may be killed after state is saved.
        flushStudyTime();
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_QUIZ_PARENT, quizParent);
    }

    @Override
    public final void onExitRequested() {
        // Back in parent mode returns to the quiz; otherwise it leaves for the home screen.
        if (quizParent) {
            resetQuizSession();
        } else {
            returnToHome();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // DPAD_UP to DPAD_RIGHT is a contiguous range covering the four arrows, but not the centre
        // key.
        boolean directionKey = keyCode >= KeyEvent.KEYCODE_DPAD_UP
                && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT;
        if (directionKey && quizView != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ArrayList<View> candidates = quizView.focusViews;
                View focused = quizView.findFocus();
                // A focused text field gets the press through super so its cursor can move; only
                // the matching up event is swallowed below.
                if (!(focused instanceof EditText)) {
                    // With nothing focused, the first candidate is focused first.
                    if (focused == null) {
                        if (!candidates.isEmpty()) {
                            quizView.requestFocusLater(candidates.get(0));
                        }
                    } else {
                        // Pick the closest enabled view in the pressed direction,
                        // penalising sideways distance
                        Rect focusedRect = new Rect();
                        focused.getDrawingRect(focusedRect);
                        quizView.offsetDescendantRectToMyCoords(focused, focusedRect);
                        boolean horizontal = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                        boolean backward = keyCode == KeyEvent.KEYCODE_DPAD_UP
                                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
                        View best = null;
                        float bestScore = Float.MAX_VALUE;
                        for (View candidate : candidates) {
                            if (candidate == focused || !candidate.isEnabled() || !candidate.isShown()) {
                                continue;
                            }
                            Rect candidateRect = new Rect();
                            candidate.getDrawingRect(candidateRect);
                            quizView.offsetDescendantRectToMyCoords(candidate, candidateRect);
                            float dx = candidateRect.exactCenterX() - focusedRect.exactCenterX();
                            float dy = candidateRect.exactCenterY() - focusedRect.exactCenterY();
                            float along = horizontal ? dx : dy;
                            float across = horizontal ? dy : dx;
                            // A candidate must lie more than 2 px ahead in the pressed direction;
                            // e.g. for RIGHT a centre only 1 px to the right is skipped.
                            if (backward ? along >= -2.0F : along <= 2.0F) {
                                continue;
                            }
                            // Sideways offset weighs three times as much: pressing RIGHT, a view
                            // at dx 100 and dy 20 scores 160, so a view at dx 150 and dy 0 scoring
                            // 150 wins.
                            float score = Math.abs(across) * 3.0F + Math.abs(along);
                            if (score < bestScore) {
                                best = candidate;
                                bestScore = score;
                            }
                        }
                        // When no candidate qualifies, focus stays put and the key is still
                        // consumed.
                        if (best != null) {
                            best.requestFocusFromTouch();
                        }
                    }
                    return true;
                }
            }
            // Up events for arrow keys are always consumed, so a press never reaches the default
            // focus search.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void loadQuizState() {
        try {
            // On first load lastStateKey is cleared so the question is drawn in full.
            boolean firstLoad = currentQuestion == null;
            store = DesktopBackupManager.getInstance(this);
            currentQuestion = store.loadLearningRecord();
            errorMessage = "";
            if (firstLoad) lastStateKey = "";
            // Time that built up before the record loaded is written now that store and record
            // exist.
            if (pendingStudyMillis > 0L) {
                flushStudyTime();
            }
            renderQuiz();
        } catch (IOException error) {
            // A failed load clears the record, so renderQuiz shows the load error with the store's
            // message.
            errorMessage = error.getMessage();
            currentQuestion = null;
            renderQuiz();
        }
    }

    public final void renderQuiz() {
        // Once a launch or exit has begun, the panel is no longer updated.
        if (quizView == null || finishing) return;
        try {
            if (quizParent) {
                quizView.showParentPrompt(appLabel, errorMessage, feedbackVisible, submitting);
                return;
            }
            if (currentQuestion == null) {
                String message = errorMessage.isEmpty() ? "学习记录暂不可用" : errorMessage;
                quizView.showLoadError(appLabel, message);
                return;
            }
            JSONObject session = currentQuestion.getSession();
            if (session == null) {
                quizView.showLoadError(appLabel, "当前没有待答题目，请返回桌面");
                return;
            }
            // Combines session id, status and question id; e.g. session 42 with no current
            // question gives "42:<status>:".
            String stateKey = session.getLong("id") + ":" + session.getString("status")
                    + ":" + (currentQuestion.getSessionQuestion() == null
                    ? "" : currentQuestion.getSessionQuestion().id);
            // Only a new key redraws the question, so re-renders of the same question keep the
            // child's current selection.
            boolean selectionReset = !stateKey.equals(lastStateKey);
            if (selectionReset) {
                lastStateKey = stateKey;
                quizView.showQuestionState(currentQuestion, appLabel);
            }
            // An error shows its text and the retry bar and blocks confirming until the error
            // clears.
            if (!errorMessage.isEmpty()) {
                quizView.messageView.setText(errorMessage);
                quizView.retryBar.setVisibility(View.VISIBLE);
                View confirmView = quizView.confirmButton;
                if (confirmView != null) confirmView.setEnabled(false);
            } else {
                View retryBarView = quizView.retryBar;
                if (retryBarView != null) {
                    retryBarView.setVisibility(View.GONE);
                }
                View confirmView = quizView.confirmButton;
                if (confirmView != null) {
                    // Confirm is enabled when no question is shown or when an option is selected
                    // (selectedIndex not negative).
                    confirmView.setEnabled(!quizView.questionShown || quizView.selectedIndex >= 0);
                }
            }
        } catch (IOException | JSONException error) {
            errorMessage = error.getMessage();
            quizView.showLoadError(appLabel, errorMessage);
        }
    }

    public final void resetQuizSession() {
        // Leaving parent mode drops any PIN check in flight and forces a full redraw of the quiz.
        requestCounter++;
        submitting = false;
        feedbackVisible = false;
        quizParent = false;
        errorMessage = "";
        lastStateKey = "";
        // Timing restarts here because onPause does not count time spent in parent mode.
        sessionStartMillis = SystemClock.elapsedRealtime();
        renderQuiz();
    }

    public final void submitAnswer(JsonReadable action) {
        // Ignored while a PIN check runs or the activity is finishing, so answers cannot overlap
        // them.
        if (store == null || currentQuestion == null || submitting || finishing) return;
        try {
            currentQuestion = store.updateLearning(action);
            errorMessage = "";
            renderQuiz();
        } catch (IOException error) {
            errorMessage = error.getMessage();
            renderQuiz();
        }
    }

    public final void submitParentPin(final String pin) {
        // Checks run in order of credential, PIN format and retry window, and each failure only
        // sets a message and redraws.
        if (submitting || !quizParent || !resumed) return;
        if (!childRules.hasCredential()) {
            errorMessage = "请先返回儿童模式设置家长密码";
            renderQuiz();
            return;
        }
        if (!PinHasher.isSixDigitPin(pin)) {
            errorMessage = "请输入 6 位数字";
            renderQuiz();
            return;
        }
        // getRetryAfter is compared on the elapsedRealtime clock; a value still ahead of now
        // blocks the attempt.
        if (childRules.getRetryAfter() > SystemClock.elapsedRealtime()) {
            errorMessage = "输入次数过多，请稍后重试";
            renderQuiz();
            return;
        }
        // The worker receives this id, and any later increment of requestCounter makes it stale.
        final int requestId = ++requestCounter;
        submitting = true;
        errorMessage = "";
        renderQuiz();
        TaskRunnable task = new TaskRunnable(this, pin, requestId, 11);
        executor.execute(task);
    }

    /**
     * Returns true when it launched, blocked or reported an error, and false when the quiz should
     * stay on screen.
     */
    public final boolean enforceUsageRules() {
        if (childRules == null || packageName.isEmpty()) return false;
        if (!childRules.isChildModeOn()) {
            launchTargetApp();
            return true;
        }
        try {
            if (!childRules.isRuleActive(packageName, true)) {
                launchTargetApp();
                return true;
            }
            ChildModeRule rule = childRules.getRuleOrDefault(packageName);
            // The quiz stays only while the rule is neither bypassed nor locked and still has time
            // left; zero remaining time blocks the app.
            if (!rule.bypassed && !rule.locked && rule.remainingMillis() > 0L) return false;
            // Marked as finishing before the block screen opens, so later renders and launches do
            // nothing.
            finishing = true;
            ChildUsageService.resetServiceState();
            startActivity(ChildBlockActivity.createIntent(this, packageName));
            finish();
            return true;
        } catch (RuntimeException error) {
            errorMessage = "儿童规则无法读取，请返回桌面检查";
            renderQuiz();
            return true;
        }
    }

    public final void launchTargetApp() {
        if (finishing) return;
        try {
            // A package that is blocked is handed to the block screen and this activity ends.
            if (ChildBlockActivity.startIfBlocked(this, packageName)) {
                finishing = true;
                finish();
                return;
            }
            LauncherResolver resolver = new LauncherResolver(this);
            ResolveInfo resolved = resolver.findLauncherInfo(packageName);
            // A package with no launcher activity becomes an IOException and is handled by the
            // catch below.
            if (resolved == null) {
                throw new IOException("应用暂不可用，请返回桌面");
            }
            // finishing is set before starting the app and cleared again in the catch if the start
            // throws.
            finishing = true;
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .setComponent(new ComponentName(
                            packageName, resolved.activityInfo.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
            finish();
        } catch (IOException | RuntimeException error) {
            finishing = false;
            errorMessage = error.getMessage();
            renderQuiz();
        }
    }

    /**
     * Awake means interactive and not locked; a missing KeyguardManager counts as unlocked, and a
     * missing PowerManager counts as asleep.
     */
    public final boolean isDeviceAwake() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return powerManager != null && powerManager.isInteractive()
                && (keyguardManager == null || !keyguardManager.isKeyguardLocked());
    }

    public final void flushStudyTime() {
        // Skipped while an error shows, so time stays pending until a reload clears errorMessage.
        if (pendingStudyMillis <= 0L || store == null
                || currentQuestion == null || !errorMessage.isEmpty()) return;
        long elapsed = pendingStudyMillis;
        try {
            currentQuestion = store.updateLearning(new QuizTimerAction(0, elapsed));
            // Pending time is cleared only after the store accepts it; on failure it stays pending
            // and the set error blocks further writes.
            pendingStudyMillis = 0L;
            renderQuiz();
        } catch (IOException error) {
            errorMessage = "学习记录保存失败，请重试后继续";
            renderQuiz();
        }
    }

    public final void returnToHome() {
        // Guarded so repeated exit requests start the home screen only once.
        if (finishing) return;
        flushStudyTime();
        finishing = true;
        ChildUsageService.resetServiceState();
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and removes the
        // activities above it.
        Intent home = new Intent(this, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);
        finish();
    }
}
