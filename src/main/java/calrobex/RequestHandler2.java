/*
 * Worker thread that takes queries off the shared QueryQueue and decides, through a fixed order of
 * tests, whether to answer locally, refuse, forward upstream or pass the query to
 * RelayQueryForwarder. The tests form one else-if chain, so the first match wins: for example, a
 * bypass domain queried with type HTTPS is refused, and a local domain that is also a bypass
 * domain goes the bypass way. Results that DnsQuery.receiveMessage leaves in RedirectRules,
 * ResponseCache and QueryCache let repeat queries skip the relay.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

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

class RequestHandler2 extends Thread {

    private Logger logger = null;
    private Config config = null;

    private int threadIndex = 0;
    private QueryQueue queue = null;
    private DnsForwarder responder = null;

    private RelayQueryForwarder queryResolver = null;
    private DnsBlockResolver serverHealth = null;
    private RedirectRules redirections = null;
    private ResponseCache responseCache = null;
    private PolicyThread refusedTypes = null;

    public RequestHandler2(int index, QueryQueue queue) {

        this.threadIndex = index;
        this.queue = queue;

        this.logger = LoggerFactory.getLogger(getClass());

        this.config = Config.getInstance();

        this.responder = DnsForwarder.getInstance();

        this.queryResolver = RelayQueryForwarder.getInstance();
        this.serverHealth = DnsBlockResolver.getInstance();
        this.redirections = RedirectRules.getInstance();
        this.responseCache = ResponseCache.getInstance();

        this.refusedTypes = PolicyThread.getInstance();
    }

    /**
     * True for names in the configured local list, names ending in .local or .localdomain,
     * single-label names such as "printer", and PTR queries for 127.x reverse names, e.g.
     * "1.0.0.127.in-addr.arpa", or for names that LibNet.isPtrForPrivateIp accepts.
     */
    private boolean isLocalDomain(DnsQuery query) {

        if (this.config.isLocalDomain(query.domain) || query.domain.endsWith(".local")
                || query.domain.endsWith(".localdomain") || (query.domain.indexOf('.') == -1)) {
            return true;

        } else if (query.queryType == Type.PTR && (query.domain.endsWith(".127.in-addr.arpa")
                || LibNet.isPtrForPrivateIp(query.domain))) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Only the exact name use-application-dns.net matches; run answers it with NXDOMAIN.
     */
    private boolean isCanaryDomain(DnsQuery query) {
        if (query.domain.equals("use-application-dns.net")) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {

        // Runs forever. A null from takeQuery only starts the next wait.
        while (true) {

            DnsQuery query = this.queue.takeQuery();
            if (query == null)
                continue;

            Record rq = query.request.getQuestion();
            this.logger.debug("RH.r, RH #{}, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}", this.threadIndex,
                    query.domain, this.queue.size(), rq.getDClass(), rq.getTTL(), rq.getType());

            // Empty names are only logged; no reply is sent to the client.
            if (Lib.isEmpty(query.domain)) {

                this.logger.info("RH.r, Empty domain query, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.",
                        query.domain, this.queue.size(), rq.getDClass(), rq.getTTL(), rq.getType(), query.clientIp);

            } else if (isCanaryDomain(query)) {

                this.logger.debug("RH.r, Drop NX domain, {}", query.domain);
                MessageUtil.sendNxDomain(query);

            } else if (query.queryType == Type.HTTPS) {
                // HTTPS-type queries that reach this test get REFUSED before any bypass or local
                // check.
                this.logger.debug("RHr, REFUESD to Type 65, {} - {}.", query.clientIp, query.domain);
                MessageUtil.sendRefused(query);

            } else if (this.config.isBypassDomain(query.domain)) {
                this.logger.debug("RH.r, Found a bypass domain, {}", query.domain);
                // Bypass and local domains both go to the forwarder's three-argument forward with
                // opposite flags, skipping the relay and the caches checked further down.
                this.responder.forward(query, false, true);

            } else if (isLocalDomain(query)) {
                this.logger.debug("RH.r, Found a local domain, {}", query.domain);
                this.responder.forward(query, true, false);

            } else if (this.config.aQueryOnly && (query.queryType != Type.A && query.queryType != Type.AAAA)) {

                // With aQueryOnly set, every type other than A and AAAA is forwarded without
                // filtering.
                this.responder.forward(query);

            } else if (this.refusedTypes.isBitSet(query.queryType)) {

                // Types flagged in PolicyThread's bit set are answered with NXDOMAIN when
                // dropBlockedRequestType is on, and otherwise forwarded unfiltered.
                if (this.config.dropBlockedRequestType) {

                    this.logger.info("RH.r, Blocked request type! domain = {}, type = {}, ip = {}.", query.domain,
                            query.queryType, query.clientIp);
                    MessageUtil.sendNxDomain(query);

                } else {
                    this.logger.debug("RH.r, Bypass blocked request type, domain = {}, type = {}.", query.domain,
                            query.queryType);
                    this.responder.forward(query);
                }

            } else if (query.domain.startsWith(AppConstants.NSLOOKUP_HOST)) {
                // Answer the nslookup check domain with the relay's local IP.
                MessageUtil.sendAResponse(query, query.getLocalIp(), 60);
                this.logger.debug("RH.r, Domain redirection by nslookup domain for {}.", query.clientIp);

            } else {

                // RedirectRules lists domains that an earlier policy answer redirected; their
                // cached response, if still present, is replayed.
                Message messageFound = null;
                if (this.redirections.contains(query.domain)) {
                    this.logger.debug("RH.r, Redirected domain by server found, domain = {}.", query.domain);
                    messageFound = this.responseCache.getCachedMessage(query);
                }

                if (messageFound != null) {
                    this.logger.debug("RH.r, Response cache found for a redirected domain by server, domain = {}.",
                            query.domain);
                    MessageUtil.sendMessage(query, messageFound);

                } else if (this.serverHealth.hasTooManyErrors()) {
                    // When DnsBlockResolver reports too many errors, filtering is skipped and the
                    // query goes straight upstream.
                    this.logger.debug("RH.r, Bypass relaying as we can't reach any server, {}", query.domain);
                    this.responder.forward(query);

                } else {
                    // The query cache is keyed by domain and client IP, so one client's verdict
                    // doesn't apply to another client.
                    CacheEntry cachedEntry = QueryCache.getInstance().get(query.domain, query.clientIp);
                    if (cachedEntry != null) {
                        this.logger.debug("RH.r, Found a query cache, {}", cachedEntry.toString());
                        if (cachedEntry.dropped) {
                            MessageUtil.sendNxDomain(query);

                        } else if (cachedEntry.blocked) {
                            MessageUtil.replyWithServerIp(query);

                        } else {
                            this.responder.forward(query);
                        }

                    } else {
                        // With no cached verdict, the relay forwarder takes the query; a false
                        // return sends it upstream instead.
                        if (!this.queryResolver.forward(query)) {
                            this.logger.info("RH.r, We forward it as we counldn't process it with queryResolver.");
                            this.responder.forward(query);
                        }
                    }
                }
            }
        }
    }
}
