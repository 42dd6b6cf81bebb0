package calrobex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Test helper: runs the relay service and its commands in their own JVMs, as users start them,
 * with NX_HOME at a temporary copy of the shipped home/ resources.
 */
class Relay implements AutoCloseable {

    static final String CP = System.getProperty("java.class.path");
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /** The truststore the JVMs get, when set (see stubs/hosts.sh). */
    static String trustStore;

    final Path home;
    final Map<String, String> settings = new HashMap<>();
    Process process;

    /** A new NX_HOME whose cfg.properties holds the given "key=value" lines. */
    Relay(String... settings) throws IOException {
        home = Files.createTempDirectory("nxhome");
        copy(Paths.get("home"), home);
        Files.write(home.resolve("conf/cfg.properties"), Arrays.asList(settings));
        for (String kv : settings) this.settings.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        Files.write(home.resolve("conf/log4j.properties"), Arrays.asList(
                "log4j.rootLogger=DEBUG, rollingfile",
                "log4j.appender.rollingfile=org.apache.log4j.FileAppender",
                "log4j.appender.rollingfile.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.rollingfile.layout.ConversionPattern=%p [%t] %m%n"));
    }

    private static void copy(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    private ProcessBuilder java(String mainClass, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", CP));
        if (trustStore != null) cmd.addAll(1, Arrays.asList("-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("NX_HOME", home.toString());
        return pb;
    }

    /** Starts calrobex.Main with the given arguments; its output goes to NX_HOME/out.txt. */
    Relay start(String... args) throws IOException {
        process = java("calrobex.Main", args).redirectErrorStream(true)
                .redirectOutput(home.resolve("out.txt").toFile()).start();
        return this;
    }

    /** Starts the service and waits until its admin port and its DNS port answer. */
    Relay startAndWait() throws Exception {
        start();
        for (int i = 0; i < 100 && !run("calrobex.NxAdmin", "ping").startsWith("Still working."); i++) {
            if (!process.isAlive()) throw new IllegalStateException("relay exited: " + out());
            Thread.sleep(200);
        }
        String ip = settings.getOrDefault("listen_ip", "127.0.0.1");
        SimpleResolver dns = new SimpleResolver(ip.equals("0.0.0.0") ? "127.0.0.1" : ip);
        dns.setPort(Integer.parseInt(settings.getOrDefault("dns_port", "53")));
        dns.setTimeout(Duration.ofSeconds(1));
        for (int i = 0; i < 50; i++) {
            try {
                dns.send(Message.newQuery(Record.newRecord(Name.fromString("use-application-dns.net."), Type.A, 1)));
                break;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        return this;
    }

    /** Waits for the service to end and gives its exit code, or -999 when it still runs. */
    int exitCode(int seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -999;
    }

    /** Runs a command class to its end; gives its standard output followed by "exit=N". */
    String run(String mainClass, String... args) throws Exception {
        Process p = java(mainClass, args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return out + "exit=" + p.waitFor();
    }

    String out() throws IOException {
        return Files.readString(home.resolve("out.txt"));
    }

    String log() throws IOException {
        Path log = home.resolve("log/calrobex.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /** Writes a file under NX_HOME, e.g. conf/bypass.txt. */
    Relay write(String name, String... lines) throws IOException {
        Files.write(home.resolve(name), Arrays.asList(lines));
        return this;
    }

    File file(String name) {
        return home.resolve(name).toFile();
    }

    @Override
    public void close() {
        if (process != null) process.destroyForcibly();
    }
}
