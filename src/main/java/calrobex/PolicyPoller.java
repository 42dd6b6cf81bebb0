/*
 * Periodically fetches a policy document over HTTP from the first configured server and keeps its
 * "bq" value as a BitSet that callers query by bit index. run() retries after 5000 when the fetch
 * returns nothing, and otherwise waits 120000 between fetches. isPolicyBitSet and applyPolicyJson
 * both synchronize on this object, so a lookup through that method waits for an update in
 * progress.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.BitSet;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyPoller extends Thread {

	private static PolicyPoller instance = null;

	private Logger logger = null;
    private Config config = null;

    public BitSet policyBits = null;

	private PolicyPoller() {
        logger = LoggerFactory.getLogger(this.getClass());
		config = Config.getInstance();
		policyBits = new BitSet();
	}

	/**
	 * The instance is created on the first call; later calls return the same one.
	 */
	public static PolicyPoller getInstance() {
		if(instance == null){
			instance = new PolicyPoller();
		}
	    return instance;
	}

	private synchronized void applyPolicyJson(String json) {
        if (Lib.isEmpty(json))
            return;

        JSONObject policy = new JSONObject();

		try {
			JSONParser parser = new JSONParser();

			// A parse failure or a missing bq key leaves the previous bits in place; the policy
			// object logged below is then empty or lacks bq.
			policy = (JSONObject)parser.parse(json);
			
			Object o1 = policy.get("bq");
			if (o1 != null) {
				policyBits = Lib.str2bitset(o1.toString());
			}

		}
		catch (Exception e) {
			logger.error("NP.pT, "+e.toString());
		}

        logger.debug(policy.toString());
    }	
	    
	public synchronized boolean isPolicyBitSet(int n) {
		// BitSet.get returns false for any bit never set, so before the first successful update
		// every bit reads as off.
		return policyBits.get(n);
	}
	
	private String fetchPolicyText() {
		
		//http://<ip>/hxlistener?action=/NXR&token=<token>
		String serverIp = config.getFirstServer();
        // With no server, the empty string returned here sends run() down its 5000 retry path.
        if (Lib.isEmpty(serverIp))
        	return "";
		
        String url = String.format("http://%s/hxlistener?action=/NXR&token=%s",serverIp,config.token);
		// The token is masked in the log.
		logger.info("NP.hPT, url = "+url.replace("token=" + config.token, "token=***"));

		int connectTimeout = 6; 
		int readTimeout = 6;
		return LibNet.httpGetText(url,connectTimeout,readTimeout,"UTF-8",0);
	}
	
    @Override
    public void run() {

        while (true) {
        	String policyText = fetchPolicyText();
            if (Lib.isEmpty(policyText)) {
                logger.error("NP.r, No text from httpPolicyToken! - ip = {}", config.getFirstServer());
                Lib.sleep(5000);
                continue;
            }

            logger.debug("NP.r, Do text parsing.");
            applyPolicyJson(policyText);
            Lib.sleep(120000); //Every two minuts.
        }
    }

}
