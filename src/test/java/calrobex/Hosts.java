package calrobex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;

import stub.PolicyServer;

/**
 * Test helper: the upstream DNS servers of stubs/hosts.sh and, in this JVM, the policy-server
 * stand-in on 127.0.0.1 with the given rules.
 */
class Hosts {

    static final Path DIR = Paths.get("target/hosts").toAbsolutePath();
    static PolicyServer policy;

    static void start(String... rules) throws Exception {
        run("start");
        Files.write(DIR.resolve("rules.txt"), Arrays.asList(rules));
        policy = new PolicyServer("127.0.0.1", DIR.resolve("rules.txt").toString())
                .start(DIR.resolve("policy.p12").toString(), "changeit");
        Relay.trustStore = DIR.resolve("trust.p12").toString();
    }

    static void stop() throws Exception {
        if (policy != null) policy.stop();
        run("stop");
    }

    private static void run(String cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "stubs/hosts.sh", cmd, DIR.toString()).inheritIO();
        pb.environment().put("NO_POLICY", "1");
        if (pb.start().waitFor() != 0) throw new IllegalStateException("stubs/hosts.sh " + cmd + " failed");
    }

    /** How many requests the policy stand-in has seen for names holding the text. */
    static long asked(String text) {
        return policy.seen.stream().filter(s -> s.contains(text)).count();
    }

    /** Sends one query to the relay at ip:53 and gives the reply. */
    static Message query(String ip, String name, int type) throws Exception {
        SimpleResolver dns = new SimpleResolver(ip);
        dns.setTimeout(java.time.Duration.ofSeconds(8));
        return dns.send(Message.newQuery(Record.newRecord(Name.fromString(name.endsWith(".") ? name : name + "."), type, 1)));
    }

    static File dir(String name) {
        return DIR.resolve(name).toFile();
    }
}
