package calrobex.server;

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

public class AdminServer extends Thread {
    // { Instance variables
    private Logger logger = null;
    private Config settings = null;
    // }

    // { Constructor
    public AdminServer() {
        setName( "LcL" );
        logger = LoggerFactory.getLogger( getClass() );
        settings = Config.getInstance();
    }
    // }

    // { Other methods
    private void handleCommand( String line, PrintWriter writer ) {
        if (line.startsWith( "/A shutdown" )) {
            logger.info( "LcL.dAC, shutting down system." );
            // Exits the JVM at once, so nothing after this runs and the client gets no reply.
            System.exit( -1 );
        }

        if (line.startsWith( "/A ping" )) writer.println( "/OK" );
    }

    private void handleClient( Socket socket ) {
        BufferedReader reader = null;
        PrintWriter writer = null;
        String line = null;
        try {
            // Admin commands are taken from this machine only.
            InetAddress peer = socket.getInetAddress();
            // Accepts a peer that is loopback or that matches an address of one of this host's
            // network interfaces. Returning here still runs the finally block, which closes the
            // socket.
            if (!peer.isLoopbackAddress() && NetworkInterface.getByInetAddress( peer ) == null) return;

            reader = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
            writer = new PrintWriter( socket.getOutputStream(), true );
            // Reads until the client closes the connection. If the client stays idle past the
            // 2-second timeout set in run, readLine throws and the catch below ends the session.
            while ( ( line = reader.readLine() ) != null ) {
                logger.debug( line );
                if (line.startsWith( "/A " )) {
                    handleCommand( line, writer );
                    continue;
                }
            }
        } catch ( Exception e ) {
            System.out.println( "LcL.dCS, " + e.toString() );           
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
        String ip = "127.0.0.1";
        if (!settings.listenIp.equals( "0.0.0.0" )) ip = settings.listenIp;

        ServerSocket listener = null;
        try {
            // Allows a backlog of 5 pending connections.
            listener = new ServerSocket( settings.localPort, 5, InetAddress.getByName( ip ) );
        } catch( Exception e ) {
            logger.error( "LcL.r, " + e );
            logger.error( "LcL.r, Couldn't bind to {}!", ip );
            System.exit( -1 );
            return;
        }

        //noinspection InfiniteLoopStatement
        for (;;) {
            try {
                Socket sock = listener.accept();
                // Clients are handled inline on this thread, so the timeout bounds how long one
                // idle client can hold up the next accept.
                sock.setSoTimeout( 2000 );
                handleClient( sock );
            } catch ( Exception e ) {
                System.out.println( "LcL.r, " + e.toString() );
            }

        }
    }
    // }

}
