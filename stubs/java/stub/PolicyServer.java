/*
 * Stand-in: a small working replacement of the remote policy server, written from what this
 * project's code sends and reads. It is no part of the product.
 *
 * On one IP it serves
 *  - UDP DNS, port 53: A queries for token[-clientIpAsLong].qtype.domain.<suffix> (the user name,
 *    if any, in a TXT record of the additional section), ping/start names and 1.block. names;
 *  - HTTPS, port 443 (only with a keystore): /resolve?name=&type=&uname= with the same answers as
 *    JSON (Status, AD, CD, Answer);
 *  - HTTP, port 80: /hxlistener?action=/NXR&token= with {"bq": bit string of blocked types}.
 * Verdicts come from a rules file, read again on each request:
 *   token ab12CD34                  the login token (any other token gets 127.100.100.1)
 *   blockpage 127.0.0.9             answer of 1.block. names
 *   bq 28 65                        blocked request types
 *   pass|block|nxdomain DOMAIN [USER]
 *   redirect DOMAIN IP [USER]
 *   cname DOMAIN TARGET IP [USER]
 * A rule matches a relay name whose domain part starts with DOMAIN and a dot (the suffix after
 * the domain is not fixed); the longest match wins, and a rule with USER only for that user.
 * A relay name that no rule matches passes.
 *
 * Usage: java -cp ... stub.PolicyServer IP RULES_FILE [KEYSTORE.p12 PASSWORD]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class PolicyServer {

    static final String PASS = "127.100.100.100", LOGIN_ERROR = "127.100.100.1",
            REDIRECT = "127.100.100.102", BLOCK = "127.100.100.200"; // any IP but 100 and 102 blocks

    final String ip;
    final String rulesFile;
    /** Each request as "name uname -> verdict", in order. */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<AutoCloseable> open = new ArrayList<>();

    public PolicyServer(String ip, String rulesFile) {
        this.ip = ip;
        this.rulesFile = rulesFile;
    }

    private List<String[]> rules() throws Exception {
        List<String[]> rules = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(rulesFile))) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) rules.add(line.split("\\s+"));
        }
        return rules;
    }

    private String setting(List<String[]> rules, String key) {
        for (String[] r : rules) if (r[0].equals(key) && r.length > 1) return r[1];
        return "";
    }

    /** The answer to an A query for name, from the rules. */
    Message decide(String name, String uname) throws Exception {
        List<String[]> rules = rules();
        Name qname = Name.fromString(name.endsWith(".") ? name : name + ".");
        Message m = Message.newQuery(Record.newRecord(qname, Type.A, DClass.IN));
        m.getHeader().setFlag(Flags.QR);
        String[] labels = qname.toString(true).toLowerCase().split("\\.");
        String rest = String.join(".", java.util.Arrays.copyOfRange(labels, 1, labels.length)) + ".";
        String verdict;
        String[] rule = null;

        if (!labels[0].split("-")[0].equalsIgnoreCase(setting(rules, "token"))) {
            verdict = "login-error";
            m.addRecord(new ARecord(qname, DClass.IN, 60, InetAddress.getByName(LOGIN_ERROR)), Section.ANSWER);
        } else if (rest.startsWith("ping.") || rest.startsWith("start.")) {
            verdict = "ping";
            m.addRecord(new ARecord(qname, DClass.IN, 60, InetAddress.getByName(PASS)), Section.ANSWER);
        } else if (rest.startsWith("1.block.")) {
            verdict = "blockpage";
            String page = setting(rules, "blockpage");
            if (!page.isEmpty()) m.addRecord(new ARecord(qname, DClass.IN, 60, InetAddress.getByName(page)), Section.ANSWER);
        } else if (labels.length > 2 && labels[1].matches("\\d+")) {
            String domain = rest.substring(labels[1].length() + 1);
            int best = -1;
            for (String[] r : rules) {
                int users = r[0].equals("redirect") ? 3 : r[0].equals("cname") ? 4 : 2; // index of the USER column
                if (!r[0].matches("pass|block|nxdomain|redirect|cname") || r.length < users || !domain.startsWith(r[1] + ".")) continue;
                if (r.length > users && !r[users].equals(uname)) continue;
                int score = 2 * r[1].length() + (r.length > users ? 1 : 0); // longest domain, then the user's own rule
                if (score > best) {
                    best = score;
                    rule = r;
                }
            }
            verdict = rule == null ? "pass" : rule[0];
            switch (verdict) {
                case "block":
                    m.addRecord(new ARecord(qname, DClass.IN, 60, InetAddress.getByName(BLOCK)), Section.ANSWER);
                    break;
                case "nxdomain":
                    m.getHeader().setRcode(Rcode.NXDOMAIN);
                    break;
                case "redirect":
                    m.addRecord(new ARecord(qname, DClass.IN, 60, InetAddress.getByName(REDIRECT)), Section.ANSWER);
                    m.addRecord(new ARecord(qname, DClass.IN, 60, InetAddress.getByName(rule[2])), Section.ANSWER);
                    break;
                case "cname":
                    Name target = Name.fromString(rule[2] + ".");
                    m.addRecord(new CNAMERecord(qname, DClass.IN, 60, target), Section.ANSWER);
                    m.addRecord(new ARecord(target, DClass.IN, 60, InetAddress.getByName(rule[3])), Section.ANSWER);
                    break;
                default:
                    m.addRecord(new ARecord(qname, DClass.IN, 60, InetAddress.getByName(PASS)), Section.ANSWER);
            }
        } else {
            verdict = "unknown";
            m.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        seen.add(name + " " + uname + " -> " + verdict);
        System.out.println("policy: " + name + " uname=" + uname + " -> " + verdict);
        return m;
    }

    private void serveDns() throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 53));
        open.add(socket);
        new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    Message q = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                    String uname = "";
                    for (Record r : q.getSection(Section.ADDITIONAL)) {
                        if (r instanceof TXTRecord) uname = String.join("", ((TXTRecord) r).getStrings());
                    }
                    Message a = decide(q.getQuestion().getName().toString(), uname);
                    a.getHeader().setID(q.getHeader().getID());
                    byte[] out = a.toWire();
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception e) {
                    if (!socket.isClosed()) System.out.println("policy: " + e);
                }
            }
        }, "policy-dns").start();
    }

    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            String[] p = kv.split("=", 2);
            map.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    @SuppressWarnings("unchecked")
    private void resolve(HttpExchange ex) throws java.io.IOException {
        try {
            Map<String, String> p = params(ex);
            Message m = decide(p.get("name"), p.getOrDefault("uname", ""));
            JSONObject j = new JSONObject();
            j.put("Status", m.getRcode());
            j.put("AD", false);
            j.put("CD", false);
            JSONArray answers = new JSONArray();
            for (Record r : m.getSection(Section.ANSWER)) {
                JSONObject a = new JSONObject();
                a.put("name", r.getName().toString());
                a.put("type", r.getType());
                a.put("TTL", r.getTTL());
                a.put("data", r.rdataToString());
                answers.add(a);
            }
            j.put("Answer", answers);
            reply(ex, j.toJSONString());
        } catch (Exception e) {
            System.out.println("policy: " + e);
            ex.sendResponseHeaders(500, -1);
        }
    }

    private void policy(HttpExchange ex) throws java.io.IOException {
        try {
            List<String[]> rules = rules();
            if (!params(ex).getOrDefault("token", "").equals(setting(rules, "token"))) {
                reply(ex, "{}");
                return;
            }
            StringBuilder bits = new StringBuilder();
            for (String[] r : rules) {
                for (int i = 1; r[0].equals("bq") && i < r.length; i++) {
                    int type = Integer.parseInt(r[i]);
                    while (bits.length() <= type) bits.append('0');
                    bits.setCharAt(type, '1');
                }
            }
            seen.add("bq -> " + bits);
            reply(ex, "{\"bq\":\"" + bits + "\"}");
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        }
    }

    /** Starts the DNS and HTTP listeners, and the HTTPS one when a keystore is given. */
    public PolicyServer start(String keystore, String password) throws Exception {
        serveDns();
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 10);
        http.createContext("/hxlistener", this::policy);
        http.start();
        open.add(() -> http.stop(0));
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 10);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/resolve", this::resolve);
            https.start();
            open.add(() -> https.stop(0));
        }
        return this;
    }

    public void stop() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    public static void main(String[] args) throws Exception {
        new PolicyServer(args[0], args[1]).start(args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
    }
}
