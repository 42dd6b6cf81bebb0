/*
 * Holds one cached DNS response for a domain, its answer and additional records, together with the
 * second at which it was stored or last read. The cache subtracts the elapsed time since that
 * second from the answer TTLs, and touch restarts the clock after each subtraction so the same
 * interval is never counted twice.
 */
package calrobex.dns;

import com.jahastech.jahaslib.LibDate;

import org.xbill.DNS.Record;

//====================================================================================
//  Cached Response data. It holds answer records of last query message.
//====================================================================================
class CachedResponse
{
	public String domain = null;
	public Record[] answers = null;
	public Record[] additionals = null;
	private int accessTime = 0;
	/**
	 * Once set, ResponseCache treats the entry as a miss and overwrites it on the next add for the
	 * same domain.
	 */
	public boolean expired = false;
	
	//====================================================================================
	public CachedResponse(String domainValue, Record[] answersValue, Record[] addRecordsValue)
	{
		domain = domainValue;
		answers = answersValue;
		additionals = addRecordsValue;
		accessTime = LibDate.unixTimestamp();
	}
	
	//====================================================================================
	public int elapsedSeconds()
	{
		return (LibDate.unixTimestamp() - accessTime);
	}
	
	//====================================================================================
	public void touch()
	{
		accessTime = LibDate.unixTimestamp();
	}
	
	//====================================================================================
	@Override
	public String toString()
	{
		return String.format("Response : domain = %s, atime = %s, elapsedTime = %s, isExpired = %s", domain, accessTime, elapsedSeconds(), expired);
	}
}
