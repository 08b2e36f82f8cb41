/*
 * Refuses every account-manager request. Add, confirm, edit, token and update calls all return the
 * same error bundle, hasFeatures reports no features, and getAuthTokenLabel gives null.
 */
package app.ui;

public final class UnsupportedAccountAuthenticator extends android.accounts.AbstractAccountAuthenticator {

    /**
     * Builds a new bundle on each call, using the errorCode and errorMessage keys that
     * AccountManager reads, with code 6 and a fixed message.
     */
    public static android.os.Bundle unsupportedAccountBundle() {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putInt("errorCode", 6);
        bundle.putString("errorMessage", "\u6b64\u8d26\u53f7\u4ec5\u7528\u4e8e\u672c\u673a\u684c\u9762\u6062\u590d");
        return bundle;
    }

    @Override
    public final android.os.Bundle addAccount(android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, String str, String str2, String[] strArr, android.os.Bundle bundle) {
        return unsupportedAccountBundle();
    }

    @Override
    public final android.os.Bundle confirmCredentials(android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, android.os.Bundle bundle) {
        return unsupportedAccountBundle();
    }

    @Override
    public final android.os.Bundle editProperties(android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, String str) {
        return unsupportedAccountBundle();
    }

    @Override
    public final android.os.Bundle getAuthToken(android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, String str, android.os.Bundle bundle) {
        return unsupportedAccountBundle();
    }

    @Override
    public final String getAuthTokenLabel(String str) {
        // No token types are supported, so there is no label to return.
        return null;
    }

    @Override
    public final android.os.Bundle hasFeatures(android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, String[] strArr) {
        // booleanResult false answers that the account lacks the requested features, whatever
        // strArr holds.
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putBoolean("booleanResult", false);
        return bundle;
    }

    @Override
    public final android.os.Bundle updateCredentials(android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, String str, android.os.Bundle bundle) {
        return unsupportedAccountBundle();
    }

    /**
     * Only hands the context to the framework base class.
     */
    public UnsupportedAccountAuthenticator(android.content.Context context) {
        super(context);
    }
}
