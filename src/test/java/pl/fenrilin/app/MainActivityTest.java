package pl.fenrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithDiscoveryAndLoadsTheApp() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();

        assertEquals(DiscoveryPlugin.class, bridge.getPlugin("Discovery").getInstance().getClass());
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge") instanceof MessageHandler);
    }
}
