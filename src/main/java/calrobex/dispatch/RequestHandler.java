/*
 * Runs one worker thread that loops forever, taking DNS queries from a shared QueryQueue and
 * deciding each one's fate through a fixed chain of checks. In that chain the first matching check
 * wins. It either answers directly through MessageUtil, forwards the query through DnsForwarder,
 * or hands it to RelayQueryForwarder for relaying. The collaborators are singletons fetched once
 * in the constructor, so every handler thread given the same queue shares them. The thread must be
 * started after the queue and these singletons can be obtained.
 */
package calrobex.dispatch;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import calrobex.Config;
import calrobex.DnsBlockResolver;
import calrobex.DnsQuery;
import calrobex.PolicyThread;
import calrobex.QueryQueue;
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

/***************************************************************************
 * <pre> 
 * RequestHandler
 * 1. Threads to handle queue
 * 
 * </pre>
 **************************************************************************/
class RequestHandler extends Thread {
	private Logger log = null;
	private Config config = null;

	private int threadId = 0;
	private QueryQueue queue = null;

	private DnsForwarder sender = null;
	private RelayQueryForwarder queryResolver = null;
	private DnsBlockResolver monitor = null;

	private RedirectRules redirect = null;
	private ResponseCache responseCache = null;
	private PolicyThread blockedTypes = null;

	/**
	 * Constructor.
	 */
	public RequestHandler(int threadId, QueryQueue queue) {
		this.threadId = threadId;
		this.queue = queue;

		this.log = LoggerFactory.getLogger(this.getClass());
		this.config = Config.getInstance();
		this.sender = DnsForwarder.getInstance();
		this.queryResolver = RelayQueryForwarder.getInstance();
		this.monitor = DnsBlockResolver.getInstance();

		this.redirect = RedirectRules.getInstance();
		this.responseCache = ResponseCache.getInstance();
		this.blockedTypes = PolicyThread.getInstance();
	}

	/**
	 * 
	 * @param request
	 * @return
	 */
	private boolean isLocalDomain(DnsQuery request) {
		// local domain.
		// with these local domains, we just need to forward them.
		if ((this.config.isLocalDomain(request.domain)) //
				|| (request.domain.endsWith(".local")) //
				|| (request.domain.endsWith(".localdomain")) //
		) {
			// Names under .local or .localdomain, such as printer.local, count as local whether or
			// not Config lists them.
			return true;
		}

		// single-label name.
		if (request.domain.indexOf('.') == -1)
			return true;

		// PTR for 127.0.0.1.
		if ((request.queryType == Type.PTR) && request.domain.endsWith(".127.in-addr.arpa"))
			return true;

		// PTR for other private address.
		if ((request.queryType == Type.PTR) && LibNet.isPtrForPrivateIp(request.domain))
			return true;

		// default
		return false;
	}

	/**
	 * 
	 * @param request
	 * @return
	 */
	private boolean isUseApplicationDns(DnsQuery request) {
		if (request.domain.equals("use-application-dns.net")) {
			return true;
		}

		// default
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		DnsQuery request = null;

		// The loop has no exit; every branch below ends in continue, so each query gets at most
		// one outcome.
		while (true) {
			request = this.queue.takeQuery();
			// A null from takeQuery is skipped, so the worker simply waits for the next query.
			if (request == null) {
				continue;
			}

			// easy debugging
			Record question = request.request.getQuestion();
			this.log.debug("RH.r, RH #{}, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}", //
					this.threadId, //
					request.domain, //
					this.queue.size(), //
					question.getDClass(), //
					question.getTTL(), //
					question.getType() //
			);

			// 1. not resolved at this point.
			if (Lib.isEmpty(request.domain)) {
				this.log.info("RH.r, Empty domain query, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", //
						request.domain, //
						this.queue.size(), //
						question.getDClass(), //
						question.getTTL(), //
						question.getType(), //
						request.clientIp //
				);
				// No reply is sent for an empty domain, so the client gets nothing back and must
				// time out.
				continue;
			}

			// 1. Answer the application DNS canary domain with NXDOMAIN.
			if (this.isUseApplicationDns(request)) {
				this.log.debug("RH.r, Drop NX domain, {}", request.domain);
				MessageUtil.sendNxDomain(request);
				continue;
			}

			// 1. https record (type 65), we refuse it.
			if (request.queryType == 65) {
				this.log.debug("RHr, REFUESD to Type 65, {} - {}.", request.clientIp, request.domain);
				MessageUtil.sendRefused(request);
				continue;
			}

			// 2. bypass domain
			// whitelist. we just forward queries.
			if (this.config.isBypassDomain(request.domain)) {
				this.log.debug("RH.r, Found a bypass domain, {}", request.domain);
				this.sender.forward(request, false, true);
				continue;
			}

			// 4. local domain
			if (this.isLocalDomain(request)) {
				this.log.debug("RH.r, Found a local domain, {}", request.domain);
				this.sender.forward(request, true, false);
				continue;
			}

			// 5. If client uses non A, AAAA, we just forward it.
			if ((this.config.aQueryOnly) //
					&& (request.queryType != Type.A && request.queryType != Type.AAAA)) {
				// This check comes before the blocked-type check, so with aQueryOnly set an MX
				// query, for example, is forwarded without being tested against blockedTypes.
				this.sender.forward(request);
				continue;
			}

			// 6.blocked query type
			if (this.blockedTypes.isBitSet(request.queryType)) {
				// by policy
				if (this.config.dropBlockedRequestType) {
					this.log.info("RH.r, Blocked request type! domain = {}, type = {}, ip = {}.", //
							request.domain, request.queryType, request.clientIp //
					);

					// The NXDOMAIN reply is built from the client's own request message.
					MessageUtil.sendNxDomain(request);
				}
				// just bypass
				else {
					this.log.debug("RH.r, Bypass blocked request type, domain = {}, type = {}.", request.domain,
							request.queryType);
					this.sender.forward(request);
				}

				// Both branches stop here, so a blocked type never reaches the redirect, query
				// cache or relay steps.
				continue;
			}

			// 7. nslookup domain
			// return requester's IP with TTL 60s
			if (request.domain.startsWith("nslookup.dnsvendor.example")) {
				// Any name starting with this prefix is answered with the address from getLocalIp,
				// with a TTL of 60 seconds, and is never forwarded.
				MessageUtil.sendAResponse(request, request.getLocalIp(), 60);
				log.debug("RH.r, Domain redirection by nslookup domain for {}.", request.clientIp);
				continue;
			}

			// 8. redirected domain
			if (this.redirect.isRedirected(request.domain)) {
				this.log.debug("RH.r, Redirected domain by server found, domain = {}.", request.domain);

				// send it if cached.
				Message m = this.responseCache.get(request);
				// On a cache miss a redirected domain is not finished here; it falls through to
				// the error, cache and relay checks.
				if (m != null) {
					this.log.debug("RH.r, Response cache found for a redirected domain by server, domain = {}.",
							request.domain);
					MessageUtil.sendMessage(request, m);
					continue;
				}
			}

			// 6. When we fail to connect upstream
			// it just forwards to upstreams.
			if (this.monitor.hasTooManyErrors()) {
				this.log.debug("RH.r, Bypass relaying as we can't reach any server, {}", request.domain);
				// When the monitor reports too many errors, relaying is skipped, so the query
				// cache and the relay path below are not used.
				this.sender.forward(request);
				continue;
			}

			// 7. query cache
			CacheEntry qc = QueryCache.getInstance().get(request.domain, request.clientIp);
			// The cache lookup uses both the domain and the client IP, so the same domain can have
			// different cached outcomes for different clients.
			if (qc != null) {
				this.log.debug("RH.r, Found a query cache, {}", qc.toString());

				// nxDomain is tested first, so an entry with both nxDomain and blockRedirect set
				// gets an NXDOMAIN reply.
				if (qc.nxDomain) {
					MessageUtil.sendNxDomain(request);
				} else if (qc.blockRedirect) {
					MessageUtil.replyWithServerIp(request);
				} else {
					this.sender.forward(request);
				}

				continue;
			}

			// 10. relay policy or remote server check
			if (!this.queryResolver.relay(request)) {
				this.log.info("RH.r, We forward it as we counldn't process it with queryResolver.");
				this.sender.forward(request);
				continue;
			}
		}
	}

	/////////////////////
	// End of class
	/////////////////////
}
