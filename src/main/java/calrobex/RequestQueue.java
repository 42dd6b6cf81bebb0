/*
 * Bounded FIFO of DnsQuery objects built from received UDP packets, using ArrayBlockingQueue with
 * capacity qSize. enqueue never blocks: when the queue is full, add throws IllegalStateException.
 * That, or a failure while building the DnsQuery, is logged and reported as false. dequeue waits
 * in take until an item arrives and returns null if the wait fails.
 */
package calrobex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestQueue extends ArrayBlockingQueue {
    private static final long serialVersionUID = 452986307383952001L;

    private Logger logger = null;

    public RequestQueue(int qSize) {
        super(qSize);
        logger = LoggerFactory.getLogger(this.getClass());
    }

    public boolean enqueue(DatagramSocket dsock, DatagramPacket packet, byte[] rdata) {
        try {
            DnsQuery queryObj = new DnsQuery(dsock, packet, rdata);
            add(queryObj);
            return true;
        } catch (IllegalStateException ee) {
            logger.error("RQ.a, {}", ee.toString());
        } catch (Exception ee) {
            logger.error("RQ.a, {}", ee.toString());
        }

        return false;
    }

    public DnsQuery dequeue() {
        try {
            return (DnsQuery) take();
        } catch (Exception ee) {
            System.out.println("RQ.g, " + ee.toString());
        }

        return null;
    }
}
