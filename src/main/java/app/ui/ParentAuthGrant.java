/*
 * Mutable credential-and-expiry pair; ChildModeAuthenticator sets both fields directly and accepts
 * a grant only before expiresAt.
 */
package app.ui;

public final class ParentAuthGrant {
    public String credential;
    public long expiresAt;

    /**
     * Invalid input, now past expiredAt, or now before the current expiresAt returns false
     * unchanged; on success expiresAt becomes now.
     */
    public boolean storeCredential(String installId, String env, int code, long now, long expiredAt) {
        if (installId == null || env == null || env.isEmpty() || (code != 1 && code != 2) || now > expiredAt || now < this.expiresAt) {
            return false;
        }
        String token = TagKeys.join(installId, "/").append(env.startsWith(".") ? installId.concat(env) : env).toString();
        if (code == 2 && this.credential != null && !this.credential.isEmpty() && !this.credential.equals(token)) {
            return false;
        }
        this.credential = token;
        this.expiresAt = now;
        return true;
    }
}
