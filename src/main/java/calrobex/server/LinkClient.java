package calrobex.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import calrobex.Config;
import calrobex.net.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkClient implements Channel {
    // { Instance variables
    private static LinkClient instance = null;

    public static final boolean DEBUG = false;

    private Logger logger = null;
    private Config settings = null;
    private boolean connected = false;

    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    // }

    // { Constructors
    private LinkClient() {
        logger = LoggerFactory.getLogger( getClass() );
        settings = Config.getInstance();
    }

    public static LinkClient getInstance() {
        // Created on the first call; later calls return the same object and so share the same
        // connection.
        if (instance == null) instance = new LinkClient();
        return instance;
    }
    // }

    // { Channel implementation
    @Override
    public boolean connect() {
        // Repeated calls reuse an open link instead of opening a second socket.
        if (connected) return true;

        try {
            String ip = "127.0.0.1";
            if (!settings.listenIp.equals( "0.0.0.0" )) ip = settings.listenIp;

            socket = new Socket();
            // The connect attempt waits at most 2000 ms, so an absent listener fails quickly
            // instead of blocking.
            socket.connect( new InetSocketAddress( InetAddress.getByName( ip ), settings.localPort ), 2 * 1000 ); // 2 seconds timeout

            reader = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
            writer = new PrintWriter( new OutputStreamWriter( socket.getOutputStream()), true );
        } catch (Exception e) {
            logger.error( "LcT.o, {}", e.toString() );            
            return false;
        }

        connected = true;
        return true;
    }

    @Override
    public void close() {
        // Makes close a no-op when nothing is open, so send and receive can call it on any
        // failure.
        if (!connected) return;

        try {
            reader.close();
            writer.close();
            socket.close();
        } catch (Exception e) {}        
        connected = false;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    @Override
    public boolean send( String sCmd ) {
        logger.debug( sCmd );
        boolean isSuccess = true;
        try {
            // If this is called before connect, writer is null; the resulting exception is caught
            // and send returns false.
            writer.println( sCmd );
        } catch (Exception e) {
            logger.error( "LcT.pL, {}", e.toString() );

            isSuccess = false;
            close();
        }
        return isSuccess;
    }

    @Override
    public String receive() {
        String line = null;

        try {
            line = reader.readLine();
        } catch ( Exception ex ) {
            logger.error( "LcT.rL, {}", ex.toString() );
            close();
        }
       
        logger.debug( line );
        // A null result means end of stream or a read failure; after a failure the link is already
        // closed.
        return line;
    }
    // }
}
