/*
 * A TV stand-in (a device is not rebuilt here) for trying Discovery.scan. It binds UDP port 8082
 * with SO_REUSEADDR, on the wildcard address unless a bind address is given, and answers each
 * datagram that is exactly "FENRILIN-DISCOVER 1" with {"type":"fenrilin.tv","ip":<ip>,"name":<name>}
 * to its sender; anything else is ignored. Run: java stubs/TvStandIn.java <ip> <name> [bind address]
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TvStandIn implements AutoCloseable {

    private final DatagramSocket socket = new DatagramSocket(null);
    private final byte[] reply;
    public volatile int answered;

    public TvStandIn(String ip, String name, String bindAddress) throws IOException {
        reply = ("{\"type\":\"fenrilin.tv\",\"ip\":\"" + ip + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(bindAddress == null ? null : InetAddress.getByName(bindAddress), 8082));
    }

    public TvStandIn start() {
        new Thread(this::serve).start();
        return this;
    }

    private void serve() {
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                socket.receive(packet);
                if ("FENRILIN-DISCOVER 1".equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    answered++;
                }
            }
        } catch (IOException closed) {
            // close() ends it
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        new TvStandIn(args[0], args[1], args.length > 2 ? args[2] : null).serve();
    }
}
