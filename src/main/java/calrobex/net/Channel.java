/*
 * Line-oriented channel contract: connect, send and receive text lines, close.
 */
package calrobex.net;

// A line-based connection channel
public interface Channel {
    public boolean connect();
    public void close();
    public boolean send(String s);
    public String receive();
    public boolean isServer();
}
