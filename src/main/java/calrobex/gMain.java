/*
 * Builds the Swing setup window that edits the connection settings, saves them to the properties
 * config file, tests the configured servers, and runs the system net command to start or stop a
 * service named after the app. The constructor configures logging, gets the Config and
 * DnsBlockResolver singletons, builds the form and fills it from Config. Save, Test and Start each
 * run validateInputs and then write the form to the config file, so Test and Start act on what was
 * just saved and stop if validation or writing fails. Stop runs without validating. main picks a
 * look and feel and queues MainFrameLauncher on the event thread.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values typed or toggled in the form are stored nowhere until saveConfig writes them, because the
 * focus and action handlers for the fields and check boxes have empty bodies.
 */
public class gMain extends JFrame {
    static final long serialVersionUID = -4849910711247996356L;
    /**
     * Stays null until the constructor has configured log4j, so nothing may log before that point.
     */
    private Logger logger = null;
    /**
     * Shared Config singleton: it fills the form at start-up, saveConfig calls loadProperties on
     * it after a successful write, and testConnection reads its servers and HTTPS flag.
     */
    private Config settings = null;
    /**
     * Used only by testConnection, to ping each configured server.
     */
    private DnsBlockResolver resolver = null;
    private JButton saveButton;
    private JButton startButton;
    private JButton stopButton;
    private JButton testButton;
    private JCheckBox runMapperBox;
    private JCheckBox dnsOverHttpsBox;
    private JCheckBox queryOverHttpsBox;
    private JLabel serverIpLabel;
    private JLabel loginTokenLabel;
    private JLabel localDnsLabel;
    private JLabel localDomainLabel;
    private JLabel listenIpLabel;
    private JLabel runMapperLabel;
    private JLabel zeroIpHintLabel;
    private JLabel dnsOverHttpsLabel;
    private JLabel queryOverHttpsLabel;
    private JTextField listenIpField;
    private JTextField localDnsField;
    private JTextField localDomainField;
    private JTextField serverIpField;
    private JTextField loginTokenField;

    public gMain() {
        // The order matters: FilePaths.ensureConfigFiles runs before the log4j properties file is
        // read, and logging is set up before the logger is fetched and before Config.getInstance
        // is called, so messages logged after this point use the configured appenders.
        FilePaths.ensureConfigFiles();
        Properties props = LibFile.readProperties(FilePaths.log4jFile);
        // Replaces the File setting of the appender named rollingfile with FilePaths.logFile, so
        // the log location comes from FilePaths rather than from the properties file.
        props.setProperty("log4j.appender.rollingfile.File", FilePaths.logFile);
        PropertyConfigurator.configure(props);
        logger = LoggerFactory.getLogger(this.getClass());

        settings = Config.getInstance();
        resolver = DnsBlockResolver.getInstance();

        // initComponents must run before the setText calls below because it creates the fields; it
        // also sets the title to Setup, which the app name replaces a few lines later.
        initComponents();
        setResizable(false);

        serverIpField.setText(settings.server);
        loginTokenField.setText(settings.token);
        localDnsField.setText(settings.localDns);
        localDomainField.setText(settings.localDomain);
        listenIpField.setText(settings.listenIp);
        // Config booleans map directly onto the check boxes; saveConfig turns them back into
        // integer strings with Lib.bool2int.
        dnsOverHttpsBox.setSelected(settings.useHttpsDns);
        queryOverHttpsBox.setSelected(settings.useHttpsQuery);
        runMapperBox.setSelected(settings.runMapper);

        setTitle(FilePaths.readAppName());

        setIconImage((new ImageIcon(FilePaths.iconFile)).getImage());

    }

    /**
     * Creates every widget, attaches listeners, lays the widgets out with GroupLayout and calls
     * pack. The listen IP field gets only a focus listener, with no action listener, and the two
     * HTTPS check boxes get action listeners but no text of their own.
     */
    private void initComponents() {

        serverIpField = new JTextField();
        loginTokenField = new JTextField();
        serverIpLabel = new JLabel();
        loginTokenLabel = new JLabel();
        testButton = new JButton();
        startButton = new JButton();
        stopButton = new JButton();
        saveButton = new JButton();
        localDnsLabel = new JLabel();
        localDomainLabel = new JLabel();
        localDomainField = new JTextField();
        localDnsField = new JTextField();
        listenIpLabel = new JLabel();
        runMapperLabel = new JLabel();
        listenIpField = new JTextField();
        runMapperBox = new JCheckBox();
        zeroIpHintLabel = new JLabel();
        dnsOverHttpsLabel = new JLabel();
        dnsOverHttpsBox = new JCheckBox();
        queryOverHttpsLabel = new JLabel();
        queryOverHttpsBox = new JCheckBox();

        // Closing this window exits the whole JVM, not just the frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Setup");
        setLocation(new Point(50, 50));

        serverIpField.setBorder(BorderFactory.createEtchedBorder());
        // Each listener object is given this frame; the matching on… handlers below are the
        // frame's side of these hooks.
        serverIpField.addFocusListener(new ServerIpFocusLostListener(this));
        serverIpField.addActionListener(new ServerIpActionListener(this));

        loginTokenField.setBorder(BorderFactory.createEtchedBorder());
        loginTokenField.addFocusListener(new LoginTokenFocusLostListener(this));
        loginTokenField.addActionListener(new LoginTokenActionListener(this));

        serverIpLabel.setText("Server IP");

        loginTokenLabel.setText("Login Token");

        testButton.setText("Test");
        testButton.addActionListener(new TestActionListener(this));

        startButton.setText("Start");
        startButton.addActionListener(new StartActionListener(this));

        stopButton.setText("Stop");
        stopButton.addActionListener(new StopActionListener(this));

        saveButton.setText("Save");
        saveButton.addActionListener(new SaveActionListener(this));

        localDnsLabel.setText("Local DNS");

        localDomainLabel.setText("Local Domain");

        localDomainField.setBorder(BorderFactory.createEtchedBorder());
        localDomainField.addFocusListener(new LocalDomainFocusLostListener(this));
        localDomainField.addActionListener(new LocalDomainActionListener(this));

        localDnsField.setBorder(BorderFactory.createEtchedBorder());
        localDnsField.addFocusListener(new LocalDnsFocusLostListener(this));
        localDnsField.addActionListener(new LocalDnsActionListener(this));

        listenIpLabel.setText("Listen IP");

        runMapperLabel.setText("Run Mapper");

        listenIpField.setBorder(BorderFactory.createEtchedBorder());
        listenIpField.addFocusListener(new ListenIpFocusLostListener(this));

        // The check box carries the descriptive text, while runMapperLabel supplies the row title
        // in the label column.
        runMapperBox.setText("Sending Active Directory username");
        runMapperBox.addActionListener(new RunMapperActionListener(this));

        zeroIpHintLabel.setText("0.0.0.0 = All IP");

        dnsOverHttpsLabel.setText("DNS Over HTTPS");

        // This box and the query-over-HTTPS box show no text; their meaning comes only from the
        // labels placed beside them.
        dnsOverHttpsBox.addActionListener(new DnsOverHttpsActionListener(this));

        queryOverHttpsLabel.setText("Query Over HTTPS");

        queryOverHttpsBox.addActionListener(new QueryOverHttpsActionListener(this));

        // Horizontal layout: a 25-pixel left gap, then the right-aligned label column and the
        // field column placed in parallel, not one after the other. The fields are pushed right by
        // fixed gaps (64, then 51 for local DNS or a related gap for the rest), so a change in
        // label width does not move them. Text fields are fixed at 220 pixels, except listen IP at
        // 124 with the hint beside it. Below, a right-aligned row holds Save, Test, Start and
        // Stop.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(25, 25, 25)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(64, 64, 64)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(51, 51, 51)
                                        .addComponent(localDnsField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(localDomainField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(listenIpField, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(zeroIpHintLabel))
                                        .addComponent(dnsOverHttpsBox)
                                        .addComponent(runMapperBox)
                                        .addComponent(queryOverHttpsBox))
                                .addComponent(serverIpField, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                                .addComponent(loginTokenField, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)))))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(serverIpLabel)
                        .addComponent(queryOverHttpsLabel)
                        .addComponent(loginTokenLabel)
                        .addComponent(localDnsLabel)
                        .addComponent(localDomainLabel)
                        .addComponent(listenIpLabel)
                        .addComponent(dnsOverHttpsLabel)
                        .addComponent(runMapperLabel)))
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(testButton, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(startButton, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(stopButton, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap(48, Short.MAX_VALUE))
        );
        // Vertical layout: one row per label and field in the order server IP, login token, local
        // DNS, local domain, listen IP, DNS over HTTPS, query over HTTPS, run mapper, then the
        // button row after a gap of at least 12 that can stretch. Most rows align on the baseline,
        // but the DNS over HTTPS row aligns its tops.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(17, 17, 17)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(serverIpLabel)
                        .addComponent(serverIpField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(loginTokenLabel)
                        .addComponent(loginTokenField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(localDnsLabel)
                        .addComponent(localDnsField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(14, 14, 14)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(localDomainField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(localDomainLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(listenIpField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(zeroIpHintLabel))
                        .addComponent(listenIpLabel, GroupLayout.Alignment.TRAILING))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(dnsOverHttpsLabel)
                        .addComponent(dnsOverHttpsBox))
                        .addGap(7, 7, 7)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(queryOverHttpsLabel)
                        .addComponent(queryOverHttpsBox))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(runMapperLabel)
                        .addComponent(runMapperBox))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(testButton)
                        .addComponent(startButton)
                        .addComponent(stopButton)
                        .addComponent(saveButton))
                        .addContainerGap())
        );

        // Sizes the frame to the layout's preferred size; setResizable(false) in the constructor
        // then keeps it at that size.
        pack();
    }

    /**
     * This and the other field and check box handlers have empty bodies, so editing a field or
     * toggling a box has no effect until a button triggers saveConfig.
     */
    final void onServerIpAction(ActionEvent evt) {
    }

    final void onLoginTokenAction(ActionEvent evt) {
    }

    final void onServerIpFocus(FocusEvent evt) {
    }

    final void onLoginTokenFocus(FocusEvent evt) {
    }

    /**
     * saveConfig already reports a validation or write failure in a dialog, so its result is not
     * needed here.
     */
    final void onSaveClicked(ActionEvent evt) {
        saveConfig();
    }

    final void onStopClicked(ActionEvent evt) {
        // Stops the service named by FilePaths.readAppName through the net command and shows the
        // value Lib.systemOutput returns; nothing is validated or saved first.
        JOptionPane.showMessageDialog(this, Lib.systemOutput(new String[]{"net", "stop", FilePaths.readAppName()}));
    }

    final void onStartClicked(ActionEvent evt) {
        // Saving first makes sure the config file holds the form's current values before the start
        // command runs; if validation or the write fails, the service is not started.
        if (!saveConfig()) {
            return;
        }

        JOptionPane.showMessageDialog(this, Lib.systemOutput(new String[]{"net", "start", FilePaths.readAppName()}));
    }

    final void onTestClicked(ActionEvent evt) {
        // testConnection reads settings rather than the form fields, so the form must be saved
        // before the test for the test to use what is on screen.
        if (!saveConfig()) {
            return;
        }

        testConnection();
    }

    final void onLocalDnsAction(ActionEvent evt) {
    }

    final void onLocalDnsFocus(FocusEvent evt) {
    }

    final void onLocalDomainAction(ActionEvent evt) {
    }

    final void onLocalDomainFocus(FocusEvent evt) {
    }

    final void onListenIpFocus(FocusEvent evt) {
    }

    final void onRunMapperAction(ActionEvent evt) {
    }

    final void onDnsOverHttpsAction(ActionEvent evt) {
    }

    final void onQueryOverHttpsAction(ActionEvent evt) {
    }

    /**
     * Splits on commas and trims each part before checking it. Java's split drops trailing empty
     * parts, so an input ending in a comma is checked without that last empty part, while a
     * leading or doubled comma leaves an empty part that is passed to LibNet.isValidIp.
     */
    private boolean isValidIpList(String s) {
        String[] ips = s.split(",");
        for (String ip : ips) {
            if (!LibNet.isValidIp(ip.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the fields in form order and stops at the first failure, showing a message and moving
     * focus to that field. Only the server IP and login token are trimmed in the field itself.
     * Local DNS parts are trimmed only while checking, so spaces around commas are saved as typed.
     * Listen IP is checked without trimming, and the local domain is not checked.
     */
    private boolean validateInputs() {
        // Writing the trimmed text back makes the saved value match what the user sees in the
        // field.
        serverIpField.setText(serverIpField.getText().trim());
        loginTokenField.setText(loginTokenField.getText().trim());
        if (!isValidIpList(serverIpField.getText())) {
            JOptionPane.showMessageDialog(this, "Invalid server IP!");
            serverIpField.requestFocus();
            return false;
        }
        if (!Config.isValidToken(loginTokenField.getText())) {
            JOptionPane.showMessageDialog(this, "Invalid login-token!");
            loginTokenField.requestFocus();
            return false;
        }
        // The empty check comes first so an empty local DNS field gets its own message before the
        // list check runs.
        if (Lib.isEmpty(localDnsField.getText())) {
            JOptionPane.showMessageDialog(this, "You need at least one local DNS server IP!");
            localDnsField.requestFocus();
            return false;
        }
        if (!isValidIpList(localDnsField.getText())) {
            JOptionPane.showMessageDialog(this, "Invalid local DNS server IP!");
            localDnsField.requestFocus();
            return false;
        }
        // Unlike the server and local DNS fields, listen IP takes one address, not a
        // comma-separated list.
        if (!LibNet.isValidIp(listenIpField.getText())) {
            JOptionPane.showMessageDialog(this, "Invalid listen IP!");
            listenIpField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Reads the current config file and overwrites only the eight keys the form owns, so other
     * keys already present are kept. The check boxes are stored as the strings that Lib.bool2int
     * produces. settings.loadProperties is called only after a successful write, so a failed save
     * leaves settings as they were.
     */
    private boolean saveConfig() {
        if (!validateInputs()) {
            return false;
        }
        logger.debug("Saving config.");
        Properties props = LibFile.readProperties(FilePaths.configFile);

        props.put("server", serverIpField.getText());
        props.put("token", loginTokenField.getText());
        props.put("local_dns", localDnsField.getText());
        props.put("local_domain", localDomainField.getText());
        props.put("listen_ip", listenIpField.getText());
        props.put("use_https_dns", Lib.bool2int(dnsOverHttpsBox.isSelected()) + "");
        props.put("use_https_query", Lib.bool2int(queryOverHttpsBox.isSelected()) + "");
        props.put("run_mapper", Lib.bool2int(runMapperBox.isSelected()) + "");

        if (!LibFile.writeProperties(FilePaths.configFile, props)) {
            JOptionPane.showMessageDialog(this, "Couldn't save the config values! Might be a permission problem.");
            return false;
        }

        settings.loadProperties();
        return true;
    }

    /**
     * When query over HTTPS is on, it first calls Main.installSslContext; any exception from that
     * call is discarded and the test goes on. It then pings each server from settings.getServers
     * in order using the ping host name, and stops at the first connection or login error, naming
     * that server in the message. Success is shown only after every server has been tried. Results
     * other than those two errors count as passing, and an empty server list goes straight to
     * success.
     */
    public void testConnection() {
        if (settings.useHttpsQuery) {
            try {
                Main.installSslContext();
            } catch (Exception ex) {
            }
        }
        // With servers A and B, a login error from A shows the login message for A and B is never
        // pinged.
        for (String serverIp : settings.getServers()) {
            int result = resolver.pingDomain(serverIp, AppConstants.PING_HOST);
            if (result == DnsBlockResolver.CONNECTION_ERROR) {
                JOptionPane.showMessageDialog(this, "Connection error! IP = " + serverIp);
                return;
            } else if (result == DnsBlockResolver.LOGIN_ERROR) {
                JOptionPane.showMessageDialog(this, "Login error! IP = " + serverIp);
                return;
            }
        }

        JOptionPane.showMessageDialog(this, "Test succeed!");
    }

    /**
     * Picks the Nimbus look and feel if it is installed and otherwise keeps the default. A failure
     * to set it is logged through java.util.logging and start-up continues.
     */
    public static void main(String args[]) {
        try {
            // The loop breaks at the first match, so only one look and feel is applied.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(gMain.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Create and display the form 
        EventQueue.invokeLater(new MainFrameLauncher());
    }
}
