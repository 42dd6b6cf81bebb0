package calrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import stub.PolicyServer;

/** Jobs R2 to R8, R13 and R14: the relay answering DNS through the policy-server stand-in. */
class RelayTest {

    /**
     * Settings shared by every relay built with with: the policy server address, the token that
     * the rules also start with, and the upstream addresses and domains used for local and bypass
     * names.
     */
    static final String[] BASE = {"server=127.0.0.1", "token=ab12CD34", "local_dns=127.0.0.3",
            "local_domain=corp.lan", "bypass_dns=127.0.0.5", "bypass_domain=bypass.example", "dns_port=53"};
    /**
     * The relay shared by the tests without their own; it is killed once, in stop.
     */
    static Relay udp;

    @BeforeAll
    static void start() throws Exception {
        // Each rule begins with its keyword. Block, redirect, cname and nxdomain each set the
        // verdict for one test domain, and any other name gets the pass answer 192.0.2.10.
        Hosts.start("token ab12CD34", "blockpage 127.0.0.9", "bq 16",
                "block blocked.test.example", "redirect redir.test.example 192.0.2.50",
                "cname alias.test.example www.test.example 192.0.2.60", "nxdomain gone.test.example");
        // The bypass and redirection files are written into the relay home before startAndWait, so
        // they are on disk when the service starts; local_port is the port that the ping inside
        // startAndWait reaches.
        udp = new Relay(with("listen_ip=127.0.0.2", "local_port=19102"))
                .write("conf/bypass.txt", "*.skip.test.example")
                .write("conf/redirection.txt", "fixed.test.example 192.0.2.77", "*.wild.test.example 192.0.2.78")
                .startAndWait();
    }

    @AfterAll
    static void stop() throws Exception {
        // Kills the shared relay first, then stops the policy server and the hosts script.
        udp.close();
        Hosts.stop();
    }

    /**
     * Appends extra settings after BASE. For example, BASE's 7 entries plus 2 extras give 9, with
     * the extras at indexes 7 and 8; Relay.settings keeps the last value given for a repeated key.
     */
    static String[] with(String... more) {
        String[] all = java.util.Arrays.copyOf(BASE, BASE.length + more.length);
        System.arraycopy(more, 0, all, BASE.length, more.length);
        return all;
    }

    /**
     * Gives the answer rdata as text, in section order: an A record gives its address, and a CNAME
     * gives its target with the trailing dot.
     */
    static List<String> answers(Message m) {
        return m.getSection(Section.ANSWER).stream().map(Record::rdataToString).collect(Collectors.toList());
    }

    static List<String> ask(String ip, String name, int type) throws Exception {
        return answers(Hosts.query(ip, name, type));
    }

    @Test
    void policyVerdictsOverDns() throws Exception {
        // One query per verdict: block gives the block page address, shown as an IPv4-mapped IPv6
        // address for AAAA; redirect gives the configured address; cname gives the target and then
        // its address.
        assertEquals(List.of("192.0.2.10"), ask("127.0.0.2", "allowed.test.example", Type.A));
        assertEquals(List.of("127.0.0.9"), ask("127.0.0.2", "blocked.test.example", Type.A));
        assertEquals(List.of("::ffff:127.0.0.9"), ask("127.0.0.2", "blocked.test.example", Type.AAAA));
        assertEquals(List.of("192.0.2.50"), ask("127.0.0.2", "redir.test.example", Type.A));
        assertEquals(List.of("www.test.example.", "192.0.2.60"), ask("127.0.0.2", "alias.test.example", Type.A));
        assertEquals(Rcode.NXDOMAIN, Hosts.query("127.0.0.2", "gone.test.example", Type.A).getRcode());
        // The policy server records each request as the relay name, which starts with the token in
        // lower case, followed by " -> " and the verdict.
        assertTrue(Hosts.policy.seen.stream().anyMatch(s -> s.matches("ab12cd34-2130706433\\.1\\.allowed\\.test\\.example\\..* -> pass")));

        // Verdicts are cached per domain and client; a redirect is served from the response cache.
        long asked = Hosts.asked(".redir.test.example") + Hosts.asked(".blocked.test.example") + Hosts.asked(".gone.test.example");
        // Each count is taken with a leading dot, so only names ending in that domain match. The
        // repeated queries must leave the sum unchanged.
        assertEquals(List.of("192.0.2.50"), ask("127.0.0.2", "redir.test.example", Type.A));
        assertEquals(List.of("127.0.0.9"), ask("127.0.0.2", "blocked.test.example", Type.A));
        assertEquals(Rcode.NXDOMAIN, Hosts.query("127.0.0.2", "gone.test.example", Type.A).getRcode());
        assertEquals(asked, Hosts.asked(".redir.test.example") + Hosts.asked(".blocked.test.example") + Hosts.asked(".gone.test.example"));
    }

    @Test
    void unfilteredNamesSkipThePolicy() throws Exception {
        // Names under local_domain, a bare single label, a reverse lookup and names under
        // bypass_domain are all sent to their own upstreams.
        assertEquals(List.of("192.0.2.20"), ask("127.0.0.2", "printer.corp.lan", Type.A));
        assertEquals(List.of("192.0.2.21"), ask("127.0.0.2", "nas", Type.A));
        assertEquals(List.of("printer.corp.lan."), ask("127.0.0.2", "5.1.168.192.in-addr.arpa", Type.PTR));
        assertEquals(List.of("192.0.2.99"), ask("127.0.0.2", "x.bypass.example", Type.A));
        // The name matches the bypass.txt pattern, so it resolves without a policy request; the
        // loop below checks this.
        assertEquals(List.of("192.0.2.10"), ask("127.0.0.2", "a.skip.test.example", Type.A));
        // Names in redirection.txt get their fixed address for both A and AAAA, and a "*." entry
        // covers any name below it.
        assertEquals(List.of("192.0.2.77"), ask("127.0.0.2", "fixed.test.example", Type.A));
        assertEquals(List.of("::ffff:192.0.2.77"), ask("127.0.0.2", "fixed.test.example", Type.AAAA));
        assertEquals(List.of("192.0.2.78"), ask("127.0.0.2", "b.wild.test.example", Type.A));
        // bq 16 from the policy poller: TXT is forwarded without filtering (drop_blocked_request_type=0)
        assertEquals(List.of("\"hello\""), ask("127.0.0.2", "txt.test.example", Type.TXT));
        // The zero counts must be checked before the loop below sends its names, because
        // "corp.lan" and "bypass.example" are substrings of "xcorp.lan" and "xbypass.example" and
        // would then match. ".nas." keeps its dots, so only the bare label counts.
        for (String name : List.of("corp.lan", ".nas.", "in-addr", "bypass.example", "skip.test", "txt.test")) {
            assertEquals(0, Hosts.asked(name), name);
        }
        // A name that only ends with the same letters as a local or bypass domain is filtered.
        for (String name : List.of("xcorp.lan", "xbypass.example")) {
            // The reply is ignored; only whether the name reached the policy server matters.
            Hosts.query("127.0.0.2", name, Type.A);
            assertTrue(Hosts.asked("." + name + ".") > 0, name);
        }
    }

    @Test
    void specialNamesAndCaches() throws Exception {
        // An HTTPS-type query is refused even for a passing name, and AppConstants.NSLOOKUP_HOST
        // is answered with the relay's own listen address.
        assertEquals(Rcode.REFUSED, Hosts.query("127.0.0.2", "allowed.test.example", Type.HTTPS).getRcode());
        assertEquals(List.of("127.0.0.2"), ask("127.0.0.2", AppConstants.NSLOOKUP_HOST, Type.A));
        // No reply arrives, so SimpleResolver gives up after the 8 seconds set in Hosts.query and
        // throws.
        assertThrows(java.io.IOException.class, () -> Hosts.query("127.0.0.2", ".", Type.NS), "a root query gets no answer");

        // The response cache counts the TTL down (dnsmasq gives 30 s).
        long first = Hosts.query("127.0.0.2", "ttl.test.example", Type.A).getSection(Section.ANSWER).get(0).getTTL();
        // After sleeping just over 2 s the remaining TTL must have dropped by at least 2: for
        // example 30 must become 28 or less, but stay above 0.
        Thread.sleep(2100);
        long later = Hosts.query("127.0.0.2", "ttl.test.example", Type.A).getSection(Section.ANSWER).get(0).getTTL();
        assertTrue(later <= first - 2 && later > 0, first + " then " + later);
    }

    @Test
    void backgroundPartsLog() throws Exception {
        String log = udp.log();
        assertTrue(log.contains("NP.r, Ping success! IP = 127.0.0.1"), log);
        assertTrue(log.contains("setBlockIp, blockIp = 127.0.0.9"), log);
        // Polls the log up to 75 times, one second apart, for the counter line. The loop ends
        // without failing on timeout, so only the housekeeping assertion below decides.
        for (int i = 0; i < 75 && !udp.log().contains("DS.f, udpCnt"); i++) Thread.sleep(1000);
        assertTrue(udp.log().contains("HM.r, Housekeeping"));
    }

    @Test
    void httpsPolicyDohUpstreamAndOptions() throws Exception {
        // local_dns answers nothing of test.example here: a pass answer can only come over DoH.
        try (Relay https = new Relay("server=127.0.0.1", "token=ab12CD34", "local_dns=127.0.0.5", "listen_ip=127.0.0.6",
                "local_port=19106", "use_https_query=1", "use_https_dns=1", "https_dns_type=3",
                "https_dns_url=https://127.0.0.4/dns-query", "min_cache_ttl=300", "a_query_only=1",
                "drop_blocked_request_type=1", "query_cache_ttl=2").startAndWait()) {
            // A pass answer over DoH must carry a TTL of at least 299, because min_cache_ttl=300
            // raises it and the countdown may take a second.
            Message pass = Hosts.query("127.0.0.6", "allowed.test.example", Type.A);
            assertEquals(List.of("192.0.2.10"), answers(pass));
            assertTrue(pass.getSection(Section.ANSWER).get(0).getTTL() >= 299, "min_cache_ttl");
            // With query_cache_ttl=2, the second blocked query comes from the verdict cache. After
            // 3.1 s, QueryCache.get treats the entry as expired: stored at t, it is checked at
            // t+3, and t < t+3-2 holds, so the policy server is asked again.
            long asked = Hosts.asked(".blocked.test.example");
            assertEquals(List.of("127.0.0.9"), ask("127.0.0.6", "blocked.test.example", Type.A));
            assertEquals(List.of("127.0.0.9"), ask("127.0.0.6", "blocked.test.example", Type.A));
            assertEquals(asked + 1, Hosts.asked(".blocked.test.example"), "the verdict is cached");
            Thread.sleep(3100);
            assertEquals(List.of("127.0.0.9"), ask("127.0.0.6", "blocked.test.example", Type.A));
            assertEquals(asked + 2, Hosts.asked(".blocked.test.example"), "the cached verdict expires after query_cache_ttl");
            // Redirect and nxdomain verdicts also come back when the policy is queried over HTTPS.
            assertEquals(List.of("192.0.2.50"), ask("127.0.0.6", "redir.test.example", Type.A));
            assertEquals(Rcode.NXDOMAIN, Hosts.query("127.0.0.6", "gone.test.example", Type.A).getRcode());
            // a_query_only forwards other types before the blocked-type rule would drop them
            assertEquals(List.of("\"hello\""), ask("127.0.0.6", "txt.test.example", Type.TXT));
            // No TXT name reaches the policy server.
            assertEquals(0, Hosts.asked("txt.test"));
        }
        // With drop_blocked_request_type=1 and without a_query_only, the same TXT query gets
        // NXDOMAIN instead of being forwarded.
        try (Relay drop = new Relay(with("listen_ip=127.0.0.7", "local_port=19107", "drop_blocked_request_type=1")).startAndWait()) {
            assertEquals(Rcode.NXDOMAIN, Hosts.query("127.0.0.7", "txt.test.example", Type.TXT).getRcode());
        }
    }

    @Test
    void unreachablePolicyAndDohFallBackToUdp() throws Exception {
        // Neither policy server address is reached and the DoH URL has no server. Each query must
        // still resolve through local_dns, and the log must show that relaying went on without a
        // policy server. Six different names keep any answer from coming out of a cache.
        try (Relay down = new Relay("server=127.0.0.8,127.0.0.12", "token=ab12CD34", "local_dns=127.0.0.3", "listen_ip=127.0.0.9",
                "local_port=19109", "use_https_dns=1", "https_dns_type=3", "https_dns_url=https://127.0.0.10/dns-query").startAndWait()) {
            for (int i = 0; i < 6; i++) {
                assertEquals(List.of("192.0.2.10"), ask("127.0.0.9", "n" + i + ".test.example", Type.A));
            }
            assertTrue(down.log().contains("RH.r, Bypass relaying as we can't reach any server"));
        }
    }

    @Test
    void connectivityTestExitCodes() throws Exception {
        PolicyServer no443 = new PolicyServer("127.0.0.11", Hosts.DIR.resolve("rules.txt").toString()).start(null, null);
        try (Relay ok = new Relay("server=127.0.0.1", "token=ab12CD34", "local_dns=127.0.0.3");
             Relay invalid = new Relay("server=127.0.0.1", "token=short", "local_dns=127.0.0.3");
             Relay unreachable = new Relay("server=127.0.0.8", "token=ab12CD34", "local_dns=127.0.0.3");
             Relay login = new Relay("server=127.0.0.1", "token=zz99ZZ99", "local_dns=127.0.0.3");
             Relay closed = new Relay("server=127.0.0.11", "token=ab12CD34", "local_dns=127.0.0.3")) {
            // Each -t outcome has its own message and exit code: 0 for success, 255 for the
            // invalid token "short", 254 for an unreachable server, 253 for a token the server
            // refuses, and 252 when port 443 is closed.
            assertEquals("Test succeed!\nexit=0", ok.run("calrobex.Main", "-t"));
            assertEquals("Invalid config values!\nexit=255", invalid.run("calrobex.Main", "-t"));
            assertEquals("Connection error! IP = 127.0.0.8\nexit=254", unreachable.run("calrobex.Main", "-t"));
            assertEquals("Login error! IP = 127.0.0.1\nexit=253", login.run("calrobex.Main", "-t"));
            assertEquals("TCP/443 port not open! IP = 127.0.0.11\nexit=252", closed.run("calrobex.Main", "-t"));
        } finally {
            // These relays only use run and never set process, so their close does nothing; the
            // extra policy server is stopped even if an assertion fails.
            no443.stop();
        }
    }
}
