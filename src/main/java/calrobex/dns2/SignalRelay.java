/*
 * Turns a client query into a policy lookup by packing the token, the client IP as a number, the
 * query type and the domain into one name under a relay zone. That name is sent over HTTPS or as a
 * DNS query to load-balanced servers. relay returns false when nothing is sent (a bypassed domain,
 * an overlong name or a failed message build) so the caller can handle the query another way; on
 * true, the answer arrives later through the query itself.
 */
package calrobex.dns2;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.Arrays;

import calrobex.Config;
import calrobex.DnsQuery;
import calrobex.dispatch.BypassDomains;
import calrobex.dispatch.IpSessionDictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;

public class SignalRelay
{
	private static SignalRelay instance = null;

	private Logger logger = null; 
	private Config config = null;
	private ExtendedResolver resolver = null;
	private IpSessionDictionary unameLookup = null;
	private BypassDomains domainFilter = null;

	//====================================================================================
	private SignalRelay()
	{
		logger = LoggerFactory.getLogger(getClass());
		config = Config.getInstance();
		unameLookup = IpSessionDictionary.getInstance();
		domainFilter = BypassDomains.getInstance();

		initResolver();
	}

	//====================================================================================
	public static SignalRelay getInstance()
	{
		if (instance == null) {
			instance = new SignalRelay();
		}
		return instance;
	}

	//====================================================================================
	private void initResolver()
	{
		try {
			// Resolver
			String[] servers = config.getServers();

			logger.info("QR.sR, Resolving DNS server, {}", Arrays.toString(servers));

			// Built from the configured server list, with queries spread over the servers by the
			// load-balance setting below; any failure here ends the process.
			resolver = new ExtendedResolver(servers);
			resolver.setTimeout(config.queryTimeout);

			// Load Balance
			resolver.setLoadBalance(true);

		} catch (Exception e) {
			logger.error("QR.sR, {}", e.toString());
			System.exit(-1);
		}
	}

	//====================================================================================
	private boolean isBypassed(DnsQuery query)
	{
		// check reverse query
		if (query.domain.endsWith(".ip6.arpa")) return true;

		// bypassed domains
		if (domainFilter.isBypassed(query.domain)) return true;

		// Only names ending in .ip6.arpa count as reverse lookups here; IPv4 in-addr.arpa names
		// fall through to the bypass list.
		return false;
	}

	//====================================================================================
	public boolean relay(DnsQuery query)
	{
		// check bypassed domain
		if (isBypassed(query)) {
			logger.info("QR.sA, Domain bypassed. - {}", query.domain);
			return false;
		}
		// Set only after the bypass check, so a bypassed query keeps whatever filtering flag it
		// had.
		query.filtering = true;

		// make query name
		String relayDomain = String.format("%s-%s.%s.%s.%s", config.token.toLowerCase(), LibNet.ip2long(query.clientIp), query.queryType, query.domain, "relay.signal.dnsrelay.example");
		// The 253-character name limit applies to the whole built name, so the prefix and relay
		// suffix leave less room than that for the client's domain.
		if (relayDomain.length() >= 254) {
			logger.info("QR.sA, Domain too long. We bypass it from policy query. - {}", relayDomain);
			return false;
		}
		logger.debug("QR.sA, Relaying with {}", relayDomain);
		
		// relay it
		Message relayQuery = MessageUtil.newQuery(relayDomain);
		if (relayQuery == null) {
			logger.error("QR.sA, Couldn't make a query!");
			return false;
		}
		
		// get uname information and add it as a TXT record
		String uname = unameLookup.lookupUname(query.clientIp);
		if (Lib.isNotEmpty(uname)) {
			logger.debug("QR.sA, Found uname = {} by IP = {}.", uname, query.clientIp);
			try {
				// The username travels in the additional section as a TXT record on the root name
				// with TTL 0.
				Record edns = new TXTRecord(new Name("."), DClass.IN, 0, uname);
				relayQuery.addRecord(edns, Section.ADDITIONAL);
			} catch (TextParseException e) {
				logger.error("QR.sA, Couldn't add uname!");
			}
		}
	
		if (config.useHttpsQuery) {
			// https query
			HttpsQuery httpQuery = new HttpsQuery(query, relayDomain, query.queryType, uname, relayQuery, config.queryTimeout);
			// The HTTPS path gets the query, relay name, type, username and prepared message,
			// while the DNS path below sends only the message with the query as callback.
			httpQuery.start();	

		} else {
			// DNS
			resolver.sendAsync(relayQuery, query);
		}

		return true;
	}
}
