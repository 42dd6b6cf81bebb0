/*
 * Caches block decisions per domain, or per domain and client IP, in a process-wide
 * ConcurrentHashMap. Each entry is valid for queryCacheTtl seconds after it is created, and
 * expired entries stay in the map until put replaces them.
 */
package calrobex.cache;

import com.jahastech.jahaslib.LibDate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calrobex.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainCache
{
  private static DomainCache instance = null;
  
  private Logger logger = null;
  private Config config = null;
  private Map entries = null;
  
  /**
   * Seconds taken from config.queryCacheTtl; 0 disables get, and 0 or less disables put.
   */
  private int queryCacheTtl = 0;
  
  
  private DomainCache()
  {
    logger = LoggerFactory.getLogger(getClass());
    config = Config.getInstance();
    entries = new ConcurrentHashMap();
    queryCacheTtl = config.queryCacheTtl;
  }
  
  
  public static DomainCache getInstance()
  {
    if (instance == null)
    {
      instance = new DomainCache();
    }
    
    return instance;
  }

  
  private String key(String aDomain, String aClientIp)
  {
    if (config.queryCacheWithoutIp == true)
    {
      return aDomain;
    }
    else
    {
      return aDomain + "," + aClientIp;
    }
  }
  
  
  public CacheData get(String aDomain, String aClientIp)
  {
    if (queryCacheTtl == 0)
    {
      return null;
    }
    
    String kw = key(aDomain, aClientIp);
    CacheData data = (CacheData)entries.get(kw);
    
    if (data != null)
    {
      int timestamp = LibDate.unixTimestamp();
      // Example with a TTL of 60: an entry stamped at 1000 is still returned at 1060, since 1000 <
      // 1000 is false, but not at 1061.
      if (data.timestamp < timestamp - queryCacheTtl)
      {
        return null;
      }
    }
    
    return data;
  }
  
  
  public void put(String aDomain, String aClientIp, boolean aIsBlocked)
  {
    if (queryCacheTtl <= 0)
    {
      return;
    }
    
    // A live entry is never overwritten, so a changed blocked value only takes effect after the
    // old entry expires.
    CacheData data = get(aDomain, aClientIp);
    if (data != null)
    {
      // already have it
      return;
    }
    
    String kw = key(aDomain, aClientIp);
    
    data = new CacheData(aDomain, aClientIp, aIsBlocked, kw);
    entries.put(kw, data);
  }

}
