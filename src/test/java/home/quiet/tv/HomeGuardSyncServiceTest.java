package home.quiet.tv;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sync host service hands the system its sync adapter and the account authenticator. */
@RunWith(RobolectricTestRunner.class)
public class HomeGuardSyncServiceTest {
    @Test
    public void bindsAdapterAndAuthenticator() {
        HomeGuardSyncService service = Robolectric.setupService(HomeGuardSyncService.class);
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
        assertNotNull(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
    }
}
