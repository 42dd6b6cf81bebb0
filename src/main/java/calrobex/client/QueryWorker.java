/*
 * Worker thread that loops forever taking DnsQuery objects from a shared PacketQueue and applying
 * the first matching rule in run: a synthesized reply, a forward through DnsForwarder, a
 * QueryCache decision, or RelayQueryForwarder's resolution. Each matched rule ends with continue,
 * so reordering the checks changes which rule wins.
 */
package calrobex.client;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import calrobex.AppConfig;
import calrobex.DnsQuery;
import calrobex.dns.CacheEntry;
import calrobex.dns.DnsForwarder;
import calrobex.dns.MessageUtil;
import calrobex.dns.QueryCache;
import calrobex.dns.RedirectRules;
import calrobex.dns.RelayQueryForwarder;
import calrobex.dns.ResponseCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

class QueryWorker extends Thread {
	private Logger logger = null;
	private AppConfig settings = null;
	private int workerId = 0;
	private PacketQueue queue = null;
	private DnsForwarder relay = null;
	private RelayQueryForwarder queryResolver = null;
	private DomainResolver reachability = null;
	private RedirectRules redirectRules = null;
	private ResponseCache responseCache = null;
	private PolicyPoller requestTypeFilter = null;

	public QueryWorker(int workerId, PacketQueue queue) {
		this.workerId = workerId;
		this.queue = queue;
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		relay = DnsForwarder.getInstance();
		queryResolver = RelayQueryForwarder.getInstance();
		reachability = DomainResolver.getInstance();
		redirectRules = RedirectRules.getInstance();
		responseCache = ResponseCache.getInstance();
		requestTypeFilter = PolicyPoller.getInstance();
	}

	/**
	 * Local means a configured local domain, a .local or .localdomain suffix, or a single label
	 * such as printer; reverse names count only for PTR, e.g. PTR 1.0.0.127.in-addr.arpa is local.
	 */
	private boolean isLocalDomain(DnsQuery query) {
		if (settings.isLocalDomain(query.domain))
			return true;
		if (query.domain.endsWith(".local"))
			return true;
		if (query.domain.endsWith(".localdomain"))
			return true;
		if (query.domain.indexOf('.') == -1)
			return true;

		if (query.queryType != Type.PTR)
			return false;

		if (query.domain.endsWith(".127.in-addr.arpa"))
			return true;
		if (LibNet.isPtrForPrivateIp(query.domain))
			return true;

		return false;
	}

	private boolean isApplicationDnsCanary(DnsQuery query) {
		if (query.domain.equals("use-application-dns.net")) {
			return true;
		}

		return false;
	}

	@Override
	public void run() {
		while (true) {
			// dequeue yields null when take is interrupted or fails; the loop has no exit and just
			// waits again.
			DnsQuery query = queue.dequeue();
			if (query == null) {
				continue;
			}

			Record rRecord = query.request.getQuestion();
			logger.debug("RH.r, RH #{}, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}", workerId, query.domain,
					queue.size(), rRecord.getDClass(), rRecord.getTTL(), rRecord.getType());

			// An empty domain gets no reply at all, only a log line.
			if (Lib.isEmpty(query.domain)) {
				// there's no domain in request.
				logger.info("RH.r, Empty domain query, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.",
						query.domain, queue.size(), rRecord.getDClass(), rRecord.getTTL(), rRecord.getType(),
						query.clientIp);
				continue;
			}

			if (isApplicationDnsCanary(query)) {
				logger.debug("RH.r, Drop NX domain, {}", query.domain);
				MessageUtil.sendNxDomain(query);
				continue;
			}

			// type 65 (HTTPS) is refused.
			if (query.queryType == 65)
			{
				logger.debug("RHr, REFUESD to Type 65, {} - {}.", query.clientIp, query.domain);
				MessageUtil.sendRefused(query);
				continue;
			}

			// Bypass and local domains are forwarded before type filtering and caching; the two
			// boolean arguments differ between them.
			if (settings.isBypassDomain(query.domain)) {
				logger.debug("RH.r, Found a bypass domain, {}", query.domain);
				relay.forward(query, false, true);
				continue;
			}

			if (isLocalDomain(query)) {
				logger.debug("RH.r, Found a local domain, {}", query.domain);
				relay.forward(query, true, false);
				continue;
			}

			// With aQueryOnly, types other than A and AAAA are forwarded here, so the type filter
			// below only sees A and AAAA.
			if (settings.aQueryOnly) {
				if ((query.queryType != Type.A) && (query.queryType != Type.AAAA)) {
					relay.forward(query);
					continue;
				}
			}

			// A type whose bit is set is answered NXDOMAIN or forwarded, depending on
			// dropBlockedRequestType, and never reaches the cache or resolver.
			if (requestTypeFilter.isBitSet(query.queryType)) {
				if (settings.dropBlockedRequestType) {
					logger.info("RH.r, Blocked request type! domain = {}, type = {}, ip = {}.", query.domain,
							query.queryType, query.clientIp);
					MessageUtil.sendNxDomain(query);
					continue;
				}
				logger.debug("RH.r, Bypass blocked request type, domain = {}, type = {}.", query.domain,
						query.queryType);
				relay.forward(query);
				continue;
			}

			// Names with this prefix get an A answer holding query.getLocalIp() and a 60-second
			// TTL.
			if (query.domain.startsWith("nslookup.nxfilter.org")) {
				MessageUtil.sendAResponse(query, query.getLocalIp(), 60);
				logger.debug("RH.r, Domain redirection by nslookup domain for {}.", query.clientIp);
				continue;
			}

			// On a ResponseCache miss a redirected domain falls through to the checks below rather
			// than being forwarded here.
			if (redirectRules.isRedirected(query.domain)) {
				logger.debug("RH.r, Redirected domain by server found, domain = {}.", query.domain);
				Message message = responseCache.lookup(query);
				if (message != null) {
					logger.debug("RH.r, Response cache found for a redirected domain by server, domain = {}.",
							query.domain);
					MessageUtil.sendMessage(query, message);
					continue;
				}
			}

			if (reachability.hasTooManyErrors()) {
				// With some reason, we can't reach ANY upstream servers.
				logger.debug("RH.r, Bypass relaying as we can't reach any server, {}", query.domain);
				relay.forward(query);
				continue;
			}

			// Keyed by domain and client IP; a hit answers NXDOMAIN if blocked, the server IP if
			// serverIpRedirect, else forwards.
			CacheEntry cacheEntry = QueryCache.getInstance().find(query.domain, query.clientIp);
			if (cacheEntry != null) {
				// we hit the cache.
				logger.debug("RH.r, Found a query cache, {}", cacheEntry.toString());
				if (cacheEntry.blocked) {
					MessageUtil.sendNxDomain(query);
				} else if (cacheEntry.serverIpRedirect) {
					MessageUtil.replyWithServerIp(query);
				} else {
					relay.forward(query);
				}
				continue;
			}

			// true means the resolver has taken over the query; false leaves it for the forward
			// below.
			if (queryResolver.resolve(query)) {
				continue;
			}

			logger.info("RH.r, We forward it as we counldn't process it with queryResolver.");
			relay.forward(query);
		}
	}

}
