/*
 * Remembers per-domain block and drop decisions in a process-wide map so that a repeated query can
 * skip the policy lookup for the configured number of seconds. Keys come from makeKey, so when the
 * configuration ignores the client IP, one decision is shared by all clients. get hides stale
 * entries without removing them. put writes only when get finds nothing live, so an expired entry
 * is overwritten in place.
 */
package calrobex.dns;

import com.jahastech.jahaslib.LibDate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calrobex.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//====================================================================================
//  Keep Domain Policy decision query result for a configured number of seconds.
//====================================================================================
public class QueryCache
{
	private static QueryCache instance = null;

	private Logger logger = null; 
	private Config config = null;
	private Map<String, CacheEntry> entries = null;
	/**
	 * Read once at construction; zero turns off both lookup and storing, and put also refuses
	 * negative values.
	 */
	private int ttlSeconds = 0;
	
	//====================================================================================
	private QueryCache()
	{
		logger = LoggerFactory.getLogger(getClass());
		config = Config.getInstance();

		entries = new ConcurrentHashMap<String, CacheEntry>();
		ttlSeconds = config.queryCacheTtl;
	}

	//====================================================================================
	public static synchronized QueryCache getInstance()
	{
		if (instance == null) {
			instance = new QueryCache();
		}
		return instance;
	}

	//====================================================================================
	private String makeKey(String domain, String cltIp)
	{
		if (config.queryCacheWithoutIp) {
			return domain;
		} else {
			return domain + "," + cltIp;
		}
	}

	//====================================================================================
	public CacheEntry get(String domain, String cltIp)
	{
		if (ttlSeconds == 0) return null;
		
		String key = makeKey(domain, cltIp);
		CacheEntry data = entries.get(key);
		if (data != null) {
			// check timestamp
			if (data.timestamp < LibDate.unixTimestamp() - ttlSeconds) {
				// An entry is stale once it is more than ttlSeconds old: with a ttl of 60 and a
				// timestamp of 1000, it is returned up to second 1060 and hidden from 1061 on,
				// while staying in the map.
				data = null;
			}
		}
		return data;
	}

	//====================================================================================
	public void put(String domain, String cltIp, boolean isBlocked, boolean isDropped)
	{
		if (ttlSeconds <= 0) return;
		
		if (get(domain, cltIp) != null) {
			return; // already exist key, do nothing
		}

		String key = makeKey(domain, cltIp);
		entries.put(key, new CacheEntry(domain, cltIp, isBlocked, isDropped, key));
	}
}
