/*
 * Accepts login lines from a user interface over TCP and turns a correct token into a session. run
 * binds to listenIp on altLocalPort and handles one connection at a time, reading a single line. A
 * "/CXL" line carries a plain user ID and a "/CXB" line a Base64-encoded one, each followed by
 * password, user ID and timestamp. createSession compares the password with the configured token
 * and, on a match, records the user ID against the client's IP address in SessionStore. Nothing is
 * written back to the client.
 */
package calrobex.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import calrobex.Config;
import calrobex.SessionStore;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This Class listens to password and other information from the user interface
public class LoginListener extends Thread {
    private Logger log = null;
    private Config config = null;
    private SessionStore sessions = null;

    public LoginListener() {
        this.setName("LoginListener");
        this.log = LoggerFactory.getLogger(this.getClass());
        this.config = Config.getInstance();
        this.sessions = SessionStore.getInstance();
    }

    private void createSession(String passwd, String uid, String timestamp, String userIp) {
        // the password is the configured token.
        if (!MessageDigest.isEqual(this.config.token.getBytes(StandardCharsets.UTF_8),
                passwd.getBytes(StandardCharsets.UTF_8))) {
            return;
        }
        // The timestamp is only logged, never checked.
        this.sessions.addSession(userIp, uid);

        String s = "LoginListener._dealCxlogon, We created a login session for {}, {}, {}.";
        log.info(s, uid, userIp, timestamp);
    }

    private void handleLogin(String line, String userIp) {
        String login = line.replaceFirst("/CXL ", "").trim();

        // Exactly three whitespace-separated fields are required: "/CXL tok alice 42" passes,
        // while a user ID containing a space gives four fields and the line is dropped.
        String[] sa = login.split("\\s+");
        if (sa.length != 3) {
            return;
        }

        // [0].password, [1].userid, [2].timestamp
        createSession(sa[0], sa[1], sa[2], userIp);
    }

    private void handleEncodedLogin(String line, String userIp) {
        String login = line.replaceFirst("/CXB ", "").trim();

        String[] sa = login.split("\\s+");
        if (sa.length != 3) {
            return;
        }

        String passwd = sa[0];
        String uid = sa[1];
        String timestamp = sa[2];

        // decode user ID.
        uid = new String(Base64.decodeBase64(uid.getBytes()),
            StandardCharsets.UTF_8);

        // [0].password, [1].userid, [2].timestamp
        createSession(passwd, uid, timestamp, userIp);
    }

    // make sure all resources will be released.
    private void handleClient(Socket cltSock) {
        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            reader = new BufferedReader(new InputStreamReader(cltSock.getInputStream(), StandardCharsets.UTF_8));

            writer = new PrintWriter(new OutputStreamWriter(cltSock.getOutputStream(), StandardCharsets.UTF_8), true);
            // Only the first line is read; anything the client sends after it is ignored.
            String line = reader.readLine();
            if (line == null) {
                return;
            }

            // log only the command, the line carries the password
            log.debug("LoLdCS, {}", line.trim().split("\\s+")[0]);
            String userIp = cltSock.getInetAddress().getHostAddress();
            line = line.trim();

            if (line.startsWith("/CXL ")) {
                handleLogin(line, userIp);
            } else if (line.startsWith("/CXB ")) {
                handleEncodedLogin(line, userIp);
            }
        } catch (Exception e) {
            System.out.println("LoLr, dealCltSock: " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }

                if (writer != null) {
                    writer.close();
                }

                cltSock.close();
            } catch (Exception ioe) {
            }
        }
    }

    // make sure not listen on wrong IP address
    public void run() {
        ServerSocket servSock = null;

        try {
            InetAddress ip = InetAddress.getByName(this.config.listenIp);
            servSock = new ServerSocket(this.config.altLocalPort, 5, ip);
        } catch (Exception e) {
            System.out.println("LoLr, " + e);
            return;
        }

        while (true) {
            try {
                Socket cltSock = servSock.accept();
                cltSock.setSoTimeout(2000);

                handleClient(cltSock);
            } catch (Exception e) {
                System.out.println("LoLr, " + e);
            }
        }
    }
}
