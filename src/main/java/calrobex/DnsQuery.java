/*
 * Wraps one UDP DNS request from parsing to reply, and is itself the ResolverListener that
 * receives the asynchronous answer. The constructor parses the raw bytes into a Message and takes
 * out the lowercase question name, the client address and the query type. RequestHandler2 then
 * routes the object, and the forwarders send its request with this object as the listener. The
 * filtering flag, shared with those callers, decides how receiveMessage reads the answer: as a
 * policy verdict that picks a redirect, NXDOMAIN, block reply or onward forward, or as a final
 * upstream answer to cache and return. randomizeId must run before a UDP send so that
 * receiveMessage can restore the client's transaction ID.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.SecureRandom;
import java.util.List;

import calrobex.dns.DnsForwarder;
import calrobex.dns.MessageUtil;
import calrobex.dns.QueryCache;
import calrobex.dns.RedirectRules;
import calrobex.dns.ResponseCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DnsQuery implements ResolverListener {

    private Logger logger = null;
    private DnsStatistics diagnostics = null;

    public DatagramSocket socket = null;
    public DatagramPacket packet = null;
    public byte[] requestBytes = null;
    /**
     * Bypass, redirection and cache lookups elsewhere use this normalized form of the question
     * name.
     */
    public String domain = null;
    public String clientIp = null;
    public Message request = null;
    /**
     * Numeric record type of the question, compared against Type constants such as Type.A.
     */
    public int queryType = 0;
    /**
     * Read by receiveMessage and handleException to pick the policy path; UpstreamResolver.resolve
     * and handleException clear it before an ordinary upstream send.
     */
    public boolean filtering = false;

    /**
     * Holds the client's ID only between randomizeId and receiveMessage; real IDs run from 0 to
     * 65535, so the -1 start value can't clash with one.
     */
    private int originalId = -1;

    /**
     * One generator shared by every DnsQuery; SecureRandom gives IDs that can't be worked out from
     * earlier ones.
     */
    private static final SecureRandom ID_RANDOM = new SecureRandom();

    public DnsQuery() {

    }

    /**
     * Parses the request up front, so a malformed packet fails here, inside QueryQueue.offer, and
     * never reaches a handler thread. Any exception is logged, together with the parsed message
     * when there is one, and rethrown.
     */
    public DnsQuery(DatagramSocket socket, DatagramPacket packet, byte[] requestBytes) throws IOException {

        this.logger = LoggerFactory.getLogger(this.getClass());
        this.diagnostics = DnsStatistics.getInstance();

        this.socket = socket;
        this.packet = packet;
        this.requestBytes = requestBytes;

        try {

            this.clientIp = this.packet.getAddress().getHostAddress();

            this.request = new Message(this.requestBytes);
            this.domain = this.request.getQuestion().getName().toString().replaceFirst("\\.$", "");
            // Counted only after the question name has been read, so packets with no readable
            // question are not counted.
            this.diagnostics.countQuery();
            this.domain = this.domain.toLowerCase();

            this.queryType = this.request.getQuestion().getType();

        } catch (Exception ex) {
            this.logger.error("RR, " + ex.toString());
            if (this.request != null) {
                this.logger.info("RR, " + this.request.toString());
            }
            throw ex;
        }
    }

    /**
     * Address the receiving socket is bound to; RequestHandler2 returns it as the A answer for the
     * nslookup check host.
     */
    public String getLocalIp() {
        return Lib.null2str(this.socket.getLocalAddress().getHostAddress());
    }

    /**
     * Only A queries are cached. With a null response an A query still counts as cacheable;
     * otherwise any rcode except NXDOMAIN and SERVFAIL qualifies, e.g. an A answer with REFUSED is
     * cached while an AAAA answer never is.
     */
    public static boolean shouldCacheResponse(DnsQuery query, Message response) {
        if (response == null)
            return (query.queryType == Type.A);
        int returnCode = response.getRcode();
        return (query.queryType == Type.A && returnCode != Rcode.NXDOMAIN && returnCode != Rcode.SERVFAIL);
    }

    /**
     * Called by the resolver with the answer for this query. A null message is ignored, so no
     * reply reaches the client from here.
     */
    public void receiveMessage(Object id, Message response) {

        if (response == null) {
            this.logger.debug("R.rM, It's a null message!");
            return;
        }

        // Puts back the client's ID saved by randomizeId so the client can match the reply to its
        // request. An ID of 0 is restored too; -1 means the ID was never swapped.
        if (this.originalId >= 0) {
            response.getHeader().setID(this.originalId);
        }

        // The response is a policy verdict: its first and second answer IPs, empty strings when
        // absent, pick one of five outcomes, tested in order.
        if (this.filtering) {
            List<String> ips = MessageUtil.getAnswerIps(response);
            String ip1st = "";
            if (ips.size() > 0) {
                ip1st = ips.get(0);
            }
            String ip2nd = "";
            if (ips.size() > 1) {
                ip2nd = ips.get(1);
            }

            // Redirect verdict: the second answer IP becomes a 60-second A answer, and the domain
            // is recorded in RedirectRules and ResponseCache so RequestHandler2 can reply from
            // cache next time. With only one answer IP, the empty string is passed as the address.
            if (ip1st.equals("127.100.100.102")) {
                this.logger.debug("R.rM, Redirecting for {}", this.domain);
                RedirectRules.getInstance().add(this.domain);

                Message message = MessageUtil.buildAResponse(this, ip2nd, 60);

                ResponseCache.getInstance().addResponse(this.domain, message);

                MessageUtil.sendMessage(this, message);

            } else if (MessageUtil.hasCnameRecord(response)) {

                this.logger.debug("R.rM, Redirecting with CNAME for {}", this.domain);

                try {
                    // replace the answers with a CNAME to the first A/AAAA record's name, followed by that record
                    Record[] recs = response.getSectionArray(Section.ANSWER);
                    // The TTL for the new CNAME is the minimum over all original answer records,
                    // taken before they are removed.
                    int minTtl = MessageUtil.minTtl(recs);
                    response.removeAllRecords(Section.ANSWER);
                    // Only the first A or AAAA record is kept; if there is none, the answer
                    // section ends up empty.
                    for (Record rec : recs) {
                        if (rec.getType() == Type.A || rec.getType() == Type.AAAA) {

                            Record cname = new CNAMERecord(this.request.getQuestion().getName(),
                                    this.request.getQuestion().getDClass(), minTtl, rec.getName());
                            response.addRecord(cname, Section.ANSWER);
                            response.addRecord(rec, Section.ANSWER);

                            break;
                        }
                    }

                } catch (Exception ex) {
                    // A failure here is logged, and the possibly partly rewritten response is
                    // still cached and sent below.
                    this.logger.error("R.rM, An error while removing signal string, {}", ex.toString());
                }

                RedirectRules.getInstance().add(this.domain);
                ResponseCache.getInstance().addResponse(this.domain, response);

                // forward the message with answers including CNAMEs
                MessageUtil.sendCopiedAnswers(this, response);

            } else if (response.getHeader().getRcode() == Rcode.NXDOMAIN) {
                // The NXDOMAIN outcome is stored in the query cache under this domain and client
                // before the NXDOMAIN reply goes out.
                this.logger.debug("R.rM, Sending NX message for {}", this.domain);
                QueryCache.getInstance().put(this.domain, this.clientIp, false, true);

                MessageUtil.sendNxDomain(this);

            } else if (!ip1st.equals("127.100.100.100")) {
                // Any other first IP, including the empty string of an answer with no addresses,
                // counts as a block: the block is cached for this domain and client, and the reply
                // comes from replyWithServerIp.
                this.logger.debug("R.rM, Sending block message for {}", this.domain);
                QueryCache.getInstance().put(this.domain, this.clientIp, true, false);

                MessageUtil.replyWithServerIp(this);

            } else {
                // With both flags false the entry marks a pass, so RequestHandler2 forwards repeat
                // queries from this client without a new policy lookup.
                QueryCache.getInstance().put(this.domain, this.clientIp, false, false);

                // The first answer IP is 127.100.100.100: the query is passed on.
                DnsForwarder.getInstance().forward(this);
            }

        } else {

            // Non-filtering path: the upstream answer goes back unchanged apart from the restored
            // ID, and is cached only when shouldCacheResponse allows.
            if (shouldCacheResponse(this, response)) {
                ResponseCache.getInstance().addResponse(this.domain, response);
            }

            // send back the message which may return just an error(Refused, ServFail, NxDomain)
            MessageUtil.sendMessage(this, response);
        }

    }

    /**
     * Called on a resolver failure. In filtering mode the policy lookup is abandoned: filtering is
     * cleared, so receiveMessage treats any later answer on this object as a plain upstream reply,
     * and the query is forwarded. Outside filtering mode the method only logs, and no reply is
     * sent from here.
     */
    @Override
    public void handleException(Object arg0, Exception exception) {

        System.out.println("R.hE, " + exception.toString());

        if (this.filtering) {

            if (exception.toString().contains("SocketTimeoutException")) {
                this.logger.error("R.hE, Socket timeout from a policy server! - {}", this.domain);
            }
            this.logger.info("R.hE, But we still go on with an upstream server.");

            this.filtering = false;
            DnsForwarder.getInstance().forward(this);

        } else {
            if (exception.toString().contains("SocketTimeoutException")) {
                this.logger.error("R.hE, Socket timeout from an upstream DNS server! - {}, {}", this.domain,
                        this.queryType);
            }
        }
    }

    /**
     * Swaps the request's transaction ID for a random one in 0..65535 and saves the old one for
     * receiveMessage; e.g. client ID 4660 goes out as a random value, and the answer is set back
     * to 4660. Call it once per send, because a second call would save the random ID as the
     * original.
     */
    public void randomizeId() {

        Header header = this.request.getHeader();
        this.originalId = header.getID();
        int transID = ID_RANDOM.nextInt(65536);
        header.setID(transID);
    }

}
