/*
 * Sends one-line admin commands to the local server and turns the outcome into console output and
 * exit codes. Each command uses a new TCP connection. runCommand picks the command from its single
 * argument. shutdownServer goes through sendCommand, which only writes, and ping goes through
 * sendAndReceive, which writes and then reads one reply line. Both helpers call connect and
 * disconnect, which overwrite and close the shared socket, reader and writer fields, so one
 * instance should carry one command at a time.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class AdminClient {

    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;

    private Config config = null;

	public AdminClient() {
        config = Config.getInstance();
	}
	
    private boolean connect() {
        try {
            String serverIp = "127.0.0.1";
            if (!config.listenIp.equals("0.0.0.0"))
                serverIp = config.listenIp;

            socket = new Socket(
                InetAddress.getByName(serverIp), 
            	config.localPort);

            reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));

            writer = new PrintWriter(
            			new OutputStreamWriter(socket.getOutputStream()), true);

            return true;
        }
        catch (Exception e) {
            return false;
        }
    }	
	
    private void disconnect() {
        try {
            if (reader != null)
                reader.close();
            if (writer != null)
                writer.close();
            if (socket != null)
                socket.close();
        }
        catch (Exception ignore){}
    }
        
    // send admin command to server
    private boolean sendCommand(String message) {
    	// A true result means the connection opened and the line went to the PrintWriter.
    	// PrintWriter records I/O errors internally instead of throwing, so true does not confirm
    	// that the server read the command.
    	if (!connect())
    		return false;

    	try {
            writer.println(message);
		}
		catch (Exception e) {
            System.out.println("NA.s, "+e.toString());
			return false;
		}
    	finally {
    		disconnect();
    	}
        return true;
    }

    // send admin command to server and read one reply line
    private String sendAndReceive(String message) {
    	if (!connect())
    		return null;

    	String result = null;
    	try {
            writer.println(message);
            // readLine blocks until the server sends a line or closes. A close before any line, a
            // failed connect and an exception all return null, and ping then returns false.
            result = reader.readLine();
		}
		catch (Exception e) {
            System.out.println("NA.sR, "+e.toString());
		}

    	disconnect();

        return result;
    }
    
    // admin command for shutdown
    public void shutdownServer() {
    	if (sendCommand("/A shutdown")) {
            System.out.println("Stopping server.");
        }
        else {
            System.out.println("ERR");
        }
    }

    public boolean ping() {
        // The server is alive if it answers "/OK".
        String res = sendAndReceive("/A ping");
        if (Lib.isNotEmpty(res))
        	if (res.equals("/OK"))
        		return true;

        return false;
    }
        
    public static void runCommand(String[] args) {

        // Exactly one argument is required; otherwise usage is printed and the JVM exits with -1.
        if (args.length != 1) {
            System.out.println("java -cp lib/*; nxd.NxAdmin command");
            System.exit(-1);
        }

        switch (args[0]) {
            case "shutdown":
                new AdminClient().shutdownServer();
                break;
            // ping exits the JVM with 0 when the server answered /OK and -1 otherwise, so the
            // break below is never reached. The other commands return normally.
            case "ping": {
                if (new AdminClient().ping()) {
                    System.out.println("Still working.");
                    System.exit(0);
                }
                else {
                    System.out.println("ERR");
                    System.exit(-1);
                }
                break;
            }
            case "version":
                System.out.println("2.9.2");
                break;
            default:
                System.out.println("Unknown command!");
                break;
        }
    }
    
}
