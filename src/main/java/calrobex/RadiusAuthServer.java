/*
 * Extends tinyradius's RadiusServer and overrides only the accounting path and the two lookups the
 * base class asks for. Each accounting request is logged, may update the shared SessionStore, and
 * is then answered by the base class.
 */
package calrobex;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

/**
 * RADIUS accounting listener: a NAS's Accounting-Start and Interim-Update map the Framed-IP-Address
 * to the User-Name in SessionStore; Accounting-Stop drops that IP's session when
 * radius_enable_logout is on. No passwords are checked (accounting only).
 */
class RadiusAuthServer extends RadiusServer {

    private Logger logger = null;
    private Config config = null;
    private SessionStore sessions = null;

    public RadiusAuthServer(Main main) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.config = main.config;
        this.sessions = SessionStore.getInstance();
    }

    @Override
    public String getSharedSecret(InetSocketAddress client) {
        // One shared secret serves every NAS, whatever its address.
        return config.radiusSharedSecret;
    }

    @Override
    public String getUserPassword(String userName) {
        // Returning null gives the base class no password to check against.
        return null;
    }

    @Override
    public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client)
            throws RadiusException {
        String ip = request.getAttributeValue("Framed-IP-Address");
        String uname = request.getUserName();
        int status = request.getAcctStatusType();
        logger.debug("RS.a, status = {}, ip = {}, uname = {}, nas = {}", status, ip, uname, client);

        // Interim updates repeat the add, so a session is recorded even if its start was missed;
        // requests without an IP or user name change nothing.
        if (ip != null && uname != null && (status == AccountingRequest.ACCT_STATUS_TYPE_START
                || status == AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE)) {
            sessions.addSession(ip, uname);
            logger.info("RS.a, {} - {}, added into IP session dictionary.", ip, uname);

        } else if (ip != null && status == AccountingRequest.ACCT_STATUS_TYPE_STOP && config.radiusEnableLogout) {
            sessions.removeSession(ip);
            logger.info("RS.a, {} - {}, removed from IP session dictionary.", ip, uname);
        }

        // The base class builds the reply, so the NAS gets an answer whether or not the store
        // changed.
        return super.accountingRequestReceived(request, client);
    }
}
