/*
 * Starts the relay service and its admin command classes as separate JVMs and checks exit codes,
 * console and log text, the stop file and who may use the admin port. Each test builds its own
 * Relay in try-with-resources, so close kills any process still running.
 */
package calrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/** Jobs R1, R11, R12 and A1: start, admin port, stop file and the admin command. */
class ServiceTest {

    /**
     * DNS on 15353 and the admin port on 19101; startAndWait reads dns_port, so its readiness
     * probe uses the same port.
     */
    static final String[] VALID = {"server=127.0.0.1", "token=ab12CD34", "local_dns=127.0.0.3",
            "listen_ip=127.0.0.2", "dns_port=15353", "local_port=19101"};

    @Test
    void invalidSettingsExitNonZero() throws Exception {
        // A token with a hyphen and an empty server each make Main exit with 255 within 20 s.
        // exitCode gives -999 if the service is still running, which also fails.
        try (Relay badToken = new Relay("server=127.0.0.1", "token=ab12-D34", "local_dns=127.0.0.3", "listen_ip=127.0.0.2");
             Relay noServer = new Relay("server=", "token=ab12CD34", "local_dns=127.0.0.3", "listen_ip=127.0.0.2")) {
            assertEquals(255, badToken.start().exitCode(20));
            assertEquals(255, noServer.start().exitCode(20));
            assertTrue(badToken.log().contains("Invalid config value!"));
        }
    }

    @Test
    void startAnswersDnsAndAdminCommands() throws Exception {
        try (Relay relay = new Relay(VALID)) {
            // A stop file created before start must be deleted at start-up, not obeyed.
            assertTrue(relay.file("stop.tmp").createNewFile());
            relay.startAndWait();
            assertTrue(relay.out().contains("CalroBex v2.9.2"));
            assertFalse(relay.file("stop.tmp").exists(), "a stale stop file is removed at start");
            assertTrue(relay.log().contains("M.dW, Starting CalroBex v2.9.2"));

            // Queries port 15353 directly. use-application-dns.net gets NXDOMAIN.
            SimpleResolver dns = new SimpleResolver("127.0.0.2");
            dns.setPort(15353);
            Message reply = dns.send(Message.newQuery(Record.newRecord(Name.fromString("use-application-dns.net."), Type.A, 1)));
            assertEquals(Rcode.NXDOMAIN, reply.getRcode());

            assertEquals("Still working.\nexit=0", relay.run("calrobex.NxAdmin", "ping"));
            assertEquals("Still working.\nexit=0", relay.run("calrobex.client.AdminClient", "ping"));
            assertEquals("2.9.2\nexit=0", relay.run("calrobex.NxAdmin", "version"));
            // An unknown command still exits 0, while two arguments print a usage line and exit
            // 255.
            assertEquals("Unknown command!\nexit=0", relay.run("calrobex.NxAdmin", "status"));
            assertEquals("java -cp lib/*; nxd.NxAdmin command\nexit=255", relay.run("calrobex.NxAdmin", "ping", "version"));
            assertEquals("Stopping server.\nexit=0", relay.run("calrobex.NxAdmin", "shutdown"));
            // After shutdown the service exits with 255, and a later ping prints ERR.
            assertEquals(255, relay.exitCode(20), "the admin server exits with -1");
            assertEquals("ERR\nexit=255", relay.run("calrobex.NxAdmin", "ping"));
        }
    }

    @Test
    void adminPortTakesCommandsFromThisMachineOnly() throws Exception {
        // another host: a network namespace behind a veth pair, 10.77.0.2 -> the relay at 10.77.0.1
        sh("ip netns add cbx-peer && ip link add cbx-relay type veth peer name cbx-peer netns cbx-peer"
                + " && ip addr add 10.77.0.1/24 dev cbx-relay && ip link set cbx-relay up"
                + " && ip -n cbx-peer addr add 10.77.0.2/24 dev cbx-peer && ip -n cbx-peer link set cbx-peer up");
        // The admin port listens on 10.77.0.1. A raw "/A ping" from the peer namespace must get no
        // output, while the local NxAdmin ping works. The namespace and link are deleted in
        // finally; ";" lets the second delete run even if the first fails.
        try (Relay relay = new Relay("server=127.0.0.1", "token=ab12CD34", "local_dns=127.0.0.3",
                "listen_ip=10.77.0.1", "dns_port=15353", "local_port=19111")) {
            relay.startAndWait();
            assertEquals("Still working.\nexit=0", relay.run("calrobex.NxAdmin", "ping"));
            assertEquals("", sh("ip netns exec cbx-peer bash -c 'exec 3<>/dev/tcp/10.77.0.1/19111 && echo \"/A ping\" >&3 && timeout 3 cat <&3'"));
        } finally {
            sh("ip netns del cbx-peer; ip link del cbx-relay");
        }
    }

    static String sh(String script) throws Exception {
        // Stderr is inherited and stdout is read to its end before waitFor; the exit status is
        // ignored.
        Process p = new ProcessBuilder("bash", "-c", script).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void stopFileStopsTheService() throws Exception {
        try (Relay relay = new Relay(VALID)) {
            relay.startAndWait();
            // A stop file created while the service runs makes it exit with 0 and log the reason.
            assertTrue(relay.file("stop.tmp").createNewFile());
            assertEquals(0, relay.exitCode(20));
            assertTrue(relay.log().contains("M.dW, Found a stop file. We exit!"));
        }
    }
}
