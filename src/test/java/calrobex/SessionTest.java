/*
 * Checks that the relay attaches a user to a client IP, learned from login lines on port 19002 or
 * from RADIUS accounting, and passes that user to the policy server with each query. The rules
 * block work.test.example only for three named users, so the answer shows whether a user was
 * attached. query_cache_ttl=0 turns off QueryCache lookups, so every query makes a new policy
 * request, and work reads the newest one.
 */
package calrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.util.RadiusClient;

/** Jobs R9 and R10: the login server and RADIUS accounting tell the relay who sits at an IP. */
class SessionTest {

    static Relay relay;

    @BeforeAll
    static void start() throws Exception {
        // Anyone without one of these three users gets the pass answer 192.0.2.10.
        Hosts.start("token ab12CD34", "blockpage 127.0.0.9", "block work.test.example alice",
                "block work.test.example bob", "block work.test.example carol");
        // Accounting arrives on port 18130 with the shared secret given here, and
        // radius_enable_logout lets a stop remove the session.
        relay = new Relay(RelayTest.with("listen_ip=127.0.0.2", "local_port=19102", "query_cache_ttl=0",
                "use_radius=1", "radius_acct_port=18130", "radius_shared_secret=s3cret", "radius_enable_logout=1")).startAndWait();
    }

    @AfterAll
    static void stop() throws Exception {
        relay.close();
        Hosts.stop();
    }

    /** Sends a login line to the login server of the relay at relayIp from the client IP. */
    static void login(String relayIp, String clientIp, String line) throws Exception {
        // The socket binds to clientIp as its local address, so the relay sees the login come from
        // that IP. Reading one byte waits for a reply or for the relay to close before the socket
        // is closed.
        try (Socket s = new Socket(InetAddress.getByName(relayIp), 19002, InetAddress.getByName(clientIp), 0);
             PrintWriter w = new PrintWriter(s.getOutputStream(), true)) {
            w.println(line);
            s.getInputStream().read();
        }
    }

    /** Asks relayIp for work.test.example from clientIp; gives the answer and the user the policy stand-in saw. */
    static String work(String relayIp, String clientIp) throws Exception {
        SimpleResolver dns = new SimpleResolver(relayIp);
        // Binding the resolver to clientIp makes the query come from that address.
        dns.setLocalAddress(new InetSocketAddress(clientIp, 0));
        Message m = dns.send(Message.newQuery(Record.newRecord(Name.fromString("work.test.example."), Type.A, 1)));
        List<String> seen = Hosts.policy.seen.stream().filter(s -> s.contains(".work.test.example")).collect(Collectors.toList());
        // Takes the newest matching request. The regex keeps the word between ". " and " -> ": a
        // record "N.work.test.example. U -> V" gives "U", and an empty word gives "user=".
        String last = seen.get(seen.size() - 1);
        return m.getSection(Section.ANSWER).stream().map(Record::rdataToString).collect(Collectors.joining(","))
                + " user=" + last.replaceAll(".*\\. (\\S*) -> .*", "$1");
    }

    static void account(int port, String secret, int status, String user, String ip) throws Exception {
        RadiusClient nas = new RadiusClient("127.0.0.2", secret);
        nas.setAcctPort(port);
        nas.setSocketTimeout(1000);
        nas.setRetryCount(1);
        AccountingRequest acct = new AccountingRequest(user, status);
        acct.addAttribute("Framed-IP-Address", ip);
        nas.account(acct);
        nas.close();
    }

    @Test
    void loginLinesMapClientIpToUser() throws Exception {
        assertEquals("192.0.2.10 user=", work("127.0.0.2", "127.0.0.21"));
        // A /CXL line carries the token, the user and the IP.
        login("127.0.0.2", "127.0.0.21", "/CXL ab12CD34 alice 127.0.0.21");
        assertEquals("127.0.0.9 user=alice", work("127.0.0.2", "127.0.0.21"));
        assertTrue(Hosts.asked("ab12cd34-2130706453.1.work.test.example") > 0, "the client IP travels in the relay name");

        // A /CXB line carries the user Base64-encoded.
        login("127.0.0.2", "127.0.0.24", "/CXB ab12CD34 " + Base64.getEncoder().encodeToString("bob".getBytes()) + " 127.0.0.24");
        assertEquals("127.0.0.9 user=bob", work("127.0.0.2", "127.0.0.24"));

        login("127.0.0.2", "127.0.0.23", "/CXL zz99ZZ99 alice 127.0.0.23");
        login("127.0.0.2", "127.0.0.23", "/CXL ab12CD34 alice");
        assertEquals("192.0.2.10 user=", work("127.0.0.2", "127.0.0.23"));
        assertEquals("192.0.2.10 user=", work("127.0.0.2", "127.0.0.22"));
    }

    @Test
    void userTravelsOverHttpsToo() throws Exception {
        try (Relay https = new Relay("server=127.0.0.1", "token=ab12CD34", "local_dns=127.0.0.3", "listen_ip=127.0.0.13",
                "local_port=19113", "query_cache_ttl=0", "use_https_query=1").startAndWait()) {
            // The user reaches the policy server when the policy is queried over HTTPS too.
            login("127.0.0.13", "127.0.0.26", "/CXL ab12CD34 alice 127.0.0.26");
            assertEquals("127.0.0.9 user=alice", work("127.0.0.13", "127.0.0.26"));
        }
    }

    @Test
    void radiusAccountingStartsAndStopsSessions() throws Exception {
        // A start sets the user for the IP, and an interim update replaces it. A wrong secret
        // throws and changes nothing, and a stop with logout enabled clears the user.
        account(18130, "s3cret", AccountingRequest.ACCT_STATUS_TYPE_START, "carol", "127.0.0.25");
        assertEquals("127.0.0.9 user=carol", work("127.0.0.2", "127.0.0.25"));
        account(18130, "s3cret", AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE, "alice", "127.0.0.25");
        assertEquals("127.0.0.9 user=alice", work("127.0.0.2", "127.0.0.25"));

        assertThrows(Exception.class, () -> account(18130, "wrong", AccountingRequest.ACCT_STATUS_TYPE_STOP, "alice", "127.0.0.25"));
        assertEquals("127.0.0.9 user=alice", work("127.0.0.2", "127.0.0.25"));

        account(18130, "s3cret", AccountingRequest.ACCT_STATUS_TYPE_STOP, "alice", "127.0.0.25");
        assertEquals("192.0.2.10 user=", work("127.0.0.2", "127.0.0.25"));
    }

    @Test
    void radiusStopKeepsSessionWhenLogoutIsOff() throws Exception {
        // Without radius_enable_logout, a stop leaves the user attached to the IP.
        try (Relay keep = new Relay(RelayTest.with("listen_ip=127.0.0.14", "local_port=19114", "query_cache_ttl=0",
                "use_radius=1", "radius_acct_port=18131", "radius_shared_secret=s3cret")).startAndWait()) {
            account(18131, "s3cret", AccountingRequest.ACCT_STATUS_TYPE_START, "carol", "127.0.0.27");
            account(18131, "s3cret", AccountingRequest.ACCT_STATUS_TYPE_STOP, "carol", "127.0.0.27");
            assertEquals("127.0.0.9 user=carol", work("127.0.0.14", "127.0.0.27"));
        }
    }
}
