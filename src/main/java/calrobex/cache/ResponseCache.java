/*
 * Caches DNS answers by name so that a repeated query can be answered without going upstream.
 * addResponse filters incoming responses and keeps only those with answer records, at least one A
 * record and no authority section. It hands them to store, which replaces an expired entry in
 * place, or else clears the whole map once it holds maxSize entries before put writes the new
 * entry. lookup asks find for an unexpired entry, which ages each answer TTL by the seconds since
 * the entry was last read, then copies the answer and additional records into the request's own
 * message. One shared instance is reached through getInstance.
 */
package calrobex.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calrobex.Config;
import calrobex.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

public class ResponseCache {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ResponseCache instance = null;
    private Logger log = null;
    private Config config = null;
    /**
     * Entry limit; the constructor overwrites this default with config.rcSize.
     */
    private int maxSize = 200000;
    /**
     * Maps a domain name to its CacheEntry; ConcurrentHashMap lets lookups and inserts from
     * different threads use it directly.
     */
    private Map cache = null;

    private ResponseCache() {
        log = LoggerFactory.getLogger(getClass());
        config = Config.getInstance();

        maxSize = config.rcSize;
        cache = new ConcurrentHashMap();
    }


    public static ResponseCache getInstance() {
        if (instance == null) {
            instance = new ResponseCache();
        }

        return instance;
    }

    private void put(String name, Record[] answers, Record[] additional) {
        CacheEntry entry = new CacheEntry(name, answers, additional);
        cache.put(name, entry);

        String entryText = entry.toString();
        log.debug("RespCache._add, Response cache added, {}, cache size = {}", entryText, cache.size());
    }

    /**
     * Replacing an expired entry skips the size check because it does not grow the map. Otherwise
     * a full map loses every entry at once: with maxSize 3 and 3 names stored, adding a fourth
     * leaves a map holding only that one.
     */
    private void store(String name, Record[] answers, Record[] additional) {
        CacheEntry entry = (CacheEntry) cache.get(name);

        boolean refresh = (entry != null) && (entry.expired);

        if (refresh) {
            log.debug("RespCache.add, Refresh response data - {}", name);
            put(name, answers, additional);
            return;
        }

        if (cache.size() >= maxSize) {
            log.info("RespCache.add, Response cache size reached to maximum size. we clear out the cache!");
            cache.clear();
        }

        put(name, answers, additional);
    }

    // Add a new DNS response into cache.
    public void addResponse(String name, Message response) {
        // A negative rcSize turns caching off. Zero does not: with maxSize 0 each store clears the
        // map first, so at most one entry is held.
        if (config.rcSize < 0) {
            log.debug("RespCache.add, We don't use response cache, cfg.rcSize = {}.", config.rcSize);
            return;
        }

        Record[] answers = response.getSectionArray(Section.ANSWER);
        Record[] authority = response.getSectionArray(Section.AUTHORITY);
        Record[] additional = response.getSectionArray(Section.ADDITIONAL);

        if (answers == null || answers.length == 0) {
            log.info("RespCache.add, Cache not added, {} , no answer record", name);
            return;
        }

        // Any ARecord available in the message?
        boolean noARecord = DnsUtil.hasARecord(response) == false;
        if (noARecord) {
            log.info("RespCache.add, cache not added, {} , It has no ARecord.", name);
            return;
        }


        // Now looks like a valid response
        // Authority info found? That means it's a DNS server record.
        // We skip it for the time being.
        if ((authority != null) && (authority.length > 0)) {
            log.debug("RespCache.add, We don't add it into cache as we found AUTHORITY section.");
            return;
        }

        // Additional records are only logged here; they are still stored and later copied into
        // replies.
        if ((additional != null) && (additional.length > 0)) {
            log.debug("RespCache.add, We found ADDITIONAL section.");
            for (Record r : additional) {
                log.debug("RespCache.add, {}", r.toString());
            }
        }

        store(name, answers, additional);
    }


    // Find a valid cached entry and adjust the TTLs of its answers. Return null
    // if there is no cached entry or its TTL has expired.
    private synchronized CacheEntry find(String name) {
        CacheEntry entry = (CacheEntry) cache.get(name);

        if (entry == null || entry.expired) {
            return null;
        }

        log.debug("RespCache.find, Found a cached response for {}", entry.name);
        // The elapsed time is read before resetTime is called, and each adjusted TTL is written
        // back into its record, so the next find subtracts from the already reduced value: a TTL
        // of 300 read after 100 seconds is stored as 200.
        int elapsedSecs = entry.elapsedSeconds();
        entry.resetTime();

        // Loop through each record, and check it's TTL value.
        for (Record tmpR : entry.answers) {
            long adjustedTTL = tmpR.getTTL() - elapsedSecs;
            // Records earlier in the array may already hold reduced TTLs when a later one runs
            // out; the entry stays expired until the next store for this name replaces it.
            if (adjustedTTL <= 0) {
                entry.expired = true;
                return null; // TTL has expired, so the entry is marked expired.
            }

            tmpR.setTTL(adjustedTTL);
        }

        return entry;
    }

    public Message lookup(Request req) {
        if (!Request.isValid(req, null)) {
            return null;
        }

        CacheEntry entry = find(req.domain);
        if (entry == null) {
            return null;
        }

        try {
            // The request's own message is edited in place and returned, so its question and
            // header ID carry over into the reply; QR marks it as a response and the rcode is
            // forced to NOERROR.
            Message msg = req.message;
            msg.removeAllRecords(Section.ANSWER);
            for (Record rec : entry.answers) {
                msg.addRecord(rec, Section.ANSWER);
            }

            msg.removeAllRecords(Section.ADDITIONAL);
            if (entry.additional != null) {
                for (Record rec : entry.additional) {
                    msg.addRecord(rec, Section.ADDITIONAL);
                }
            }

            msg.getHeader().setRcode(Rcode.NOERROR);
            msg.getHeader().setFlag(Flags.QR);

            return req.message;
        } catch (Exception e) {
            return null;
        }
    }
}
