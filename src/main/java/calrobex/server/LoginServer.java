/*
 * Runs a TCP listener on the alternate local port that turns one-line login messages into sessions
 * in the shared SessionStore. Each connection is read for a single line. "/CXL token user myIp"
 * carries the user name as plain text, and "/CXB" carries the same fields with the user name
 * Base64-encoded. A session keyed by the connecting socket's IP and holding the user name is added
 * only when the token matches the configured one. Nothing is ever written back to the client.
 */
package calrobex.server;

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

public class LoginServer extends Thread {
    // { Instance variables
    private Logger logger = null;
    private Config settings = null;
    private SessionStore sessions = null;
    // }

    // { Constructor
    public LoginServer() {
        setName( "LoL" );
        logger = LoggerFactory.getLogger( getClass() );
        settings = Config.getInstance();
        sessions = SessionStore.getInstance();
    }
    // }

    // { Other methods
    private boolean isValidToken( String token ) {
        // Compares with MessageDigest.isEqual, whose running time does not depend on where the
        // bytes first differ. A null token, or a configured token that is null or empty, always
        // fails.
        String expected = settings.token;
        if (token == null || expected == null || expected.isEmpty()) return false;
        return MessageDigest.isEqual( expected.getBytes( StandardCharsets.UTF_8 ), token.getBytes( StandardCharsets.UTF_8 ) );
    }

    /** Creates a login session. */
    private void createSession( String token, String user, String myIp, String cltIp ) {
        if (!isValidToken( token )) {
            logger.info( "LoL._dCx, Invalid token for {}, {}, {}.", user, cltIp, myIp );
            return;
        }
        // The key is the peer address seen on the socket, not the self-reported myIp, which is
        // only logged.
        sessions.addSession( cltIp, user );
        logger.info( "LoL._dCx, We created a login session for {}, {}, {}.", user, cltIp, myIp );
    }

    private void handleLogin( String line, String cltIp ) {
        // /CXL token user myIp
        String elts[] = line.replaceFirst( "/CXL ", "" ).trim().split( "\\s+" );
        // Any other field count, such as from a plain user name containing spaces, is ignored
        // without a log entry.
        if (elts.length != 3) return;

        String token = elts[0];
        String user = elts[1];
        String myIp = elts[2];

        createSession( token, user, myIp, cltIp );
    }

    private void handleBase64Login( String line, String cltIp ) {
        // /CXB token (Base64)user myIp
        String elts[] = line.replaceFirst( "/CXB ", "" ).trim().split( "\\s+" );
        if (elts.length != 3) return;

        String token = elts[0];
        String encoded_user = elts[1];
        String myIp = elts[2];

        // Base64 lets the user name carry spaces or non-ASCII text that would break the
        // space-separated format. The decoded bytes are read as UTF-8.
        byte[] decoded = Base64.decodeBase64( encoded_user.getBytes() );
        String user = new String( decoded, StandardCharsets.UTF_8 );

        createSession( token, user, myIp, cltIp );
    }

    private void handleClient( Socket socket ) {
        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            reader = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.UTF_8 ) );
            writer = new PrintWriter( new OutputStreamWriter( socket.getOutputStream(), StandardCharsets.UTF_8 ), true );

            // Only the first line is handled; the connection closes after it.
            String line = reader.readLine();
            if (line == null) return;
            logger.debug( "LoL.dCS, {}", line );

            String cltIp = socket.getInetAddress().getHostAddress();
            line = line.trim();
            if (line.startsWith( "/CXL " )) {
                handleLogin( line, cltIp );
            } else if (line.startsWith( "/CXB " )) {
                handleBase64Login( line, cltIp );
            }

        } catch ( Exception e ) {
            System.out.println( "LoL.dCS, dealCltSock: " + e );

        } finally {
            try {
                // Cleanup resources
                if (reader != null) reader.close();
                if (writer != null) writer.close();

                socket.close();
            } catch (Exception e) {}
        }
    }
    // }

    // { Overrides Thread.run()
    @Override
    public void run() {
        // CLIENT CONNECTION HANDLING
        ServerSocket listener = null;
        try {
            // Unlike the admin listener, this uses the listen IP as given, and a bind failure ends
            // only this thread, not the process.
            listener = new ServerSocket( settings.altLocalPort, 5, InetAddress.getByName( settings.listenIp ) );
        } catch ( Exception ex ) {
            System.out.println( "LoL.r, " + ex );
            return;
        }

        //noinspection InfiniteLoopStatement
        for (;;) {
            try {
                Socket sock = listener.accept();
                // The 2-second read timeout keeps a silent client from stalling the
                // single-threaded accept loop for longer than that.
                sock.setSoTimeout( 2000 );
                handleClient( sock );
            } catch ( Exception ex ) {
                System.out.println( "LoL.r, " + ex );
            }

        }
    }
    // }

}
