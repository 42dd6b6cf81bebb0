package calrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs G1 to G4: the setup window, driven under Xvfb, with NX_HOME set by the build (pom.xml). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetupWindowTest {

    static final Path HOME = Paths.get(System.getenv("NX_HOME"));
    static gMain window;

    @BeforeAll
    static void open() throws Exception {
        new ProcessBuilder("rm", "-rf", HOME.toString()).start().waitFor();
        new ProcessBuilder("cp", "-r", "home", HOME.toString()).start().waitFor();
        Files.writeString(HOME.resolve("conf/cfg.default"), Files.readString(HOME.resolve("conf/cfg.default"))
                + "dns_port=53\nlocal_port=19115\n");
        Hosts.start("token ab12CD34");
        SwingUtilities.invokeAndWait(() -> window = new gMain());
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
    }

    @AfterAll
    static void close() throws Exception {
        if (window != null) SwingUtilities.invokeAndWait(window::dispose);
        new ProcessBuilder("net", "stop", "CalroBex").start().waitFor();
        Hosts.stop();
    }

    static JTextField field(String name) throws Exception {
        var f = gMain.class.getDeclaredField(name);
        f.setAccessible(true);
        return (JTextField) f.get(window);
    }

    static void type(String name, String text) throws Exception {
        JTextField f = field(name);
        SwingUtilities.invokeAndWait(() -> f.setText(text));
    }

    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Clicks a button of the window and gives the text of the message dialog it shows, closing it. */
    static String click(String text) throws Exception {
        AbstractButton b = button(window.getContentPane(), text);
        SwingUtilities.invokeLater(b::doClick);
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(w::dispose);
                    return String.valueOf(pane.getMessage()).trim();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog after " + text);
    }

    static void fill(String server, String token, String localDns, String listenIp) throws Exception {
        type("serverIpField", server);
        type("loginTokenField", token);
        type("localDnsField", localDns);
        type("listenIpField", listenIp);
    }

    @Test
    @Order(1)
    void opensWithTheSettings() throws Exception {
        assertEquals("CalroBex", window.getTitle());
        assertNotNull(window.getIconImage());
        assertTrue(Files.exists(HOME.resolve("conf/cfg.properties")), "defaults copied on first start");
        assertEquals("127.0.0.1", field("localDnsField").getText());
        assertEquals("0.0.0.0", field("listenIpField").getText());
    }

    @Test
    @Order(2)
    void saveRefusesInvalidInput() throws Exception {
        fill("127.0.0.1,300.1.1.1", "ab12CD34", "127.0.0.3", "127.0.0.15");
        assertEquals("Invalid server IP!", click("Save"));
        fill("127.0.0.1", "ab12CD3", "127.0.0.3", "127.0.0.15");
        assertEquals("Invalid login-token!", click("Save"));
        fill("127.0.0.1", "ab12CD34", "", "127.0.0.15");
        assertEquals("You need at least one local DNS server IP!", click("Save"));
        fill("127.0.0.1", "ab12CD34", "127.0.0.3,x", "127.0.0.15");
        assertEquals("Invalid local DNS server IP!", click("Save"));
        fill("127.0.0.1", "ab12CD34", "127.0.0.3", "localhost");
        assertEquals("Invalid listen IP!", click("Save"));
        assertEquals("Invalid listen IP!", click("Start"), "a refused save starts nothing");
    }

    @Test
    @Order(3)
    void saveWritesAndReloadsTheSettings() throws Exception {
        fill(" 127.0.0.1 ", "ab12CD34", "127.0.0.3", "127.0.0.15");
        type("localDomainField", "corp.lan");
        SwingUtilities.invokeAndWait(() -> button(window.getContentPane(), "Save").doClick());
        Properties p = new Properties();
        p.load(Files.newBufferedReader(HOME.resolve("conf/cfg.properties")));
        assertEquals("127.0.0.1|ab12CD34|127.0.0.3|corp.lan|127.0.0.15|0|0|0", String.join("|", p.getProperty("server"),
                p.getProperty("token"), p.getProperty("local_dns"), p.getProperty("local_domain"), p.getProperty("listen_ip"),
                p.getProperty("use_https_dns"), p.getProperty("use_https_query"), p.getProperty("run_mapper")));
        assertEquals("127.0.0.15", Config.getInstance().listenIp);
    }

    @Test
    @Order(4)
    void testPingsEveryServer() throws Exception {
        fill("127.0.0.1", "ab12CD34", "127.0.0.3", "127.0.0.15");
        assertEquals("Test succeed!", click("Test"));
        fill("127.0.0.1", "zz99ZZ99", "127.0.0.3", "127.0.0.15");
        assertEquals("Login error! IP = 127.0.0.1", click("Test"));
        fill("127.0.0.1,127.0.0.8", "ab12CD34", "127.0.0.3", "127.0.0.15");
        assertEquals("Connection error! IP = 127.0.0.8", click("Test"));
    }

    @Test
    @Order(5)
    void startAndStopTheService() throws Exception {
        fill("127.0.0.1", "ab12CD34", "127.0.0.3", "127.0.0.15");
        assertTrue(click("Start").contains("service was started successfully"));
        ProcessBuilder ping = new ProcessBuilder(Relay.JAVA, "-cp", Relay.CP, "calrobex.NxAdmin", "ping");
        assertEquals(0, ping.start().waitFor(), "the started service answers its admin port");
        assertTrue(click("Stop").contains("service was stopped successfully"));
        assertEquals(255, ping.start().waitFor());
    }
}
