package calrobex.dns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calrobex.Config;
import calrobex.DnsQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

//====================================================================================
//  Keep a response cache. Answer TTLs are reduced by the time passed.
//====================================================================================
public class ResponseCache
{
	private static ResponseCache instance = null;
	
	private Logger logger = null; 
	private Config config = null;
	/**
	 * This default is replaced by config.rcSize in the constructor.
	 */
	private int maxSize = 200000;
	private Map<String, CachedResponse> cache = null;

//====================================================================================
	private ResponseCache()
	{
		logger = LoggerFactory.getLogger(getClass());
		config = Config.getInstance();
		maxSize = config.rcSize;
		cache = new ConcurrentHashMap<String, CachedResponse>();
	}

	//====================================================================================
	public static synchronized ResponseCache getInstance()
	{
		if (instance == null) {
			instance = new ResponseCache();
		}
		return instance;
	}

	//====================================================================================
	private void putEntry(String domain, Record[] answers, Record[] additionals)
	{
		CachedResponse entry = new CachedResponse(domain, answers, additionals);
		// Keyed by domain alone. Neither the record type nor the client is part of the key.
		cache.put(domain, entry);
		logger.debug("RespCache._add, Response cache added, {}, cache size = {}", entry.toString(), cache.size());
	}
	
	//====================================================================================
	private void addEntry(String domain, Record[] answers, Record[] additionals)
	{
		CachedResponse entry = cache.get(domain);
		// An expired entry is replaced in place without the size check, because that does not grow
		// the map.
		if (entry != null && entry.expired) {
			logger.debug("RespCache.add, Refresh response data - {}", domain);
			putEntry(domain, answers, additionals);
		} else {
			// clear out if too much entries in cache
			if (cache.size() >= maxSize) {
				logger.info("RespCache.add, Response cache size reached to maximum size. we clear out the cache!");
				cache.clear();
			}			   
			putEntry(domain, answers, additionals);
		}
	}
	
	//====================================================================================
	//  Add Result message to cache. Answer TTL will decrease continuously.
	//====================================================================================
	public void addResponse(String domain, Message m)
	{
		// Only a negative rcSize turns caching off.
		if (config.rcSize < 0) {
			logger.debug("RespCache.add, We don't use response cache, cfg.rcSize = {}.", config.rcSize);
			return;
		}

		Record[] answers = m.getSectionArray(Section.ANSWER);
		Record[] authoritys = m.getSectionArray(Section.AUTHORITY);
		Record[] additionals = m.getSectionArray(Section.ADDITIONAL);

		// check cachable message
		if (answers == null || answers.length == 0) {
			logger.info("RespCache.add, Cache not added, {} , no answer record", domain);
			return;
		}
		// Only responses that contain an A record are cached.
		if (!MessageUtil.hasARecord(m)) {
			logger.info("RespCache.add, cache not added, {} , It has no ARecord.", domain);
			return;
		}
		// skip to cache if it has an AUTHORITY section
		if (authoritys != null && authoritys.length > 0) {
			logger.debug("RespCache.add, We don't add it into cache as we found AUTHORITY section.");
			return;
		}
		if (additionals != null && additionals.length > 0) {
			logger.debug("RespCache.add, We found ADDITIONAL section.");

			// Additional records are only logged here and are still cached with the answers.
			for (Record r : additionals) {
				logger.debug("RespCache.add, {}", r.toString());
			}
		}

		// cache answers
		addEntry(domain, answers, additionals);
	}

	//====================================================================================
	private CachedResponse findEntry(String domain)
	{
		CachedResponse entry = cache.get(domain);
		// Expired entries stay in the map until they are overwritten or the cache is cleared.
		if (entry == null || entry.expired) return null;
			
		logger.debug("RespCache.find, Found a cached response for {}", entry.domain);
			
		// recalculate TTL
		int elapsed = entry.elapsedSeconds();
		entry.touch(); // reset access time

		for (int i = 0; i < entry.answers.length; i++) {
			Record r = entry.answers[i];
			long newTtl = r.getTTL() - elapsed;
			// Stored answers are replaced by copies with the reduced TTL. When any answer reaches zero, the entry is
			// marked expired, and answers before it keep their reduced TTL.
			if (newTtl <= 0) {
				// make it expired
				entry.expired = true;
				entry = null;
				break;
			} else {
				entry.answers[i] = MessageUtil.withTtl(r, newTtl);
			}
		}
		
		return entry;
	}
	
	//====================================================================================
	//  Get cached message from cache. Actually it modifies a given message object with
	//   answer data in cache. and returns it.
	//====================================================================================
	public Message getCachedMessage(DnsQuery query)
	{
		// Queries that fail shouldCacheResponse never read the cache.
		if (DnsQuery.shouldCacheResponse(query, null) == false) return null;
		
		CachedResponse entry = findEntry(query.domain);
		if (entry == null) return null;

		// The request object itself is turned into the response. Its question section and ID are
		// kept.
		Message m = query.request;

		try	{
			// Reset ANSWER section
			m.removeAllRecords(Section.ANSWER);
			for (Record r : entry.answers) {
				m.addRecord(r, Section.ANSWER);
			}
	
			// Reset ADDITIONAL section
			m.removeAllRecords(Section.ADDITIONAL);
			if (entry.additionals != null) {
				for (Record r : entry.additionals) {
					m.addRecord(r, Section.ADDITIONAL);
				}
			}

			// OK rcode
			m.getHeader().setRcode(Rcode.NOERROR);
			m.getHeader().setFlag(Flags.QR);  // Message is a response

			return m;

		} catch (Exception e) {
		}
		
		// Any error while rewriting returns null, which callers treat as a cache miss.
		return null;
	}
}
