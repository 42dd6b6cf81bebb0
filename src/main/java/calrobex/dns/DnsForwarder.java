/*
 * Resolves client DNS queries and answers each one on the query object itself. Forwarding tries,
 * in order, a redirection-map answer for A/AAAA, then a cached response, then the bypass
 * resolvers, then DNS-over-HTTPS or plain UDP to the upstream servers. A lazily created singleton
 * builds all three resolvers once from Config, and every send and reply goes through the DnsQuery
 * passed in.
 */
package calrobex.dns;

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

public class DnsForwarder {

	private static DnsForwarder instance = null;
	private Logger logger = null;
	
	private Config config = null;
	
	private ExtendedResolver upstreamResolver = null;
	private ExtendedResolver bypassResolver = null;
	private DohResolver dohResolver = null;
	
	private final String cloudflareUrl = "https://cloudflare-dns.com/dns-query";
	private final String googleUrl = "https://dns.google/dns-query";
	
	private DnsForwarder() {
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.config = Config.getInstance();
		this.init();
	}
	
	public static DnsForwarder getInstance() {
		if (DnsForwarder.instance == null) {
			DnsForwarder.instance = new DnsForwarder();
		}
		return DnsForwarder.instance;
	}
	
	// Accepts "host" or "host:port"; anything else yields null.
	private SimpleResolver toResolver(String line) throws UnknownHostException {
		if (!line.contains(":")) {
			return new SimpleResolver(line);
		} else {
			String[] segments = line.split(":");
			if (segments.length == 2) {
				SimpleResolver rs = new SimpleResolver(segments[0]);
				rs.setPort(Lib.safeParseInt(segments[1]));
				return rs;
			}
		}
		
		return null;
	}
	
	/**
	 * Config entries that toResolver rejects are skipped without a log line, so the resolver may
	 * hold fewer servers than were configured.
	 */
	private ExtendedResolver createUpstreamResolver() throws UnknownHostException {
		String[] servers = this.config.getLocalDnsServers();
		logger.info("NxR.cUR, Resolving DNS server, {}", Arrays.toString(servers));

		List<SimpleResolver> _servers = new ArrayList<>();
		for (String server: servers) {
			SimpleResolver s = this.toResolver(server);
			if (s != null) {
				logger.info("NxR.cUR, Adding an upstream resolver : {}.", s.toString());
				_servers.add(s);
			}
		}
		
		ExtendedResolver xr = new ExtendedResolver(_servers.toArray(new SimpleResolver[0]));
		xr.setTimeout(this.config.dnsTimeout);
		return xr;
	}
	
	private ExtendedResolver createBypassResolver() throws UnknownHostException {
		String[] servers = this.config.getBypassDnsServers();
		logger.info("NxR.cBR, Resolving DNS server, {}", Arrays.toString(servers));
		
		List<SimpleResolver> _servers = new ArrayList<>();
		for (String server: servers) {
			SimpleResolver s = this.toResolver(server);
			if (s != null) {
				logger.info("NxR.cBR, Adding a bypass resolver : {}.", s.toString());
				_servers.add(s);
			}
		}
		
		ExtendedResolver xr = new ExtendedResolver(_servers.toArray(new SimpleResolver[0]));
		xr.setTimeout(this.config.dnsTimeout);
		return xr;
	}
	
	/**
	 * Any failure while building a resolver ends the process with status -1, so a bad server entry
	 * or DoH URL stops startup.
	 */
	private void init() {
		try {
			this.upstreamResolver = this.createUpstreamResolver();
			this.bypassResolver = this.createBypassResolver();
			
			// Type 2 selects the Google endpoint, and type 3 selects the configured URL only when
			// it is non-empty. Every other value, including 3 with an empty URL, uses Cloudflare.
			if (this.config.httpsDnsType == 2) {
				this.dohResolver = new DohResolver(this.googleUrl);
			} else if (this.config.httpsDnsType == 3 && Lib.isNotEmpty(this.config.httpsDnsUrl)) {
				this.dohResolver = new DohResolver(this.config.httpsDnsUrl);
			} else {
				this.dohResolver = new DohResolver(this.cloudflareUrl);
			}
			this.dohResolver.setTimeout(this.config.dnsTimeout);
			this.dohResolver.setUsePost(true);
			logger.info("NxR.cR, DoH URI template = " + this.dohResolver.getUriTemplate());
		} catch (Exception e) {
			logger.error("NxR.cR, {}", e.toString());
			System.exit(-1);
		}
	}
	
	public Resolver getUpstreamResolver() {
		return this.upstreamResolver;
	}
	
	// Falls back to plain UDP when the DoH request fails.
	private void sendViaDoh(DnsQuery q) {
		try {
			this.dohResolver.sendAsync(q.request).whenComplete((msg, ex) -> {
				if (ex == null) {
					// The reply carries the DoH request's ID, so it is reset to the client's
					// request ID before it is delivered.
					msg.getHeader().setID(q.request.getHeader().getID());
					q.receiveMessage(null, msg);
				}
			}).toCompletableFuture().get();
		} catch (Exception e) {
			logger.error("NxR.dSA, " + e.toString());
			logger.info("NxR.dSA, We try UDP/53.");
			this.upstreamResolver.sendAsync(q.request, q);
		}
	}
	
	public void forward(DnsQuery q) {
		this.forward(q, false, false);
	}
	
	public void forward(DnsQuery q, boolean bypassDoh, boolean bypassFilter) {
		// Queries sent from here are marked as not filtered. RelayQueryForwarder sets the same
		// flag to true.
		q.filtering = false;
		
		if (q.queryType == Type.A || q.queryType == Type.AAAA) {
			RedirectionMap rm = RedirectionMap.getInstance();
			
			String ip = rm.lookupIp(q.domain);
			if (LibNet.isValidIp(ip)) {
				if (q.queryType == Type.A) {
					MessageUtil.sendAResponse(q, ip, 60);					
				} else {
					MessageUtil.sendAaaaResponse(q, "::ffff:" + ip, 60);
				}
				
				return;
			}
		}
		
		Message msg = ResponseCache.getInstance().getCachedMessage(q);
		if (msg != null) {
			logger.debug("NxR.sA, Response cache found for {}", q.domain);
			MessageUtil.sendMessage(q, msg);
			return;
		}
		
		// This check comes before the DoH check, so a filter-bypassed query always goes over UDP
		// to the bypass servers, even when DoH is on.
		if (bypassFilter) {
			logger.debug("NxR.sA, UDP/53 bypassing with {}", q.domain);
			this.bypassResolver.sendAsync(q.request, q);
			return;
		}
		
		if (this.config.useHttpsDns && !bypassDoh) {
			logger.debug("NxR.sA, We do DoH query for {}, httpsDnsType = {}.", q.domain, this.config.httpsDnsType);
			this.sendViaDoh(q);
		} else {
			logger.debug("NxR.sA, We do UDP query for {}.", q.domain);
			// Only the UDP path randomizes the ID. The DoH path keeps it and restores it on the
			// reply instead.
			q.randomizeId();
			this.upstreamResolver.sendAsync(q.request, q);
		}
	}
}
