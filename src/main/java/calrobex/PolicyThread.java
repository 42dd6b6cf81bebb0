/*
 * Fetches a JSON policy from the first signal server over HTTP, using the account token, and
 * stores its "bq" value as a BitSet that callers read through isBitSet. After a successful fetch
 * the thread waits two minutes; after an empty reply it retries in five seconds. parsePolicy and
 * isBitSet share the instance lock, so a reader sees either the old set or the new one, never a
 * mix.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.BitSet;


import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PolicyThread periodically (2 minutes) checks CalroBex token. And, set block bits to control blocking policy.
 */
public class PolicyThread extends Thread {
    // { Instance variables
    private static PolicyThread instance = null;

    private Logger logger = null;
    private Config settings = null;

    public BitSet policyBits = null;
    // }

    // { Constructor
    private PolicyThread() {
        logger = LoggerFactory.getLogger( getClass() );
        settings = Config.getInstance();
        policyBits = new BitSet();
    }

    public static PolicyThread getInstance() {
        if (instance == null) instance = new PolicyThread();
        return instance;
    }
    // }

    // { Other methods
    @SuppressWarnings("unchecked")
    private synchronized void parsePolicy( String text ) {
        // Empty text leaves the current bits in place.
        if (Lib.isEmpty( text )) return;

        JSONParser parser = new JSONParser();
        // Starts as an empty object, so the debug line below still works after a parse failure.
        JSONObject json = new JSONObject();

        try {
            json = (JSONObject)parser.parse( text );

            // Don't change previous policy bits things when parsing went wrong.
            Object bitset = json.get( "bq" );
            // The whole set is replaced, not merged; a missing "bq" or a parse error keeps the old
            // bits.
            if (bitset != null) policyBits = Lib.str2bitset( bitset.toString() );
        } catch (Exception e) {
            logger.error( "NP.pT, " + e.toString() );
        }

        logger.debug( json.toString() );
    }

    public synchronized boolean isBitSet( int bit ) {
        return policyBits.get( bit );
    }

    private String fetchPolicyText() {
        String ip = settings.getFirstServer();
        // With no server configured the fetch is skipped, and run() treats that as an empty reply.
        if (Lib.isEmpty( ip )) return "";

        String url = String.format( "http://%s/hxlistener?action=/NXR&token=%s", ip, settings.token );
        // The token is masked in the log.
        logger.info( "NP.hPT, url = " + String.format( "http://%s/hxlistener?action=/NXR&token=%s", ip, "***" ) );
        return LibNet.httpGetText( url, 6, 6, "UTF-8", 0 );
    }
    // }

    // { Overrides Thread.run()
    @Override
    public void run() {
        String text = "";

        for(;;) {
            text = fetchPolicyText();
            if (Lib.isEmpty( text )) {
                logger.error( "NP.r, No text from httpPolicyToken! - ip = {}", settings.getFirstServer() );
                Lib.sleep( 5 * 1000 ); // 5 seconds.
                continue;
            }

            logger.debug( "NP.r, Do text parsing." );
            parsePolicy( text );
            Lib.sleep( 2 * 60 * 1000 ); // 2 minutes.
        }
    }
    // }

}
