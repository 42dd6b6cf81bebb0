package calrobex.server;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import calrobex.Config;
import calrobex.DnsStatistics;
import calrobex.QueryQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsServer extends Thread {
    // { Instance variables
    private Logger logger = null;
    private Config settings = null;
    private DnsStatistics counter = null;
    private QueryQueue queue = null;
    // }

    // { Constructors
    public DnsServer( QueryQueue queue ) {
        setName( "UdS" );
        logger = LoggerFactory.getLogger( getClass() );
        settings = Config.getInstance();
        counter = DnsStatistics.getInstance();
        this.queue = queue;
    }

    // }

    // { Implementations Thread.run()
    @Override
    public void run() {
        try {
            DatagramSocket dgram = null;
            if (settings.listenIp.equals( "0.0.0.0" )) {
                // Bind to ANY
                dgram = new DatagramSocket( settings.dnsPort );
            } else {
                // Bind to the IP address
                dgram = new DatagramSocket( settings.dnsPort, InetAddress.getByName( settings.listenIp ) );
            }

            byte[] bytes = new byte[512];
            DatagramPacket packet = null;
            String cltIp = "";

            //noinspection InfiniteLoopStatement
            for (;;) {
                // A fresh buffer each round keeps the bytes already handed to the queue from being
                // overwritten by the next receive.
                bytes = new byte[512];
                packet = new DatagramPacket( bytes, bytes.length );
                packet.setLength( bytes.length );
                try {
                    // A datagram longer than the 512-byte buffer is cut to the buffer size.
                    // Receive errors skip to the next round without ending the loop.
                    dgram.receive( packet );
                    counter.countUdp();
                } catch (Exception e) {
                    System.out.println( "UdS.r, " + e.toString() );
                    continue;
                }

                // We don't check whether packet is too long (> 512). Be aware the spamming.
                cltIp = packet.getAddress().getHostAddress();
                // A rejected offer drops the query, and only the client IP is logged.
                if (!queue.offer( dgram, packet, bytes )) logger.error( "UdS.r, Couldn't  add a request, cltIp = {}.", cltIp );
            }

        } catch (BindException e) {
            logger.error( "UdS.r, {}", e.toString() );
            logger.info( "UdS.r, Couldn't bind {}, UDP/53. You might want to check your permission!", settings.listenIp );
            System.exit( -1 );

        } catch (Exception e) {
            // Other failures, such as an unresolvable listen IP, end this thread without stopping
            // the process.
            System.out.println( "UdS.r,  " + e.toString() );
        }

    }
    // }

}
