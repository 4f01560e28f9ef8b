package pl.fenrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithDiscoveryAndLoadsTheApp() {
        // The scan tests below rely on all three: the Discovery plugin registered, the app loaded,
        // and the androidBridge interface that accepts the page's messages.
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();

        assertEquals(DiscoveryPlugin.class, bridge.getPlugin("Discovery").getInstance().getClass());
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge") instanceof MessageHandler);
    }

    /** Starts the app, calls Discovery.scan as the page does and returns the answer that reaches the page. */
    private static JSONObject scan(int timeoutMs, String broadcastAddress) throws Exception {
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\",\"pluginId\":\"Discovery\",\"methodName\":\"scan\",\"options\":"
            + "{\"timeoutMs\":" + timeoutMs + ",\"broadcastAddress\":\"" + broadcastAddress + "\"},\"type\":\"message\"}");
        String prefix = "window.Capacitor.fromNative(", js = "";
        // Polls every 20 ms up to 250 times, about five seconds, idling the main looper each time
        // so work posted to the main thread can reach the WebView.
        for (int i = 0; i < 250 && !js.startsWith(prefix); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        }
        // The evaluated call looks like window.Capacitor.fromNative({...}), so dropping the prefix
        // and the last character leaves the JSON message with its data or error.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    private static String tvs(int timeoutMs) throws Exception {
        return scan(timeoutMs, "127.255.255.255").getJSONObject("data").getJSONArray("tvs").toString();
    }

    @Test
    public void findsEachTvOnce() throws Exception {
        try (TvStandIn two = new TvStandIn("127.0.0.2", "Two", null).start();
             TvStandIn three = new TvStandIn("127.0.0.3", "Three", null).start()) {
            String tvs = tvs(1000);
            String a = "{\"type\":\"fenrilin.tv\",\"ip\":\"127.0.0.2\",\"name\":\"Two\"}";
            String b = "{\"type\":\"fenrilin.tv\",\"ip\":\"127.0.0.3\",\"name\":\"Three\"}";
            // Reply order is not fixed, so either order passes. answered above 1 shows that each
            // TV answered several probes but is listed once.
            assertTrue(tvs, tvs.equals("[" + a + "," + b + "]") || tvs.equals("[" + b + "," + a + "]"));
            assertTrue(two.answered > 1 && three.answered > 1);
        }
    }

    @Test
    public void skipsRepliesThatAreNoTvAndKeysOneWithoutIpBySender() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(null)) {
            responder.setReuseAddress(true);
            responder.bind(new InetSocketAddress(8082));
            new Thread(() -> {
                try {
                    // Answers the first three probes in turn with unparsable text, a reply of
                    // another type and a fenrilin.tv reply without ip. Only the last is expected
                    // to be kept.
                    for (String reply : new String[] {"not json", "{\"type\":\"other\",\"ip\":\"127.0.0.9\"}", "{\"type\":\"fenrilin.tv\"}"}) {
                        DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                        responder.receive(probe);
                        // reply.length equals the byte count only because these replies are ASCII.
                        responder.send(new DatagramPacket(reply.getBytes(), reply.length(), probe.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }).start();
            assertEquals("[{\"type\":\"fenrilin.tv\"}]", tvs(2000));
        }
    }

    @Test
    public void sweepsTheSubnetWhenNothingAnswersTheBroadcast() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, little-endian as Android gives it
        dhcp.netmask = 0x00FFFFFF; // 255.255.255.0
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        try (TvStandIn five = new TvStandIn("127.0.0.5", "Five", "127.0.0.5").start()) {
            assertEquals("[{\"type\":\"fenrilin.tv\",\"ip\":\"127.0.0.5\",\"name\":\"Five\"}]", tvs(1000));
        }
    }

    @Test
    public void rejectsTheCallWhenTheScanFails() throws Exception {
        // "[bad]" is expected to make the scan throw, so the call is rejected with an error whose
        // message starts with "scan failed:".
        JSONObject answer = scan(1000, "[bad]");
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").startsWith("scan failed:"));
    }
}
