/*
 * Bounded FIFO hand-off of incoming DNS datagrams: enqueue wraps socket, packet and bytes in a
 * DnsQuery without blocking, and dequeue blocks on take, yielding null if interrupted or failing.
 */
package calrobex.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

import calrobex.DnsQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketQueue extends ArrayBlockingQueue {
	private static final long serialVersionUID = 452986307383952001L;

	private Logger logger = null;

	public PacketQueue(int capacity) {
		super(capacity);
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * A full queue makes add throw IllegalStateException, so the query is logged and false is
	 * returned.
	 */
	public boolean enqueue(DatagramSocket socket, DatagramPacket packet, byte[] bytes) {
		try {
			add(new DnsQuery(socket, packet, bytes));
			return true;
		} catch (IllegalStateException e) {
			logger.error("RQ.a, {}", e.toString());
		} catch (Exception e) {
			logger.error("RQ.a, {}", e.toString());
		}
		return false;
	}

	public DnsQuery dequeue() {

		try {
			return (DnsQuery) take();
		} catch (Exception e) {
			System.out.println("RQ.g, " + e.toString());
			return null;
		}
	}
}
