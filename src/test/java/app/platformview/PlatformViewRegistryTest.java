/*
 * Checks that PlatformViewRegistry keeps the first factory registered under an id. A second
 * registration under the same id is refused, and an unknown id looks up as null.
 */
package app.platformview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewRegistryTest {
    /**
     * Returns a fresh anonymous factory on each call, so assertSame can tell two registrations
     * apart. It passes null to the superclass constructor, and its views are never built here.
     */
    private static PlatformViewFactory factory() {
        return new PlatformViewFactory(null) {
            @Override
            public PlatformView createView(Context context, int viewId, Object args) {
                return null;
            }
        };
    }

    @Test
    public void firstFactoryRegisteredUnderAnIdStays() {
        PlatformViewRegistry registry = new PlatformViewRegistry();
        PlatformViewFactory first = factory();
        assertTrue(registry.registerViewFactory("door", first));
        // The false result shows the duplicate was refused. The next line proves it also did not
        // replace the stored factory.
        assertFalse(registry.registerViewFactory("door", factory()));
        assertSame(first, registry.getFactory("door"));
        assertNull(registry.getFactory("map"));
    }
}
