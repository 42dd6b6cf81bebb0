package calrobex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a crashed request handler and starts one in its place, so the pool keeps rh_num workers.
 */
class RequestHandlerCrashHandler implements Thread.UncaughtExceptionHandler {

    private Logger logger = null;
    private Main main = null;

    public RequestHandlerCrashHandler(Main main) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.main = main;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("RHC.u, {} crashed, we start a new one. - {}", t.getName(), e.toString());

        synchronized (main) {
            RequestHandler2 rh = new RequestHandler2(++main.threadCounter, main.requestQueue);
            rh.setUncaughtExceptionHandler(this);
            rh.start();
        }
    }
}
