/*
 * Holds one cached filtering decision: whether a domain was blocked for a client, the cache key it
 * was stored under, and the Unix time in seconds at which it was created.
 */
package calrobex.cache;

import com.jahastech.jahaslib.LibDate;

public class CacheData
{
  public String domain = "";
  public String clientIp = "";
  public boolean blocked = false;
  public int timestamp = 0;
  public String key = "";
  
  public CacheData(String aDomain, String aClientIp, boolean aIsBlocked, String aKey)
  {
    domain = aDomain;
    clientIp = aClientIp;
    blocked = aIsBlocked;
    timestamp = LibDate.unixTimestamp();
    
    key = aKey;
  }

  @Override
  public String toString() 
  {
    return "CacheData{" + "domain=" + domain + ", cltIp=" + clientIp + 
            ", isBlocked=" + blocked + ", timestamp=" + timestamp + 
            ", kw=" + key + '}';
  }
  
}
