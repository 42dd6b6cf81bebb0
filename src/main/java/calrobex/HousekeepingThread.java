package calrobex;

import com.jahastech.jahaslib.Lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every minute logs the memory limit and the DNS traffic counters, then clears the counters.
 */
class HousekeepingThread extends Thread {

    private Logger logger = null;
    private Main main = null;

    public HousekeepingThread(Main main) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.main = main;
    }

    @Override
    public void run() {
        while (true) {
            Lib.sleep(60 * 1000);
            logger.info("HM.r, Housekeeping, maxMemory = {} MB, rqSize = {}.", main.maxMemoryMb(), main.requestQueue.size());
            DnsStatistics.getInstance().logAndReset();
        }
    }
}
