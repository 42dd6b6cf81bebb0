/*
 * Client side of the admin line protocol: one shared instance opens a TCP connection to the same
 * address and port that AdminListener binds, then sends and reads lines over it. connect must
 * succeed before send or receive, because until then the reader and writer are null and both calls
 * fail into their catch blocks. An I/O failure closes the connection, after which connect opens a
 * new socket.
 */
package calrobex.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import calrobex.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class sends and receives text lines over a socket to the configured
// address and admin port.
public class RemoteConnection implements Channel {
    private static RemoteConnection instance = null;
    public static final boolean ENABLED = false;

    private Logger log = null;
    private Config config = null;

    private boolean connected = false;
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;

    // A singleton class
    private RemoteConnection() {
        this.log = LoggerFactory.getLogger(this.getClass());
        this.config = Config.getInstance();
    }

    public static RemoteConnection getInstance() {
        if (instance == null) {
            instance = new RemoteConnection();
        }

        return instance;
    }

    public boolean isServer() {
        return false;
    }

    public boolean connect() {
        // Repeated calls reuse the open socket instead of opening another one.
        if (this.connected) {
            return true;
        }

        try {
            String host = "127.0.0.1";
            if (!this.config.listenIp.equals("0.0.0.0")) {
                host =  this.config.listenIp;
            }

            this.socket = new Socket();
            SocketAddress servAddr = new InetSocketAddress(InetAddress.getByName(host), this.config.localPort);
            // The connection attempt gives up after 2 seconds.
            this.socket.connect(servAddr, 2000);

            this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            this.writer = new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream()), true);

        } catch (Exception e) {
            log.error("LTo, {}", e.toString());
            return false;
        }

        this.connected = true;
        return true;
    }

    public void close() {
        if (!this.connected) {
            return;
        }

        try {
            this.reader.close();
            this.writer.close();
            this.socket.close();
        } catch (Exception e) {
        }

        // The flag is cleared even if a close call throws, so the next connect builds a new socket
        // and new streams.
        this.connected = false;
    }

    public boolean send(String s) {
        log.debug(s);
        try {
            // The writer was created with autoflush, so println sends the line at once.
            this.writer.println(s);
            return true;
        } catch (Exception e) {
            log.error("LTpL, {}", e.toString());
            close();

            return false;
        }
    }

    public String receive() {
        String result = null;

        try {
            // readLine returns null when the peer closes the stream, and a read error also yields
            // null after the connection is closed.
            result = this.reader.readLine();
        } catch (Exception e) {
            log.error("LTrL, {}", e.toString());
            close();
        }

        log.debug(result);

        return result;
    }
}
