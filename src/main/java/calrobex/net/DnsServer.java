package calrobex.net;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import calrobex.Config;
import calrobex.RequestHandler;
import calrobex.Stats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This Class handles UDP DNS query
public class DnsServer extends Thread {
    private Logger log = null;
    private Config config = null;
    private Stats stats = null;
    private RequestHandler handler = null;

    public DnsServer(RequestHandler handler) {
        this.setName("UdpServer");
        this.log = LoggerFactory.getLogger(this.getClass());
        this.config = Config.getInstance();
        this.stats = Stats.getInstance();
        this.handler = handler;
    }

    public void run() {
        try {
            DatagramSocket sock = null;
            if (this.config.listenIp.equals("0.0.0.0")) {
                sock = new DatagramSocket(53);
            } else {
                InetAddress ip = InetAddress.getByName(this.config.listenIp);
                sock = new DatagramSocket(53, ip);
            }

            // 512 bytes is the classic DNS-over-UDP message limit; receive truncates a larger
            // datagram to this size.
            int pkgSize = 512;
            byte[] recvBuf = null;
            DatagramPacket packet = null;
            String ip = "";
            while (true) {
                // A fresh buffer for every packet, so a buffer already handed to the handler is
                // not overwritten by the next receive.
                recvBuf = new byte[pkgSize];
                packet = new DatagramPacket(recvBuf, recvBuf.length);
                packet.setLength(recvBuf.length);

                try {
                    sock.receive(packet);

                    this.stats.countRequest();
                } catch (Exception e1) {
                    System.out.println("USr, " + e1.toString());
                    continue;
                }

                ip = packet.getAddress().getHostAddress();
                // A refused request is only logged, and the loop goes on.
                boolean added = this.handler.addRequest(sock, packet, recvBuf);
                if (!added) {
                    log.error("USr, Couldn't  add a request, cltIp = {}.", ip);
                }
            }
        } catch (BindException be) {
            log.error("USr, {}", be.toString());
            log.info("USr, Couldn't bind {}, UDP/53. You might want to check your permission!", this.config.listenIp);
            System.exit(-1);
        } catch (Exception e) {
            System.out.println("USr,  " + e.toString());
        }
    }

}
