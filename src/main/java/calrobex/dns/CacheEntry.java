package calrobex.dns;

import com.jahastech.jahaslib.LibDate;

//====================================================================================
//  Cached policy decision for a domain and client IP.
//====================================================================================
public class CacheEntry
{
	public String domain = "";
	public String clientIp = "";
	public boolean blocked = false;
	public boolean dropped = false;
	public int timestamp = 0;
	public String key = "";

	//====================================================================================
	public CacheEntry(String domainValue, String cltIpValue, boolean isBlocked, boolean isDropped, String keyValue)
	{
		domain = domainValue;
		clientIp = cltIpValue;
		blocked = isBlocked;
		dropped = isDropped;
		// Whole-second timestamp taken at construction. QueryCache measures an entry's age from
		// it.
		timestamp = LibDate.unixTimestamp();

		// QueryCache passes its cache key here, so it holds "domain" or "domain,clientIp".
		key = keyValue;
	}

	//====================================================================================
	@Override
	public String toString()
	{
		return "CacheEntry{domain=" + domain + ", cltIp=" + clientIp + ", isBlocked=" + blocked
			+ ", isDropped=" + dropped + ", timestamp=" + timestamp + ", kw=" + key + '}';
	}
}
