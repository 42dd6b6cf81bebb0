/*
 * Holds a set of domain names as map keys with empty values, filled with add, emptied with clear
 * and tested with contains. Lookups are exact string matches with no suffix or case handling.
 */
package calrobex.dns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RedirectRules
{
	private static RedirectRules instance = null;

	private Map<String, String> entries = null;

	//====================================================================================
	private RedirectRules()
	{
		entries = new ConcurrentHashMap<>();
	}

	//====================================================================================
	public static RedirectRules getInstance()
	{
		if (instance == null) {
			instance = new RedirectRules();
		}
		return instance;
	}

	//====================================================================================
	public void clear()
	{
		entries.clear();
	}

	//====================================================================================
	public void add(String domain)
	{
		// Adding the same domain twice leaves a single entry.
		entries.put(domain, "");
	}

	//====================================================================================
	public boolean contains(String domain)
	{
		return entries.containsKey(domain);
	}
}
