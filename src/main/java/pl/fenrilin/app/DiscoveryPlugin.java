package pl.fenrilin.app;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UDP discovery of TVs on port 8082.
 *
 * Broadcasts FENRILIN-DISCOVER 1 (global broadcast, then the subnet broadcast) every 500 ms
 * and collects every fenrilin.tv reply until the timeout. If nothing has answered by the
 * midpoint, a one-time unicast sweep of the subnet is sent. A multicast lock is held
 * while scanning. Reply objects are returned as received.
 */
@CapacitorPlugin(name = "Discovery")
public class DiscoveryPlugin extends Plugin {

    private static final int PORT = 8082;
    private static final String PROBE = "FENRILIN-DISCOVER 1";

    @PluginMethod
    public void scan(PluginCall call) {
        int timeoutMs = call.getInt("timeoutMs", 1500);
        String broadcastAddress = call.getString("broadcastAddress", "255.255.255.255");

        new Thread(() -> {
            Map<String, JSONObject> found = new LinkedHashMap<>();
            WifiManager.MulticastLock lock = null;
            try {
                WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    lock = wm.createMulticastLock("fenrilin-discovery");
                    lock.acquire();
                }

                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    socket.setSoTimeout(200);
                    byte[] probe = PROBE.getBytes(StandardCharsets.UTF_8);
                    long deadline = System.currentTimeMillis() + timeoutMs;
                    long nextSend = 0;
                    // The subnet sweep is unicast-heavy; run it once when nothing has
                    // answered by the round's midpoint.
                    boolean swept = false;
                    byte[] buf = new byte[4096];

                    while (System.currentTimeMillis() < deadline) {
                        long now = System.currentTimeMillis();
                        if (now >= nextSend) {
                            socket.send(new DatagramPacket(probe, probe.length,
                                InetAddress.getByName(broadcastAddress), PORT));
                            InetAddress subnet = subnetBroadcast(wm);
                            if (subnet != null) {
                                socket.send(new DatagramPacket(probe, probe.length, subnet, PORT));
                            }
                            nextSend = now + 500;
                            if (!swept && found.isEmpty() && now >= deadline - timeoutMs / 2) {
                                swept = true;
                                sweepSubnet(socket, wm, probe);
                            }
                        }
                        try {
                            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                            socket.receive(pkt); // 200ms soTimeout
                            String text = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
                            JSONObject obj = new JSONObject(text);
                            if ("fenrilin.tv".equals(obj.optString("type"))) {
                                // Key by the self-reported IP, falling back to the sender address.
                                String ip = obj.optString("ip", pkt.getAddress().getHostAddress());
                                found.put(ip, obj);
                            }
                        } catch (SocketTimeoutException e) {
                            // no reply within the socket timeout
                        } catch (Exception ignored) {
                            // malformed reply — skip
                        }
                    }
                }
            } catch (Exception e) {
                call.reject("scan failed: " + e.getMessage());
                return;
            } finally {
                if (lock != null && lock.isHeld()) lock.release();
            }

            JSArray tvs = new JSArray();
            for (JSONObject o : found.values()) tvs.put(o);
            JSObject ret = new JSObject();
            ret.put("tvs", tvs);
            call.resolve(ret);
        }, "fenrilin-discovery").start();
    }

    /**
     * Unicast probes to every host of the phone's IPv4 subnet (capped at a /22), sent over
     * the bound socket so the replies come back to it.
     */
    private static void sweepSubnet(DatagramSocket socket, WifiManager wm, byte[] probe) {
        if (wm == null) return;
        try {
            DhcpInfo d = wm.getDhcpInfo();
            if (d == null || d.ipAddress == 0 || d.netmask == 0) return;
            // DhcpInfo ints are little-endian: reverseBytes gives network-order values.
            int ip = Integer.reverseBytes(d.ipAddress);
            int mask = Integer.reverseBytes(d.netmask);
            int hostCount = ~mask; // e.g. 0xFF
            if (hostCount > 1024) {
                mask = 0xFFFFFC00; // cap at /22 rather than blasting a huge network
                hostCount = ~mask;
            }
            int net = ip & mask;
            for (int i = 1; i < hostCount; i++) {
                int target = net + i;
                if (target == ip) continue;
                byte[] addr = new byte[] {
                    (byte) (target >>> 24), (byte) (target >>> 16),
                    (byte) (target >>> 8), (byte) target
                };
                socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByAddress(addr), PORT));
            }
        } catch (Exception ignored) {
            // best-effort fallback
        }
    }

    /** Subnet broadcast address computed from DhcpInfo's little-endian ip and netmask, or null. */
    private static InetAddress subnetBroadcast(WifiManager wm) {
        if (wm == null) return null;
        try {
            DhcpInfo d = wm.getDhcpInfo();
            if (d == null || d.ipAddress == 0) return null;
            int bcast = (d.ipAddress & d.netmask) | ~d.netmask;
            byte[] addr = new byte[4];
            for (int i = 0; i < 4; i++) addr[i] = (byte) ((bcast >> (i * 8)) & 0xFF);
            return InetAddress.getByAddress(addr);
        } catch (Exception e) {
            return null;
        }
    }
}
