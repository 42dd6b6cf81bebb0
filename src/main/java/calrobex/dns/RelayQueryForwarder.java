/*
 * Relays a client query to the policy servers by encoding the token, client IP, query type and
 * domain into one query name under a relay zone. A username found for the client IP rides along as
 * a TXT record. The query is sent by a background HTTPS thread or over asynchronous UDP, and the
 * DnsQuery receives the answer. The boolean result tells the caller whether the query was relayed
 * at all.
 */
package calrobex.dns;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.Arrays;

import calrobex.Config;
import calrobex.DnsQuery;

import calrobex.dispatch.BypassDomains;
import calrobex.SessionStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;

public class RelayQueryForwarder {

	private static RelayQueryForwarder instance = null;
	private Logger logger = null;
	
	private Config config = null;
	private ExtendedResolver resolver = null;
	private SessionStore sessionDictionary = null;
	private BypassDomains bypassDomains = null;
	
	private RelayQueryForwarder() {
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.config = Config.getInstance();
		this.sessionDictionary = SessionStore.getInstance();
		this.bypassDomains = BypassDomains.getInstance();
		this.initResolver();
	}
	
	public static RelayQueryForwarder getInstance() {
		if (RelayQueryForwarder.instance == null) {
			RelayQueryForwarder.instance = new RelayQueryForwarder();
		}
		return RelayQueryForwarder.instance;
	}
	
	private void initResolver() {
		try {
			String[] servers = this.config.getServers();
			logger.info("QR.sR, Resolving DNS server, {}", Arrays.toString(servers));
			// The load-balanced ExtendedResolver spreads relay queries across the configured
			// servers. Any setup error ends the process with status -1.
			this.resolver = new ExtendedResolver(servers);
			this.resolver.setTimeout(this.config.queryTimeout);
			this.resolver.setLoadBalance(true);
		} catch (Exception e) {
			logger.error("QR.sR, {}", e.toString());
			System.exit(-1);
		}
	}
	
	private boolean isBypassed(DnsQuery q) {
		// Reverse lookups for IPv6 addresses are never relayed, and neither are the configured
		// bypass domains.
		if (q.domain.endsWith(".ip6.arpa")) return true;
		if (this.bypassDomains.isBypassed(q.domain)) return true;
		return false;
	}
	
	/**
	 * Returns false when nothing was sent (bypassed, name too long, or query not built), so the
	 * caller must handle q another way. True only means a send was started, not that an answer
	 * came back.
	 */
	public boolean forward(DnsQuery q) {
		if (this.isBypassed(q)) {
			logger.info("QR.sA, Domain bypassed. - {}", q.domain);
			return false;
		}
		
		q.filtering = true;
		// Policy query name: <token>-<client ip as long>.<query type>.<domain>.<relay zone>
		String forwardingQuery = String.format("%s-%s.%s.%s.%s",
				this.config.token.toLowerCase(),
				LibNet.ip2long(q.clientIp),
				q.queryType,
				q.domain,
				"relay.signal.policy.example"
		);
		
		int fql = forwardingQuery.length();
		// DNS limits a name to 255 octets on the wire, so names of 254 characters or more are not
		// relayed.
		if (fql >= 254) {
			logger.info("QR.sA, Domain too long. We bypass it from policy query. - {}", forwardingQuery);
			return false;
		}
		
		logger.debug("QR.sA, Relaying with {}", forwardingQuery);
		
		Message m = MessageUtil.buildQuery(forwardingQuery);
		if (m == null) {
			logger.error("QR.sA, Couldn't make a query!");
			return false;
		}
		
		String uName = this.sessionDictionary.getUsername(q.clientIp);
		if (Lib.isNotEmpty(uName)) {
			logger.debug("QR.sA, Found uname = {} by IP = {}.", uName, q.clientIp);
			try {
				// The username goes in the additional section as a TXT record on the root name,
				// class IN, with TTL 0. If it cannot be parsed, the error is only logged and the
				// query is sent without it.
				TXTRecord tr = new TXTRecord(
						new Name("."),
						DClass.IN,
						0,
						uName
				);
				m.addRecord(tr, Section.ADDITIONAL);
			} catch (TextParseException e) {
				logger.error("QR.sA, Couldn't add uname!");
			}
		}
		
		if (this.config.useHttpsQuery) {
			new HttpsQueryThread(
				q,
				forwardingQuery,
				q.queryType,
				uName,
				m,
				this.config.queryTimeout
			).start();
		} else {
			this.resolver.sendAsync(m, q);
		}
		return true;
	}
}
