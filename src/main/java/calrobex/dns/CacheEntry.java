package calrobex.dns2;

import com.jahastech.jahaslib.LibDate;

//====================================================================================
//  Cached policy decision for a domain and client IP.
//====================================================================================
public class CacheData
{
	public String domain = "";
	public String clientIp = "";
	public boolean blocked = false;
	public boolean dropped = false;
	public int timestamp = 0;
	public String keyword = "";

	//====================================================================================
	public CacheData(String domainValue, String cltIpValue, boolean isBlocked, boolean isDropped, String kwValue)
	{
		domain = domainValue;
		clientIp = cltIpValue;
		blocked = isBlocked;
		dropped = isDropped;
		// Whole-second timestamp taken at construction. DomainCache measures an entry's age from
		// it.
		timestamp = LibDate.unixTimestamp();

		// DomainCache passes its cache key here, so keyword holds "domain" or "domain,clientIp".
		keyword = kwValue;
	}

	//====================================================================================
	@Override
	public String toString()
	{
		return "CacheData{domain=" + domain + ", cltIp=" + clientIp + ", isBlocked=" + blocked
			+ ", isDropped=" + dropped + ", timestamp=" + timestamp + ", kw=" + keyword + '}';
	}
}
