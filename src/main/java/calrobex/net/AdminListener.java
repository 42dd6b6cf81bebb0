/*
 * Runs a TCP listener on the admin port that takes text commands from the local machine. run binds
 * once, then serves one client at a time on this thread, each with a 2-second read timeout.
 * handleClient drops connections whose peer is neither loopback nor an address of a local
 * interface, and passes every line starting with "/A " to handleCommand. "/A shutdown" ends the
 * whole process and "/A ping" is answered with "/OK"; other lines are ignored.
 */
package calrobex.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;

import calrobex.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This Class listens to local admin commands such as shutdown and ping
public class AdminListener extends Thread {
    private Logger log = null;
    private Config config = null;

    public AdminListener() {
        this.setName("LocalListener");
        this.log = LoggerFactory.getLogger(this.getClass());
        this.config = Config.getInstance();
    }

    private void handleCommand(String s, PrintWriter writer) {
        // Exits with status -1; nothing is written back to the client before the JVM stops.
        if (s.startsWith("/A shutdown")) {
            log.info("LLdAC, shutting down system.");
            System.exit(-1);
        }

        if (s.startsWith("/A ping")) {
            writer.println("/OK");
        }
    }

    // make sure all resources will be released.
    private void handleClient(Socket cltSock) {
        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            // admin commands are taken from this machine only.
            InetAddress peer = cltSock.getInetAddress();
            // getByInetAddress returns null when no local interface carries the peer address, so a
            // connection from another host is closed without reading anything.
            if (!peer.isLoopbackAddress() && NetworkInterface.getByInetAddress(peer) == null) {
                return;
            }

            reader = new BufferedReader(new InputStreamReader(cltSock.getInputStream()));

            writer = new PrintWriter(cltSock.getOutputStream(), true);
            String line = null;
            // Reading stops when the client closes its stream; an idle client hits the 2-second
            // timeout, whose exception ends the loop and closes the socket.
            while ((line = reader.readLine()) != null) {
                log.debug(line);
                if (line.startsWith("/A ")) {
                    handleCommand(line, writer);
                }
            }

        } catch (Exception e) {
            System.out.println("LLdCS, " + e.toString());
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
            String host = "127.0.0.1";
            if (!this.config.listenIp.equals("0.0.0.0")) {
                host =  this.config.listenIp;
            }
            InetAddress ip = InetAddress.getByName(host);
            // Backlog of 5 pending connections.
            servSock = new ServerSocket(this.config.localPort, 5, ip);

        } catch (Exception e) {
            log.error("LocalLister.run, " + e);
            log.error("You might not have 127.0.0.1 IP address on your system!");
            System.exit(-1);
            return;
        }

        while (true) {
            try {
                Socket cltSock = servSock.accept();
                // Clients are handled inline, so this timeout bounds how long one silent client
                // can hold up the next.
                cltSock.setSoTimeout(2000);

                handleClient(cltSock);
            } catch (Exception e) {
                System.out.println("LLr, " + e.toString());
            }
        }
    }
}
