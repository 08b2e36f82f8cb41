package home.quiet.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** ComponentProvider.call answers only adb's shell, root and the app itself. */
@RunWith(RobolectricTestRunner.class)
public class ComponentProviderAccessTest {
    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    @Test
    public void foreignCallerIsRefusedOwnIsAnswered() {
        ComponentProvider provider = Robolectric.setupContentProvider(ComponentProvider.class, "home.quiet.tv.components");
        ShadowBinder.setCallingUid(10999);
        try {
            provider.call("state", null, null);
            fail("a foreign uid must be refused");
        } catch (SecurityException expected) {
        }
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        Bundle reply = provider.call("state", null, null);
        assertNotNull(reply.getString("result"));
        ShadowBinder.setCallingUid(2000);
        assertNotNull(provider.call("state", null, null).getString("result"));
    }
}
