/*
 * Command-line admin tool for the local admin listener. Each command opens a fresh TCP connection
 * to the configured listen address and local port, writes one line such as "/A ping", may read one
 * reply line, and then closes. main maps its single argument to shutdown, ping or a fixed version
 * print, and turns the result into console output and an exit code.
 */
package calrobex.client;

import com.jahastech.jahaslib.Lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import calrobex.Config;

public class AdminClient {
    // { Instance variables
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    private Config settings = null;
    // }

    // { Constructor
    public AdminClient() {
        settings = Config.getInstance();
    }
    // }

    // { Other methods
    private boolean connect() {
        try {
            String ip = "127.0.0.1";
            // A wildcard bind address is not a specific host to dial, so loopback is used instead.
            // AdminServer picks its bind address the same way, so both ends meet on the same IP
            // and port.
            if (!settings.listenIp.equals( "0.0.0.0" )) ip = settings.listenIp;

            socket = new Socket( InetAddress.getByName( ip ), settings.localPort );

            reader = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
            writer = new PrintWriter( new OutputStreamWriter( socket.getOutputStream()), true );
        } catch (Exception e) {
            // Any failure, such as a refused connection, is reported only as false, and callers
            // then skip sending.
            return false;        
        }
        return true;
    }

    private void disconnect() {
        try {
            if(reader != null) reader.close();
            if(writer != null) writer.close();
            if(socket != null) socket.close();
        } catch (Exception e) {}        
    }

    private boolean sendCommand( String command ) {
        if (!connect()) return false;

        try {
            writer.println( command );             
        } catch (Exception e) {
            System.out.println( "NA.s, " + e.toString() );
            return false;
        } finally {
            // Runs on both the success and the error path, so every command uses its own
            // short-lived connection.
            disconnect();
        }
        return true;
    }

    private String sendForReply( String command ) {
        if (!connect()) return null;

        String line = null;
        try {
            writer.println( command );
            // Only the first reply line is read. On a read error line stays null, which ping
            // treats as a failed check.
            line = reader.readLine();
        } catch (Exception e) {
            System.out.println( "NA.sR, " + e.toString() );
        }

        disconnect();            
        return line;        
    }

    public void shutdown() {
        if (sendCommand( "/A shutdown" )) {
            System.out.println( "Stopping server." );
        } else {
            System.out.println( "ERR" );
        }
    }

    public boolean ping() {
        String line = sendForReply( "/A ping" );
        // True only for an exact "/OK" reply; null or any other text counts as down.
        return ( Lib.isNotEmpty( line ) && line.equals( "/OK" ) );
    }

    public static void main( String[] args ) {
        if (args.length != 1) {
            System.out.println( "java -cp lib/*; nxd.NxAdmin command" );
            System.exit( -1 );
        }

        switch (args[0]) {
        case "shutdown":
            new AdminClient().shutdown();
            break;

        case "ping":
            if (new AdminClient().ping()) {
                System.out.println( "Still working." );
                // Exit code 0 for a live server and -1 otherwise lets scripts test the result.
                System.exit( 0 );
            } else {
                System.out.println( "ERR" );
                System.exit( -1 );
            }
            break;

        case "version":
            System.out.println( "2.9.2" );
            break;

        default:
            System.out.println( "Unknown command!" );
            break;
        }
    }
    // }

}
