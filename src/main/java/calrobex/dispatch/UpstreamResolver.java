/*
 * Sends queries that need no policy filtering to their final resolver, through a lazily created
 * singleton. init builds three resolvers from Config: a UDP resolver over the local DNS servers,
 * one over the bypass servers, and a DoH resolver; if any of that throws, the process exits.
 * resolve clears filtering, answers from RedirectionMap or ResponseCache when it can, and
 * otherwise picks bypass, DoH or UDP, with the DnsQuery as the listener that receives the answer.
 */
package calrobex.dispatch;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionStage;

import calrobex.Config;
import calrobex.DnsQuery;
import calrobex.dns.MessageUtil;
import calrobex.dns.ResponseCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class UpstreamResolver {

    private static UpstreamResolver instance = null;

    private Logger logger = null;
    private Config config = null;

    private ExtendedResolver upstreamResolver = null;
    private ExtendedResolver bypassResolver = null;
    private DohResolver dohResolver = null;

    private final String cloudflareUri = "https://cloudflare-dns.com/dns-query";
    private final String googleUri = "https://dns.google/dns-query";

    private UpstreamResolver() {

        this.logger = LoggerFactory.getLogger(getClass());
        this.config = Config.getInstance();

        this.init();
    }

    public static UpstreamResolver getInstance() {
        if (instance == null) {
            instance = new UpstreamResolver();
        }
        return instance;
    }

    // Accepts "host" or "host:port"; returns null for any other form.
    private SimpleResolver createSimpleResolver(String server) throws UnknownHostException {

        if (server.contains(":") == false) {
            return new SimpleResolver(server);

        } else {
            String[] tokens = server.split(":");
            if (tokens.length == 2) {
                SimpleResolver resolver = new SimpleResolver(tokens[0]);
                resolver.setPort(Lib.safeParseInt(tokens[1]));
                return resolver;
            }
        }

        return null;
    }

    private ExtendedResolver createUpstreamResolver() throws UnknownHostException {

        String[] dnsServers = this.config.getLocalDnsServers();

        this.logger.info("NxR.cUR, Resolving DNS server, {}", Arrays.toString(dnsServers));

        List resolvers = new ArrayList();

        for (String ipPrt : dnsServers) {
            SimpleResolver simpleResolver = this.createSimpleResolver(ipPrt);
            if (simpleResolver != null) {
                this.logger.info("NxR.cUR, Adding an upstream resolver : {}.", simpleResolver.toString());
                resolvers.add(simpleResolver);
            }
        }

        // Servers that gave null are left out, and the one timeout from Config applies to the
        // whole set.
        ExtendedResolver extendedResolver = new ExtendedResolver((Resolver[]) resolvers.toArray(new SimpleResolver[0]));

        extendedResolver.setTimeout(this.config.dnsTimeout);

        return extendedResolver;
    }

    private ExtendedResolver createBypassResolver() throws UnknownHostException {

        String[] bypassDnsServers = this.config.getBypassDnsServers();

        this.logger.info("NxR.cBR, Resolving DNS server, {}", Arrays.toString(bypassDnsServers));

        List resolvers = new ArrayList();

        for (String ipPrt : bypassDnsServers) {
            SimpleResolver simpleResolver = this.createSimpleResolver(ipPrt);
            if (simpleResolver != null) {
                this.logger.info("NxR.cBR, Adding a bypass resolver : {}.", simpleResolver.toString());
                resolvers.add(simpleResolver);
            }
        }

        ExtendedResolver extendedResolver = new ExtendedResolver((Resolver[]) resolvers.toArray(new SimpleResolver[0]));

        extendedResolver.setTimeout(this.config.dnsTimeout);

        return extendedResolver;
    }

    private void init() {

        try {
            this.upstreamResolver = this.createUpstreamResolver();

            this.bypassResolver = this.createBypassResolver();

            // httpsDnsType 2 selects the Google endpoint, 3 selects the custom URL when one is
            // set, and anything else, including 3 with an empty URL, selects the Cloudflare
            // endpoint.
            if (this.config.httpsDnsType == 2) {
                this.dohResolver = new DohResolver(this.googleUri);

            } else if (this.config.httpsDnsType == 3 && Lib.isNotEmpty(this.config.httpsDnsUrl)) {
                this.dohResolver = new DohResolver(this.config.httpsDnsUrl);

            } else {
                // default cloudflare
                this.dohResolver = new DohResolver(this.cloudflareUri);
            }

            this.dohResolver.setTimeout(this.config.dnsTimeout);

            // POST sends the query in the HTTP request body.
            this.dohResolver.setUsePost(true);

            this.logger.info("NxR.cR, DoH URI template = " + this.dohResolver.getUriTemplate());

        } catch (Exception ex) {
            this.logger.error("NxR.cR, {}", ex.toString());

            // Any failure here ends the process with status -1.
            System.exit(-1);
        }
    }

    public Resolver getUpstreamResolver() {
        return this.upstreamResolver;
    }

    /**
     * Blocks the calling handler thread until the DoH call finishes. On success the answer takes
     * the request's ID and goes to receiveMessage; on failure whenComplete does nothing, get
     * throws, and the catch resends the request over UDP with the DnsQuery as the listener.
     */
    private void queryDoh(DnsQuery query) {

        try {
            CompletionStage<Message> f = this.dohResolver.sendAsync(query.request)
                    .whenComplete((answer, ex) -> {
                        if (ex == null) {
                            answer.getHeader().setID(query.request.getHeader().getID());
                            query.receiveMessage(null, answer);
                        }
                    });
            f.toCompletableFuture().get();

        } catch (Exception ex) {

            this.logger.error("NxR.dSA, " + ex.toString());
            this.logger.info("NxR.dSA, We try UDP/53.");

            // This fallback does not call randomizeId, so the request keeps its current ID.
            this.upstreamResolver.sendAsync(query.request, query);
        }
    }

    public void forward(DnsQuery query) {
        this.resolve(query, false, false);
    }

    /**
     * local keeps a query off DoH, and bypass routes it to the bypass servers; forward sets
     * neither.
     */
    public void resolve(DnsQuery query, boolean local, boolean bypass) {

        // Cleared so that receiveMessage returns the answer as is instead of reading it as a
        // policy verdict.
        query.filtering = false;

        if (query.queryType == Type.A || query.queryType == Type.AAAA) {

            String ip = RedirectionMap.getInstance().lookupIp(query.domain);
            if (LibNet.isValidIp(ip)) {
                if (query.queryType == Type.A) {
                    MessageUtil.sendAResponse(query, ip, 60);

                } else {
                    MessageUtil.sendAaaaResponse(query, "::ffff:" + ip, 60);
                }

                return;
            }
        }

        // A cached response takes precedence over every resolver, including the bypass servers.
        Message messageCached = ResponseCache.getInstance().getCachedMessage(query);
        if (messageCached != null) {
            this.logger.debug("NxR.sA, Response cache found for {}", query.domain);
            MessageUtil.sendMessage(query, messageCached);

        } else if (bypass) {

            this.logger.debug("NxR.sA, UDP/53 bypassing with {}", query.domain);

            this.bypassResolver.sendAsync(query.request, query);

        } else if (this.config.useHttpsDns && !local) {

            this.logger.debug("NxR.sA, We do DoH query for {}, httpsDnsType = {}.", query.domain,
                    this.config.httpsDnsType);

            this.queryDoh(query);

        } else {

            this.logger.debug("NxR.sA, We do UDP query for {}.", query.domain);

            // Randomize id for UDP query.
            query.randomizeId();

            // Only this UDP path swaps the ID; the DoH and bypass sends keep the client's ID.
            this.upstreamResolver.sendAsync(query.request, query);
        }
    }
}
