/*
 * Builds absolute paths for the config, logging, icon, stop and list files under one install
 * directory, chosen once when the class loads. The static block runs after the field initializers,
 * so each field starts as a suffix and then gets home prepended. ensureConfigFiles seeds missing
 * config files from their defaults.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;

import java.io.File;

public class FilePaths {
    // { Instance variables
    public static String home = "/calrobex";

    public static String configFile = "/conf/cfg.properties";
    public static String log4jFile = "/conf/log4j.properties";
    public static String logDir = "/log";
    public static String logFile ="/log/calrobex.log";

    public static String defaultConfigFile = "/conf/cfg.default";
    public static String defaultLog4jFile = "/conf/log4j.default";

    public static String appNameFile = "/conf/appname";
    public static String iconFile = "/nxd16.png";
    public static String stopFile = "/stop.tmp";

    public static String bypassFile = "/conf/bypass.txt";
    public static String redirectionFile = "/conf/redirection.txt";
    // }

    // { Constructor
    static {
        // Find out where we installed.
        String envValue = System.getenv().get( "NX_HOME" );
        // NX_HOME counts only if it names an existing directory; otherwise, on Windows, home is
        // "c:/calrobex" and configFile becomes "c:/calrobex/conf/cfg.properties".
        if (envValue != null && envValue.length() > 0 && (new File( envValue ).isDirectory())) {
            home = envValue;
        } else {
            if (Lib.isWindows()) home = "c:" + home;
        }

        if (Lib.isWindows()) {
            // Backslashes in an NX_HOME value become forward slashes to match the suffixes.
            home = home.replace( '\\', '/' );
        }

        // Elaborated path.
        log4jFile = home + log4jFile;
        configFile = home + configFile;

        logDir = home + logDir;
        logFile = home + logFile;

        defaultConfigFile = home + defaultConfigFile;
        defaultLog4jFile = home + defaultLog4jFile;

        appNameFile = home + appNameFile;
        iconFile = home + iconFile;
        stopFile = home + stopFile;

        bypassFile = home + bypassFile;
        redirectionFile = home + redirectionFile;
    }
    // }

    // { Other methods
    public static void ensureConfigFiles() {
        // Check whether we have configuration files.
        if (!new File( configFile ).exists()) LibFile.cp( defaultConfigFile, configFile );
        // Existing files are never overwritten; only a missing one is copied from its default.
        if (!new File( log4jFile ).exists()) LibFile.cp( defaultLog4jFile, log4jFile );
    }

    /**
     * Strips all whitespace, so " My App\n" becomes "MyApp".
     */
    public static String readAppName() {
        // Remove whitespaces and return.
        return LibFile.readTextFile( appNameFile ).replaceAll( "\\s+", "" );
    }
    // }

}
