/*
 * Once a minute, asks every configured signal server for the ping name through the shared
 * DnsBlockResolver and logs success, connection error or login error per server. Each failed ping
 * also raises that resolver's shared error counter.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PingThread extends Thread {
    // { Instance variables
    private Logger logger = null;
    private Config settings = null;
    private DnsBlockResolver resolver = null;
    // }

    // { Constructor
    public PingThread() {
        logger = LoggerFactory.getLogger( getClass() );
        settings = Config.getInstance();
        resolver = DnsBlockResolver.getInstance();
    }
    // }

    // { Overrides Thread.run()
    @Override
    public void run() {
        for(;;) {
            logger.info( "NP.r, Sending PING." );

            for (String eachIp : settings.getServers()) {
                // pingDomain sends no client IP, so the queried name is just the token plus this
                // domain.
                int cde = resolver.pingDomain( eachIp, "ping.signal.relaysvc.example" );
                if (cde == DnsBlockResolver.SUCCESS) {
                    logger.info( "NP.r, Ping success! IP = {}", eachIp );
                } else if (cde == DnsBlockResolver.CONNECTION_ERROR) {
                    logger.error( "NP.r, Connection error! IP = {}", eachIp );
                } else if (cde == DnsBlockResolver.LOGIN_ERROR) {
                    logger.error( "NP.r, Login error! IP = {}", eachIp );
                }
            }

            Lib.sleep( 1 * 60 * 1000 );
        }
    }
    // }

}
