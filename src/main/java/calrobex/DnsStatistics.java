/*
 * Process-wide counters for DNS traffic events, reached through getInstance. Callers bump a
 * counter with the matching count method as each event happens. logAndReset writes all six values
 * in one info line and then zeroes them, so each log line covers the interval since the previous
 * call.
 */
package calrobex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsStatistics extends Thread {
    private static DnsStatistics instance = null;
    
    private Logger logger = null;
    
    private int udpCount = 0;
    private int aclDropCount = 0;
    private int queryCount = 0;
    private int customCount = 0;
    private int authRediCount = 0;
    private int authDropCount = 0;
            
    private DnsStatistics() {
        logger = LoggerFactory.getLogger(this.getClass());
    }
    
    public static DnsStatistics getInstance() {
        if (instance == null) {
            instance = new DnsStatistics();
        }
        
        return instance;
    }
    
    /*****************/
    /** count      ***/
    /*****************/
    public void countUdp() {
        ++udpCount;
    }

    public void countAclDrop() {
        ++aclDropCount;
    }

    public void countQuery() {
        ++queryCount;
    }
    
    public void countCustom() {
        ++customCount;
    }
    
    public void countAuthRedi() {
        ++authRediCount;
    }
    
    public void countAuthDrop() {
        ++authDropCount;
    }
    
    /*****************/
    /** reset      ***/
    /*****************/
    private void resetCounters() {
        udpCount = 0;
        aclDropCount = 0;
        queryCount = 0;
        customCount = 0;
        authRediCount = 0;
        authDropCount = 0;
    }
    
    /*****************/
    /** log, reset ***/
    /*****************/
    public void logAndReset() {
        // The log is written before the reset so it carries the totals for the interval just
        // ended; in the reverse order it would report zeros.
        logger.info("DS.f, udpCnt = {}, aclDropCnt = {}, queryCnt = {}, customCnt = {}, authRediCnt = {}, authDropCnt = {}", 
                udpCount, aclDropCount, queryCount, customCount, authRediCount, authDropCount
        );
        
        resetCounters();
    }
}
