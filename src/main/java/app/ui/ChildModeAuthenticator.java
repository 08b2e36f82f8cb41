/*
 * Handles parent PIN requests for child mode and tracks a short-lived parent authorization.
 * handleRequest checks a three-field JSON request and the retry lockout, then decides per action
 * whether the caller has proved itself. Under ChildModeStore.lock it checks again that the stored
 * credential has not changed, writes any new hash and records a grant in session and verifier.
 * isAuthorized and buildStatus read the "child-mode" shared preferences directly, and a grant
 * holds only while its guard is available, its expiry is ahead and its credential still equals the
 * stored one. Each outcome is reported through an OperationTrace.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import home.quiet.tv.ChildUsageService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChildModeAuthenticator {
    public final Context context;
    /**
     * Guard from the last successful request; authorization ends as soon as this guard stops
     * reporting available.
     */
    public volatile Condition2 verifier;
    /**
     * Current grant, replaced as a whole on each success; volatile so isAuthorized on any thread
     * sees the latest one.
     */
    public volatile ParentAuthGrant session;

    public ChildModeAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * True only when a verifier is set and still available, a grant exists, elapsed realtime has
     * not reached its expiry, and its credential is non-empty and equal to the stored "credential"
     * preference. A stored credential that changes after the grant, such as after another change
     * action, ends authorization at once.
     */
    public final boolean isAuthorized() {
        SharedPreferences accessor = this.context.getApplicationContext().getSharedPreferences("child-mode", 0);
        // Each volatile field is read once into a local, so every check below uses a single value
        // even if handleRequest replaces the fields meanwhile.
        ParentAuthGrant grant = session;
        Condition2 condition = verifier;
        if (condition != null && condition.isAvailable()) {
            if (grant != null) {
                String credential = accessor.getString("credential", "");
                long elapsed = SystemClock.elapsedRealtime();
                String grantInstallId = grant.credential;
                if (elapsed >= grant.expiresAt || grantInstallId.isEmpty() || !grantInstallId.equals(credential)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the status JSON, or only the recovery code for the "recovery" action; every failure
     * is thrown. For verify, the PIN is checked against the hash read before the lock, nothing is
     * written, and a five-minute grant is issued.
     */
    public final JSONObject handleRequest(JSONObject request, Condition2 guard) throws IOException {
        OperationTrace opTrace = new OperationTrace("child.parent", "source=phone");
        try {
            // The request must hold exactly the keys action, pin and newPin, all strings; an extra
            // or missing key is an invalid request, so actions that ignore a field still need it
            // present.
            if (request.length() == 3 && (request.opt("action") instanceof String) && (request.opt("pin") instanceof String) && (request.opt("newPin") instanceof String)) {
                String actionStr = request.getString("action");
                String pinStr = request.getString("pin");
                String newPinStr = request.getString("newPin");
                ChildModeStore storeInstance = new ChildModeStore(this.context, 1);
                // A guard that is no longer available ends the request with
                // ConnectionClosedException before the action is looked at.
                if (guard.isAvailable()) {
                    if ("recovery".equals(actionStr)) {
                        JSONObject cachedRecoveryObj;
                        // The recovery code goes only to a caller that already holds a valid
                        // grant, checked under the store lock.
                        synchronized (ChildModeStore.lock) {
                            requireVerified(guard);
                            opTrace.finish("COMPLETED", "recovery_requested");
                            cachedRecoveryObj = new JSONObject().put("recovery", storeInstance.getRecoveryCode());
                        }
                        return cachedRecoveryObj;
                    }
                    if (Arrays.asList(new String[]{"setup", "verify", "change", "recover"}).contains(actionStr)) {
                        // Locale.ROOT keeps the upper-cased stage name independent of the device
                        // language.
                        opTrace.setStage(actionStr.toUpperCase(Locale.ROOT));
                        // Snapshot of the stored hash; it is compared again inside the lock to
                        // detect a concurrent change.
                        String oldCred = storeInstance.getCredential();
                        // Lockout: while the stored retry time is still ahead of elapsed realtime,
                        // every action is refused before any PIN is checked.
                        if (storeInstance.getRetryAfter() > SystemClock.elapsedRealtime()) {
                            throw new ValidationException("输入次数过多，请稍后重试", 0);
                        }
                        boolean pinAuthorized = false;
                        // How the caller proves itself depends on the action: setup needs no PIN
                        // but only when no credential exists, change needs an existing grant,
                        // recover checks pin against the recovery code, and verify checks pin
                        // against the stored hash.
                        boolean isSetup = actionStr.equals("setup");
                        if (isSetup) {
                            if (storeInstance.hasCredential()) {
                                throw new ValidationException("家长密码已设置，请验证当前密码", 0);
                            }
                            pinAuthorized = true;
                        } else if (actionStr.equals("change")) {
                            requireVerified(guard);
                            pinAuthorized = true;
                        } else if (actionStr.equals("recover")) {
                            pinAuthorized = storeInstance.matchesRecovery(pinStr);
                        } else {
                            if (!storeInstance.hasCredential()) {
                                throw new ValidationException("请先设置家长密码", 0);
                            }
                            pinAuthorized = PinHasher.verifyPin(pinStr, oldCred);
                        }
                        String nextCredential = null;
                        // Verify never writes; the other actions need a six-digit newPin, hashed
                        // here before the lock so the locked section only compares and writes.
                        // When authorization failed this is skipped, so a wrong PIN is reported
                        // rather than a bad newPin.
                        if (pinAuthorized && !actionStr.equals("verify")) {
                            if (!PinHasher.isSixDigitPin(newPinStr)) {
                                throw new ValidationException("请输入 6 位数字的新密码", 0);
                            }
                            nextCredential = PinHasher.createHash(newPinStr);
                        }
                        JSONObject responseJson = null;
                        synchronized (ChildModeStore.lock) {
                            if (guard.isAvailable()) {
                                // If another request changed the credential since the snapshot,
                                // the decision above was made on stale data and is discarded.
                                if (!oldCred.equals(storeInstance.getCredential())) {
                                    throw new ValidationException("家长凭据已变化，请重新验证", 0);
                                }
                                // A wrong PIN or recovery code counts toward the lockout before
                                // the error is thrown.
                                if (!pinAuthorized) {
                                    opTrace.finish("REJECTED", "credential_mismatch");
                                    storeInstance.recordFailure();
                                    throw new ValidationException(actionStr.equals("recover") ? "恢复码不正确" : "密码不正确，请重试", 0);
                                }
                                // The grant may have expired since the first check, so change
                                // checks it again inside the lock.
                                if (actionStr.equals("change")) {
                                    requireVerified(guard);
                                }
                                // A false result means the new credential was not confirmed as
                                // saved; the request fails with an IOException and no grant is
                                // issued.
                                if (nextCredential != null && !storeInstance.setCredential(nextCredential, newPinStr)) {
                                    throw new IOException("家长密码保存未确认，请验证新密码后核对");
                                }
                                storeInstance.clearFailures();
                                if (nextCredential != null) {
                                    // Listeners are notified only when a new credential was
                                    // written, not after a plain verify.
                                    ChildUsageService.notifyCallbacks();
                                }
                                // The guard that carried this request becomes the verifier for the
                                // new grant.
                                this.verifier = guard;
                                String getCredentialStr = storeInstance.getCredential();
                                // The grant lasts 300000 ms, five minutes of elapsed realtime, and
                                // carries the credential now stored, so any later credential
                                // change invalidates it.
                                long elapsed = SystemClock.elapsedRealtime() + 300000;
                                ParentAuthGrant req = new ParentAuthGrant();
                                req.credential = getCredentialStr;
                                req.expiresAt = elapsed;
                                this.session = req;
                                opTrace.finish("COMPLETED", "authorized");
                                responseJson = buildStatus();
                                // Setup also returns the new recovery code alongside the status.
                                if (isSetup) {
                                    responseJson.put("recovery", storeInstance.getRecoveryCode());
                                }
                            } else {
                                throw new ConnectionClosedException();
                            }
                        }
                        return responseJson;
                    }
                    throw new InvalidRequestException();
                }
                throw new ConnectionClosedException();
            }
            throw new InvalidRequestException();
        } catch (IOException ioExc) {
            opTrace.finish("UNKNOWN", ioExc.getClass().getSimpleName());
            throw ioExc;
        } catch (JSONException e2) {
            opTrace.finish("REJECTED", "invalid_request");
            throw new InvalidRequestException();
        } catch (IllegalStateException badStateExc) {
            opTrace.finish("FAILED", "credential_unavailable");
            throw new ValidationException("家长凭据无法读取，请使用恢复码重设", 0);
        }
    }

    /**
     * Throws ConnectionClosedException when the guard is gone and a validation error when there is
     * no valid grant; returns normally otherwise.
     */
    public final void requireVerified(Condition2 guard) throws ConnectionClosedException, ValidationException {
        if (!guard.isAvailable()) {
            throw new ConnectionClosedException();
        }
        if (!isAuthorized()) {
            throw new ValidationException("请先完成家长验证", 0);
        }
    }

    /**
     * Builds the status object: configured when a non-empty credential is stored, authorized from
     * isAuthorized, and retrySeconds as the remaining lockout rounded up to whole seconds.
     */
    public final JSONObject buildStatus() throws JSONException {
        SharedPreferences hp = this.context.getApplicationContext().getSharedPreferences("child-mode", 0);
        JSONObject jo = new JSONObject()
                .put("configured", !hp.getString("credential", "").isEmpty())
                .put("authorized", isAuthorized());
        long ms = hp.getLong("retryAfter", 0);
        // A stored retry time more than 30 s ahead is treated as no lockout.
        if (ms - SystemClock.elapsedRealtime() > 30000) {
            ms = 0;
        }
        // Adding 999 before dividing rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2; a time
        // already passed gives zero or a negative value, which max clamps to 0.
        return jo.put("retrySeconds", Math.max(0, (ms - SystemClock.elapsedRealtime() + 999) / 1000));
    }
}
