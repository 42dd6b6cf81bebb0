package calrobex.dispatch;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

import calrobex.DnsQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***************************************************************************
 * RequestQueue
 * 
 * 1. Bounded queue of incoming DNS queries.
 * 
 ***************************************************************************/
public class RequestQueue extends ArrayBlockingQueue {
	private static final long serialVersionUID = 452986307383952001L;

	private Logger log = null;

	/**
	 * Constructor.
	 */
	public RequestQueue(int capacity) {
		// The capacity is fixed, and add throws IllegalStateException once it is reached.
		super(capacity);

		this.log = LoggerFactory.getLogger(this.getClass());
	}

	/**
	 * Adds a query to queue.
	 * 
	 * @param socket
	 * @param packet
	 * @param requestBytes
	 * @return true if successful.
	 */
	public boolean enqueue(DatagramSocket socket, DatagramPacket packet, byte[] requestBytes) {
		try {
			// add does not block, so a full queue drops the query and returns false. The caller
			// decides what to do with it.
			this.add(new DnsQuery(socket, packet, requestBytes));
			return true;
		} catch (IllegalStateException e) {
			this.log.error("RQ.a, {}", e.toString());
		} catch (Exception e) {
			this.log.error("RQ.a, {}", e.toString());
		}

		return false;
	}

	/**
	 * Gets a query from queue.
	 * 
	 * @return The query, or null on failure.
	 */
	public DnsQuery dequeue() {
		DnsQuery query;
		try {
			// Blocks until a query arrives. An interruption or any other failure returns null
			// instead of throwing.
			query = (DnsQuery) this.take();
		} catch (Exception e) {
			System.out.println("RQ.g, " + e.toString());
			query = null;
		}

		return query;
	}

	/////////////////////
	// End of class
	/////////////////////
}
