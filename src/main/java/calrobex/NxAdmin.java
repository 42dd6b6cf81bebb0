/*
 * Command-line client that controls a running server through its local TCP port. main maps the
 * shutdown and ping arguments to text commands. Each command opens a fresh connection to
 * Config.localPort and writes one line; for ping it also reads one reply line before closing.
 * Config.getInstance in the constructor reads the configuration file, and the client takes the
 * address and port from it.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class NxAdmin {
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    private Config config = null;
    
    public NxAdmin() {
        config = Config.getInstance();        
    }
    
    private boolean openConnection() {
        try {
            String connectionIp = "127.0.0.1";
            if (!config.listenIp.equals("0.0.0.0")) {
                connectionIp = config.listenIp;
            }
        
            InetAddress addr = InetAddress.getByName(connectionIp);        
            socket = new Socket(addr, config.localPort);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Auto-flush is on, so println sends each command out at once.
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);        
        } catch (Exception ee) {
            // Any connect failure, such as nothing listening on the port, is reported as false
            // instead of being thrown.
            return false;
        }
            
        return true;
    }
    
    private void closeConnection() {
        try {
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.close();
            }
            
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
            
    }
    
    private boolean sendLine(String msg) {
        if (!openConnection())
            return false;        
        
        try {
            writer.println(msg);            
        } catch (Exception ee) {
            System.out.println("NA.s, " + ee.toString());
            return false;
        } finally {
            // The connection is closed in finally whether or not the write succeeded.
            closeConnection();
        }
        
        return true;
    }
    
    private String sendAndReadLine(String msg) {
        if (!openConnection())
            return null;
        
        String returnMsg = null;
        
        try {
            writer.println(msg);
            // Blocks until the server sends a line or closes the socket; no read timeout is set
            // here.
            returnMsg = reader.readLine();
        } catch (Exception ee) {
            System.out.println("NA.sR, " + ee.toString());
        }
        
        closeConnection();
        return returnMsg;
    }
    
    public void requestShutdown() {
        if (sendLine("/A shutdown")) {
            System.out.println("Stopping server.");            
        } else {
            System.out.println("ERR");
        }
    }
    
    public boolean ping() {
        String replyMsg = sendAndReadLine("/A ping");
        
        // Only an exact /OK reply counts as alive; a null from a failed connection or read gives
        // false.
        if (Lib.isNotEmpty(replyMsg) && replyMsg.equals("/OK")) {
            return true;
        }
        
        return false;
    }
    
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("java -cp lib/*; nxd.NxAdmin command");        
            System.exit(-1);
        }
        
        switch (args[0]) {
            case "shutdown":
                new NxAdmin().requestShutdown();
                break;
            case "version":
                System.out.println("2.9.2");
                break;
            case "ping":
                // Exits with status 0 on a successful ping and -1 otherwise, so scripts can test
                // the result.
                if (new NxAdmin().ping()) {
                    System.out.println("Still working.");
                    System.exit(0);
                } else {
                    System.out.println("ERR");
                    System.exit(-1);
                }
                
                break;
            default:
                System.out.println("Unknown command!");
                break;
        }
    }
}
