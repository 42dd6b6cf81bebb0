/*
 * Forwards client DNS queries after two shortcuts: A and AAAA queries for domains in the
 * redirection map get a synthesized reply, and otherwise a response held by ResponseCache is
 * returned. Misses go to the bypass resolvers, to a DNS-over-HTTPS resolver, or to the plain
 * upstream resolvers, chosen by the caller's flags and the configuration. The singleton's
 * constructor builds all resolvers once, and a failure there ends the process. Each asynchronous
 * send passes the DnsQuery itself as the callback that receives the reply.
 */
package calrobex.dns2;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calrobex.Config;
import calrobex.DnsQuery;
import calrobex.dispatch.RedirectionMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DnsForwarder
{
	private static DnsForwarder instance = null;

	private Logger logger = null; 
	private Config config = null;
	private ExtendedResolver upstreamResolver = null;
	private ExtendedResolver bypassResolver = null;
	private DohResolver dohResolver = null;

	private final String cloudflareDohUrl = "https://cloudflare-dns.com/dns-query";
	private final String googleDohUrl = "https://dns.google/dns-query";

	//====================================================================================
	private DnsForwarder()
	{
		logger = LoggerFactory.getLogger(getClass());
		config = Config.getInstance();

		initResolvers();
	}

	//====================================================================================
	public static DnsForwarder getInstance()
	{
		if (instance == null) {
			instance = new DnsForwarder();
		}
		return instance;
	}

	//====================================================================================
	//  Accepts "host" or "host:port". Returns null for any other form.
	//====================================================================================
	private SimpleResolver createSimpleResolver(String host) throws UnknownHostException
	{
		// A string with no colon is taken as a bare host on the resolver's default port.
		if (!host.contains(":")) {
			return new SimpleResolver(host);

		} else {
			String[] params = host.split(":");
			if (params.length == 2) {
				SimpleResolver t = new SimpleResolver(params[0]);
				t.setPort(Lib.safeParseInt(params[1]));
		
				return t;
			}
		}
		return null;
	}

	//====================================================================================
	private ExtendedResolver createUpstreamResolver() throws UnknownHostException
	{
		String[] servers = config.getLocalDnsServers();

		logger.info("NxR.cUR, Resolving DNS server, {}", Arrays.toString(servers));

		List<SimpleResolver> resolvers = new ArrayList<SimpleResolver>();
		for (String rs : servers) {
			SimpleResolver resolver = createSimpleResolver(rs);
			if (resolver != null) {
				logger.info("NxR.cUR, Adding an upstream resolver : {}.", resolver.toString());
				resolvers.add(resolver);
			}
		}
		ExtendedResolver res = new ExtendedResolver(resolvers.toArray(new SimpleResolver[0]));
		res.setTimeout(config.dnsTimeout);

		return res;
	}
	
	//====================================================================================
	private ExtendedResolver createBypassResolver() throws UnknownHostException
	{
		// Built the same way as the upstream resolver but from the bypass list;
		// forwardQueryOptions uses it only when bypassServers is set.
		String[] servers = config.getBypassDnsServers();

		logger.info("NxR.cBR, Resolving DNS server, {}", Arrays.toString(servers));

		List<SimpleResolver> resolvers = new ArrayList<SimpleResolver>();
		for (String rs : servers) {
			SimpleResolver resolver = createSimpleResolver(rs);
			if (resolver != null) {
				logger.info("NxR.cBR, Adding a bypass resolver : {}.", resolver.toString());
				resolvers.add(resolver);
			}
		}
		ExtendedResolver res = new ExtendedResolver(resolvers.toArray(new SimpleResolver[0]));
		res.setTimeout(config.dnsTimeout);

		return res;
	}

	//====================================================================================
	private void initResolvers()
	{
		try {
			upstreamResolver = createUpstreamResolver();
			bypassResolver = createBypassResolver();

			// DOH
			if (config.httpsDnsType == 2) {
				// Google
				dohResolver = new DohResolver(googleDohUrl);
			} else if (config.httpsDnsType == 3 && Lib.isNotEmpty(config.httpsDnsUrl)) {
				// use user spec
				dohResolver = new DohResolver(config.httpsDnsUrl);
			} else {
				// Reached for any type other than 2, and also for type 3 when httpsDnsUrl is
				// empty.
				dohResolver = new DohResolver(cloudflareDohUrl);
			}
				
			dohResolver.setTimeout(config.dnsTimeout);
			// POST carries the DNS message in the request body instead of encoding it into the
			// URL.
			dohResolver.setUsePost(true);

			logger.info("NxR.cR, DoH URI template = " + dohResolver.getUriTemplate());

		} catch (Exception e) {
			logger.error("NxR.cR, {}", e.toString());
			System.exit(-1);
		}
	}

	//====================================================================================
	public Resolver getResolver()
	{
		return upstreamResolver;
	}

	//====================================================================================
	private void sendDoh(DnsQuery query)
	{
		try {
			// get blocks until the HTTPS exchange ends, so the caller returns only after the reply
			// has been handed to the query or the fallback has started.
			dohResolver.sendAsync(query.request).whenComplete((m, e) -> {
				if (e == null) {
					// keep the original transaction ID in the reply
					m.getHeader().setID(query.request.getHeader().getID());

					query.receiveMessage(null, m);
				}
			}).toCompletableFuture().get();

		} catch (Exception e) {
			// A failed DoH exchange surfaces here through get, and the same request is then resent
			// over plain DNS to the upstream resolvers.
			logger.error("NxR.dSA, " + e.toString());
			logger.info("NxR.dSA, We try UDP/53.");
			upstreamResolver.sendAsync(query.request, query);
		}
	}
	
	//====================================================================================
	public void forwardQuery(DnsQuery query)
	{
		forwardQueryOptions(query, false, false);
	}

	//====================================================================================
	//  tcpMode skips DoH, bypassServers sends the query to the bypass resolvers.
	//====================================================================================
	public void forwardQueryOptions(DnsQuery query, boolean tcpMode, boolean bypassServers)
	{
		// Marks the query as plain forwarding, unlike SignalRelay.relay, which sets the flag to
		// true.
		query.filtering = false;

		// RelayMap
		if (query.queryType == Type.A || query.queryType == Type.AAAA) {
			String relayIpAddr = RedirectionMap.getInstance().lookupIp(query.domain);
			if (LibNet.isValidIp(relayIpAddr)) {
				if (query.queryType == Type.A) {
					// A
					MessageUtil.sendARecordReply(query, relayIpAddr, 60);
				} else {
					// AAAA
					MessageUtil.sendAaaaRecordReply(query, "::ffff:" + relayIpAddr, 60);
				}
				return;
			}
		}

		// check from cache
		Message cachedMsg = ResponseCache.getInstance().getCachedMessage(query);

		// A cache hit is answered from the stored records, whatever the tcpMode and bypassServers
		// flags are.
		if (cachedMsg != null) {
			// response from cache
			logger.debug("NxR.sA, Response cache found for {}", query.domain);
			MessageUtil.sendMessage(query, cachedMsg);

		} else {
			// get real response
			if (bypassServers) {
				logger.debug("NxR.sA, UDP/53 bypassing with {}", query.domain);
				// The bypass path skips DoH and sends the request with its transaction ID
				// unchanged.
				bypassResolver.sendAsync(query.request, query);
				return;
			}

			// skip DoH if tcpMode was specified
			if (config.useHttpsDns && tcpMode == false) {
				logger.debug("NxR.sA, We do DoH query for {}, httpsDnsType = {}.", query.domain, config.httpsDnsType);
				sendDoh(query);

			} else {
				logger.debug("NxR.sA, We do UDP query for {}.", query.domain);
				// A fresh transaction ID is set only on this path; the DoH path keeps the client's
				// ID and writes it back onto the reply.
				query.randomizeId();
	
				upstreamResolver.sendAsync(query.request, query);
			}
		}
	}
}
