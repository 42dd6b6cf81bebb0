/*
 * Runs one DNS-over-HTTPS lookup on its own thread: AppConfig builds the URL from server, type and
 * domain, LibNet fetches the text within the timeout, and MessageUtil.parseJsonInto fills the
 * template message, or query.request when template is null. The outcome goes back through the
 * DnsQuery, as handleException on an empty body or parse failure, else receiveMessage.
 */
package calrobex.dns2;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import calrobex.AppConfig;
import calrobex.DnsQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;

/**
 * Fetches a JSON DNS answer over HTTPS and passes the parsed message to the query.
 */
public class HttpsQuery extends Thread {
	private Logger logger = null;
	private AppConfig settings = null;
	private DnsQuery query = null;
	
	String server = "";
	int queryType = 0;
	String domain = "";	
	Message template = null;
	private int timeout = 6;	

	public HttpsQuery(DnsQuery query, String server, int queryType, String domain, Message template, int timeout) {
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();

		this.query = query;
		this.server = server;
		this.queryType = queryType;
		this.domain = domain;
		this.template = template;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		String url = settings.buildHttpsDnsUrl(server, queryType, domain);
		logger.debug("HQ.r, url = {}", url);

		String text = LibNet.httpGetText(url, timeout);
		logger.debug("HQ.r, text = {}", text);
		if (Lib.isEmpty(text)) {
			logger.info("HQ.r, We got nothing from URL = {}.", url);
			query.handleException(null, new Exception("HttpsQuery exception for text nothing."));
			return;
		}

		// The template is filled in place, so the returned message is the same object that was
		// passed in.
		Message msg = MessageUtil.parseJsonInto(text, query, template);
		if (msg == null) {
			logger.info("HQ.r, Parsing error.", url);
			query.handleException(null, new Exception("HttpsQuery exception for message nothing."));
			return;
		}

		query.receiveMessage(null, msg);
	}

}
