/*
 * Worker thread that takes DNS queries from a shared QueryQueue and decides how each one is
 * answered. run loops forever and sends each query down an ordered if-else chain. Empty names are
 * only logged; some names get an immediate NXDOMAIN, REFUSED or A reply; bypass and local names go
 * to forwardTo. With a_query_only set, types other than A and AAAA are forwarded before the
 * request-type filter is checked. Everything else goes through the redirect cache, the QueryCache
 * verdict or RelayQueryForwarder, with plain forwarding as the fallback. Which rule wins when
 * several match depends on the order of the checks.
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

class RequestHandler extends Thread {
    private QueryQueue packetSource = null;
    
    private Logger logger = null;
    private Config config = null;
    /**
     * Used only in debug log lines to tell handlers apart.
     */
    private int threadId = 0;
    
    private DnsForwarder forwarder = null;
    private RelayQueryForwarder queryResolver = null;
    private DnsBlockResolver serverMonitor = null;
    private RedirectRules domainRedirector = null;
    private ResponseCache redirectCache = null;
    private PolicyThread requestTypeFilter = null;
    
    public RequestHandler(int id, QueryQueue queue) {
        threadId = id;
        packetSource = queue;
        
        logger = LoggerFactory.getLogger(this.getClass());
        config  = Config.getInstance();
        
        forwarder = DnsForwarder.getInstance();
        queryResolver = RelayQueryForwarder.getInstance();
        serverMonitor = DnsBlockResolver.getInstance();
        domainRedirector = RedirectRules.getInstance();
        redirectCache = ResponseCache.getInstance();
        requestTypeFilter = PolicyThread.getInstance();        
    }

    /**************************************************************************/
    private boolean isLocalDomain(DnsQuery query) {
        // The configured local_domain list is checked first; the later tests catch names treated
        // as local whatever the configuration says.
        if (config.isLocalDomain(query.domain)) {
            return true;
        }
        
        if (query.domain.endsWith(".local")) {
            return true;
        }
        
        
        if (query.domain.endsWith(".localdomain")) {
            return true;
        }

        // A name with no dot, e.g. localhost or printer, counts as local.
        if (query.domain.indexOf('.') == -1) {
            // single-label names such as localhost
            return true;
        }
        
        // PTR queries for loopback and private addresses
        if (query.queryType == 12) {
            // For example 1.0.0.127.in-addr.arpa matches; these reverse-lookup tests apply only to
            // PTR queries, type 12.
            if (query.domain.endsWith(".127.in-addr.arpa")) {
                return true;
            }
            
            if (LibNet.isPtrForPrivateIp(query.domain)) {
                return true;
            }
        }

        return false;
    }

    private boolean isUseAppDnsDomain(DnsQuery query) {
        if (query.domain.equals("use-application-dns.net")) {
            return true;
        }

        return false;
    }
    
    /**************************************************************************/
    public void run() {
        while (true) {
            DnsQuery query = packetSource.takeQuery();
            // A null from the queue skips this pass so the loop keeps serving.
            if (query == null) {
                continue;
            }
                    
            Record question = query.request.getQuestion();
            logger.debug("RH.r, RH #{}, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}", 
                    threadId, 
                    query.domain, 
                    packetSource.size(), 
                    question.getDClass(), 
                    question.getTTL(), 
                    question.getType()
            );
            
            // This branch sends no reply, so the client gets no answer for a query with an empty
            // name.
            if (Lib.isEmpty(query.domain)) {
                /***********************/
                /*** ignore garbage  ***/
                /***********************/
                logger.info("RH.r, Empty domain query, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", 
                    query.domain, 
                    packetSource.size(), 
                    question.getDClass(), 
                    question.getTTL(), 
                    question.getType(),
                    query.clientIp
                );
            } else 
            if (isUseAppDnsDomain(query)) {
                /***********************/
                /*** NX domain       ***/
                /***********************/
                logger.debug("RH.r, Drop NX domain, {}", query.domain);
                // This exact name always gets NXDOMAIN; the check comes before the bypass and
                // local rules, so no configuration overrides it.
                MessageUtil.sendNxDomain(query);
            } else
            if (query.queryType == 65) {
                /***********************/
                /*** REFUSE Type.HTTPS ***/
                /***********************/
                logger.debug("RHr, REFUESD to Type 65, {} - {}.", query.clientIp, query.domain);
                // Type 65 is refused before the bypass and local checks, so even bypass names get
                // REFUSED for this type.
                MessageUtil.sendRefused(query);
            } else 
            if (config.isBypassDomain(query.domain)) {
                /***********************/
                /*** bypass domains  ***/
                /***********************/
                logger.debug("RH.r, Found a bypass domain, {}", query.domain);
                // Bypass is tested before local, so a name in both lists takes this path; the flag
                // pair passed differs from the local-domain call.
                forwarder.forwardTo(query, false, true);
            } else
            if (isLocalDomain(query)) {
                /***********************/
                /*** local domains   ***/
                /***********************/
                logger.debug("RH.r, Found a local domain, {}", query.domain);
                forwarder.forwardTo(query, true, false);
            } else 
            if (config.aQueryOnly && (query.queryType != Type.A) && (query.queryType != Type.AAAA)) {
                /***********************/
                /*** not a A query   ***/
                /***     a_query_only ***/
                /***********************/
                forwarder.forward(query);
            } else
            if (requestTypeFilter.isBitSet(query.queryType)) {
                /*****************************/
                /*** blocked request type! ***/
                /*****************************/
                if (config.dropBlockedRequestType == true) {
                    // A type flagged by PolicyThread.isBitSet gets NXDOMAIN when
                    // drop_blocked_request_type is set.
                    logger.info("RH.r, Blocked request type! domain = {}, type = {}, ip = {}.", query.domain, query.queryType, query.clientIp);
                    MessageUtil.sendNxDomain(query);
                } else {
                    logger.debug("RH.r, Bypass blocked request type, domain = {}, type = {}.", query.domain, query.queryType);
                    // Without the drop option, blocked types are forwarded unchanged and only
                    // logged at debug level.
                    forwarder.forward(query);
                }
            } else if (query.domain.startsWith("nslookup.nxfilter.org")) {
                /***********************/
                /*** nslookup domain ***/
                /***********************/
                MessageUtil.sendAResponse(query, query.getLocalIp(), 60);
                // Any name starting with this prefix is answered directly with the handler's local
                // IP and a TTL of 60.
                logger.debug("RH.r, Domain redirection by nslookup domain for {}.", query.clientIp);
            } else {
                // A redirect-cache hit is sent, and continue skips everything below; a cache miss
                // or a name that is not redirected falls through to the server path.
                if (domainRedirector.isRedirected(query.domain)) {
                    /***********************/
                    /*** block-redi      ***/
                    /***********************/
                    logger.debug("RH.r, Redirected domain by server found, domain = {}.", query.domain);
                    Message response = redirectCache.findResponse(query);
                    if (response != null) {
                        logger.debug("RH.r, Response cache found for a redirected domain by server, domain = {}.", query.domain);
                        MessageUtil.sendMessage(query, response);
                        continue;
                    }
                }

                // When the block resolver reports too many errors, queries are forwarded directly
                // without using the query cache or the relay.
                if (serverMonitor.hasTooManyErrors()) {
                    logger.debug("RH.r, Bypass relaying as we can't reach any server, {}", query.domain);
                    forwarder.forward(query);
                } else {
                    // Entries are looked up by domain and client IP; blocked is tested before
                    // redirected, and an entry that is neither is forwarded.
                    CacheEntry cached = QueryCache.getInstance().find(query.domain, query.clientIp);
                    if (cached != null) {
                        /***********************/
                        /*** Cache           ***/
                        /***********************/
                        logger.debug("RH.r, Found a query cache, {}", cached.toString());                           
                        if (cached.blocked) {
                            MessageUtil.sendNxDomain(query);
                        } else {
                            if (cached.redirected) {
                                MessageUtil.replyWithServerIp(query);
                            } else {
                                forwarder.forward(query);
                            }
                        }
                    } else {
                        /***********************/
                        /*** server relay    ***/
                        /***********************/
                        // relay the query.
                        if (queryResolver.resolve(query) == false) {
                            // resolve returning false means the relay did not handle the query, so
                            // plain forwarding is the last resort.
                            logger.info("RH.r, We forward it as we counldn't process it with queryResolver.");
                            forwarder.forward(query);                           
                        }
                    }
                }
            } 
        }
    }
    
}
