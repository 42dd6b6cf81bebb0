package calrobex.dns;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import calrobex.Config;
import calrobex.DnsQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;

/***************************************************************************
 * <pre> 
 * Queries over HTTPS with a JSON response.
 * 
 * 1. Builds the URL, fetches the JSON text and converts it to a message.
 * 2. Hands the result or the error to the request.
 * </pre>
 **************************************************************************/
public class HttpsQueryThread extends Thread {
	private Logger log = null;
	private Config config = null;

	private DnsQuery request = null;

	String domain = "";
	int queryType = 0;
	String userName = "";
	Message message = null;
	private int timeout = 6;

	/**
	 * Constructor
	 */
	public HttpsQueryThread(DnsQuery request, String domain, int queryType, String userName, Message message, int timeout) {
		this.log = LoggerFactory.getLogger(this.getClass());
		this.config = Config.getInstance();

		// Each run ends in exactly one call on request: receiveMessage with the parsed reply, or
		// handleException with the error.
		this.request = request;
		this.domain = domain;
		this.queryType = queryType;
		this.userName = userName;
		this.message = message;
		this.timeout = timeout;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Message m = null;

		// URL
		String u = this.config.buildHttpsDnsUrl(this.domain, this.queryType, this.userName);
		this.log.debug("HQ.r, url = {}", u);

		// get response
		String s = LibNet.httpGetText(u, this.timeout);
		this.log.debug("HQ.r, text = {}", s);

		// convert it to a message
		if (Lib.isEmpty(s)) {
			this.log.info("HQ.r, We got nothing from URL = {}.", u);
			// The first argument is null because this result did not come from a resolver.
			this.request.handleException(null, new Exception("HttpsQuery exception for text nothing."));
			return;
		}

		// JSON to Message
		m = MessageUtil.parseJsonResponse(s, this.request, this.message);

		// check
		if (m == null) {
			this.log.info("HQ.r, Parsing error.", u);
			this.request.handleException(null, new Exception("HttpsQuery exception for message nothing."));
			return;
		}

		// notify
		this.request.receiveMessage(null, m);
	}

	/////////////////////
	// End of class
	/////////////////////
}
