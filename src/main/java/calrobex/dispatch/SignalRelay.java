package calrobex.dispatch;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.Arrays;

import calrobex.Config;
import calrobex.DnsQuery;
import calrobex.SessionStore;
import calrobex.dns.HttpsQueryThread;
import calrobex.dns.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;

/***************************************************************************
 * <pre> 
 * SignalRelay.
 * 1. How it works
 *    1. fullDomainForPolicy = {token}-{clientIp}.{qType}.{domain}.[signalDomain]
 *    2. Check if we need to relay.
 *    3. Relay query with fullDomainForPolicy. 
 * 
 * </pre>
 **************************************************************************/
public class SignalRelay {
	/**
	 * Created on first getInstance call and reused afterwards, so the resolver is built only once
	 * per process.
	 */
	private static SignalRelay instance = null;

	private Logger log = null;
	private Config config = null;

	private ExtendedResolver resolver = null;
	private SessionStore userLookup = null;
	private BypassDomains policy = null;

	/**
	 * Constructor
	 */
	private SignalRelay() {
		this.log = LoggerFactory.getLogger(this.getClass());
		this.config = Config.getInstance();
		this.userLookup = SessionStore.getInstance();
		this.policy = BypassDomains.getInstance();

		// configureResolver ends the process if it fails, so a SignalRelay only exists with a
		// resolver in place.
		this.configureResolver();
	}

	/**
	 * Returns this singleton.
	 *
	 * @return SignalRelay - singleton.
	 */
	public static SignalRelay getInstance() {
		if (SignalRelay.instance == null) {
			SignalRelay.instance = new SignalRelay();
		}

		return SignalRelay.instance;
	}

	/**
	 * 1. server array 2. load balancing 3. timeout.
	 */
	private void configureResolver() {
		try {
			String[] servers = this.config.getServers();

			this.log.info("QR.sR, Resolving DNS server, {}", Arrays.toString(servers));

			this.resolver = new ExtendedResolver(servers);
			this.resolver.setTimeout(this.config.queryTimeout);
			// Spreads queries over all configured servers instead of always starting with the
			// first one.
			this.resolver.setLoadBalance(true);
		} catch (Exception e) {
			log.error("QR.sR, {}", e.toString());
			// Without a resolver relay() could send nothing, so startup stops here.
			System.exit(-1);
		}
	}

	/**
	 * Whether the query skips policy relaying.
	 *
	 * @return true if bypassed.
	 */
	private boolean shouldBypass(DnsQuery request) {
		// IPv6 reverse lookups are not relayed.
		// i.e., 8.a.e.f.3.0.2.c.5.3.1.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.f.e.a.d.ip6.arpa
		if (request.domain.endsWith(".ip6.arpa")) {
			return true;
		}

		// special domains
		if (this.policy.isBypassed(request.domain)) {
			return true;
		}

		// default
		return false;
	}

	/**
	 * Relays the query with the policy domain.
	 *
	 * @return false if the query was not relayed.
	 */
	public boolean relay(DnsQuery query) {
		if (this.shouldBypass(query)) {
			this.log.info("QR.sA, Domain bypassed. - {}", query.domain);
			return false;
		}

		// Set before the length and build checks, so a query that later falls back to plain
		// forwarding is still marked as filtering.
		query.filtering = true;

		// We don't relay long domain.
		String testDomain = String.format("%s-%s.%s.%s.%s", this.config.token.toLowerCase(),
				LibNet.ip2long(query.clientIp), query.queryType, query.domain, "relay.signal.dnsvendor.example");

		if (testDomain.length() >= 254) {
			this.log.info("QR.sA, Domain too long. We bypass it from policy query. - {}", testDomain);
			return false;
		}

		log.debug("QR.sA, Relaying with {}", testDomain);

		// relay
		Message lookup = MessageUtil.buildQuery(testDomain);
		if (lookup == null) {
			log.error("QR.sA, Couldn't make a query!");
			return false;
		}

		// attach the user name found for the client IP, if there is one
		String lookupId = this.userLookup.getUsername(query.clientIp);
		if (Lib.isNotEmpty(lookupId)) {
			log.debug("QR.sA, Found uname = {} by IP = {}.", lookupId, query.clientIp);

			try {
				// A TXT record owned by the root with TTL 0 carries the user name in the
				// additional section. If it can't be parsed, only the name is lost and the query
				// is still sent.
				lookup.addRecord(new TXTRecord(new Name("."), DClass.IN, 0, lookupId), Section.ADDITIONAL);
			} catch (TextParseException e) {
				log.error("QR.sA, Couldn't add uname!");
			}
		}

		// query over HTTPS when enabled
		if (this.config.useHttpsQuery) {
			// lookupId is null or empty here when no user was found for the client IP.
			HttpsQueryThread q = new HttpsQueryThread(query, testDomain, query.queryType, lookupId, lookup,
					this.config.queryTimeout);
			q.start();
		} else {
			// The query is the listener: the answer or error reaches it later on a resolver
			// thread, and relay returns without waiting.
			this.resolver.sendAsync(lookup, query);
		}

		// true means a reply is now up to the asynchronous path, so the caller must not forward
		// this query as well.
		return true;
	}

	/////////////////////
	// End of class
	/////////////////////
}
