/*
 * A bounded blocking queue that carries parsed DnsQuery objects from the packet receiver to the
 * RequestHandler2 threads: offer builds the query and adds it without waiting, and takeQuery
 * blocks until one is available.
 */
package calrobex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryQueue extends ArrayBlockingQueue<DnsQuery> {

    private static final long serialVersionUID = 452986307383952001L;

    private Logger logger = null;

    public QueryQueue(int capacity) {
        super(capacity);
        this.logger = LoggerFactory.getLogger(getClass());
    }

    // Parses a received packet and adds it to the queue.
    public boolean offer(DatagramSocket socket, DatagramPacket packet, byte[] packetdata) {
        try {
            // add throws IllegalStateException when the queue is full, so a full queue drops the
            // packet and returns false; a parse failure in the DnsQuery constructor is also logged
            // and gives false.
            this.add(new DnsQuery(socket, packet, packetdata));
            return true;

        } catch (IllegalStateException ex) {
            this.logger.error("RQ.a, {}", ex.toString());

        } catch (Exception ex) {
            this.logger.error("RQ.a, {}", ex.toString());
        }
        return false;
    }

    // Waits for the next query; returns null on failure.
    public DnsQuery takeQuery() {
        try {
            // An interrupt while waiting ends in null rather than an exception.
            return this.take();

        } catch (Exception ex) {
            System.out.println("RQ.g, " + ex.toString());
            return null;
        }
    }
}
