/*
 * Starts the server, or with -t runs a one-shot connectivity test whose result becomes the process
 * exit code. The constructor sets up the shutdown hook, config files and log4j before anything
 * logs. start() validates the config, optionally installs the HTTPS context and starts the worker
 * and listener threads in a fixed order. It then polls for a stop file to know when to exit. The
 * request queue is created before the workers and the DNS server that share it.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import calrobex.dispatch.BypassDomains;
import calrobex.dispatch.RedirectionMap;
import calrobex.server.AdminServer;
import calrobex.server.DnsServer;
import calrobex.server.LoginServer;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.util.RadiusServer;

public class Main {

    Logger logger = null;
    /**
     * Created in start() and passed to every RequestHandler2 and to DnsServer; it is null until
     * then.
     */
    QueryQueue requestQueue = null;
    /**
     * Incremented before each worker is created, so worker numbers start at 1 and keep rising
     * across calls to startWorkers.
     */
    int threadCounter = 0;
    Config config = null;
    DnsBlockResolver resolver = null;

    public Main() {
        // The hook is registered before any other setup, so it is in place even if a later
        // constructor step throws.
        Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
        FilePaths.ensureConfigFiles();

        // Log4j is configured from the properties file, with the log file path forced to
        // FilePaths.logFile and the tinyradius package limited to FATAL. This happens before the
        // first logger is obtained below.
        Properties props = LibFile.readProperties(FilePaths.log4jFile);
        props.setProperty("log4j.appender.rollingfile.File", FilePaths.logFile);
        props.setProperty("log4j.logger.org.tinyradius", "FATAL");
        PropertyConfigurator.configure(props);

        logger = LoggerFactory.getLogger(this.getClass());

        config = Config.getInstance();
        resolver = DnsBlockResolver.getInstance();
    }

    long maxMemoryMb() {
        // Example: a maximum heap of 2147483648 bytes gives 2048.
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    public static void installSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        // Use the platform's default trust managers to validate certificate chains
        TrustManager[] trustManagers = null;

        // Install the SSL context; host names are checked by the platform's default verifier
        SSLContext sc = SSLContext.getInstance("SSL");
        // Null key managers and null trust managers make init use the platform defaults. The
        // resulting factory becomes the default for every HttpsURLConnection opened afterwards in
        // this JVM. Both checked exceptions reach the caller, which logs them and carries on.
        sc.init(null, trustManagers, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    private void startRadiusServer() {
        RadiusServer server = new RadiusAuthServer(this);
        server.setAcctPort(config.radiusAcctPort);
        server.start(false, true);
    }

    public void start() {

        if (!config.isConfigValid()) {
            logger.error("M.dW, Invalid config value!");
            System.exit(-1);
        }

        System.out.println("*********************************************************************");
        System.out.println("CalroBex v2.9.2");
        System.out.println("  Company : Example Vendor");
        System.out.println("  Homepage : http://www.vendor.example");
        System.out.println("  Email : support@vendor.example");
        System.out.println("*********************************************************************");
        logger.info("M.dW, Starting {} v{}", "CalroBex", "2.9.2");

        // A stop file left over from an earlier run is deleted here, so the polling loop at the
        // end does not exit at once.
        File file = new File(FilePaths.stopFile);
        if (file.exists()) {
            logger.info("M.dW, Stop file found at startup. We delete the file.");
            file.delete();
        }

        logger.debug("M.dW, {}",
                config.toString());

        if (config.useHttpsQuery) {
            try {
                installSslContext();
            }
            catch (Exception ex) {
                logger.error("M.dW, {}.",ex);
            }
        }

        String[] serverList = config.getServers();
        // The result of each start ping is ignored, so startup continues even if a server does not
        // answer.
        for (String ip : serverList)
            resolver.pingDomain(ip, "start.signal.vendor.example");

        logger.info("M.dW, Starting NP.");
        PolicyThread.getInstance().start();

        BypassDomains bd = BypassDomains.getInstance();
        logger.debug("M.dW, BD size == "+bd.count());

        RedirectionMap rm = RedirectionMap.getInstance();
        logger.debug("M.dW, RD size == "+rm.size());

        // The session watcher runs only on Windows and only when runMapper is set.
        if (config.runMapper && Lib.isWindows()) {
            logger.info("M.dW, Starting ER.");
            new SessionWatcher().start();
        }

        logger.info("M.dW, Starting LoL.");
        new LoginServer().start();

        logger.info("M.dW, Starting NT.");
        resolver.start();

        logger.info("M.dW, Starting NP.");
        new PingThread().start();

        new AdminServer().start();

        logger.info("M.dW, LcL started.");

        new HousekeepingThread(this).start();

        logger.info("M.dW, HM started.");

        // The queue must exist before startWorkers and DnsServer, because both receive it.
        requestQueue = new QueryQueue(config.rqSize);
        startWorkers();

        logger.info("M.dW, RH started.");

        new DnsServer(requestQueue).start();

        logger.info("M.dW, US started.");

        if (config.useRadius) {
            startRadiusServer();
            logger.info("M.dW, Radius server started.");
        }

        // From here the main thread only checks once a second for the stop file. Creating that
        // file makes the process delete it and exit with 0, and System.exit also runs the shutdown
        // hook.
        while (true) {

            Lib.sleep(1000);

            if (file.exists()) {
                logger.info("M.dW, Found a stop file. We exit!");
                file.delete();
                System.exit(0);
            }
        }

    }

    private void startWorkers() {
        for (int x = 0; x < config.rhNum; x++) {
            RequestHandler2 rh = new RequestHandler2(++threadCounter, requestQueue);
            // Each worker gets a crash handler that holds this Main.
            rh.setUncaughtExceptionHandler(new RequestHandlerCrashHandler(this));
            rh.start();
        }
    }

    public int runConnectivityTest() {
        // Test mode forces fallbackEnabled on before the config is validated.
        config.fallbackEnabled = true;
        if (!config.isConfigValid()) {
            System.out.println("Invalid config values!");
            return -1;
        }

        if (config.useHttpsQuery) {
            try {
                installSslContext();
            }
            catch (Exception ex) {
                logger.error("M.dT, {}.",ex);
            }
        }

        // quiet is set on the shared resolver before the test pings.
        resolver.quiet = true;

        String[] serverList = config.getServers();
        // The first failing server decides the exit code: -2 for a connection error, -3 for a
        // login error, -4 when port 443 is not open within the 2000 timeout argument. The result
        // is 0 only when every server passes, and -1 when the config is invalid.
        for (String ip: serverList) {
            int result = resolver.pingDomain(ip, "ping.signal.vendor.example");
            if (result == DnsBlockResolver.CONNECTION_ERROR) {
                System.out.println("Connection error! IP = "+ip);
                return -2;
            }
            if (result == DnsBlockResolver.LOGIN_ERROR) {
                System.out.println("Login error! IP = "+ip);
                return -3;
            }
            if (!LibNet.isPortOpen(ip, 443, 2000)) {
                System.out.println("TCP/443 port not open! IP = "+ip);
                return -4;
            }

        }

        System.out.println("Test succeed!");
        return 0;
    }

    public static void main(String[] args) {
        // -t anywhere in the arguments selects test mode, and its return code becomes the exit
        // status.
        if (Arrays.asList(args).contains("-t")) {
            System.exit(new Main().runConnectivityTest());
        }
        else {
            new Main().start();
        }
    }

}
