package calrobex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shutdown hook of the service: logs that it is stopping.
 */
class ShutdownThread extends Thread {

    private Logger logger = null;
    private Main main = null;

    public ShutdownThread(Main main) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.main = main;
    }

    @Override
    public void run() {
        logger.info("ST.r, Stopping {} v{}, {} request handlers started.", "CalroBex", "2.9.2", main.threadCounter);
    }
}
