package calrobex.client;

import com.jahastech.jahaslib.Lib;

import calrobex.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PingTask extends Thread {
    // { Instance variables
    private Logger logger = null;
    private AppConfig settings = null;
    private DomainResolver resolver = null;
    // }

    // { Constructor
    public PingTask() {
        logger = LoggerFactory.getLogger( getClass() );
        settings = AppConfig.getInstance();
        resolver = DomainResolver.getInstance();
    }
    // }

    // { Overrides Thread.run()
    @Override
    public void run() {
        for(;;) {
            logger.info( "NP.r, Sending PING." );

            for (String eachIp : settings.getServers()) {
                int cde = resolver.pingDomain( eachIp, "ping.signal.relaysvc.example" );
                if (cde == DomainResolver.SUCCESS) {
                    logger.info( "NP.r, Ping success! IP = {}", eachIp );
                } else if (cde == DomainResolver.CONNECTION_ERROR) {
                    logger.error( "NP.r, Connection error! IP = {}", eachIp );
                } else if (cde == DomainResolver.LOGIN_ERROR) {
                    logger.error( "NP.r, Login error! IP = {}", eachIp );
                }
            }

            Lib.sleep( 1 * 60 * 1000 );
        }
    }
    // }

}
