/*
 * Lazily creates one shared object that builds dnsjava ExtendedResolver instances for the local
 * DNS servers listed in Config.
 */
package calrobex;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class SystemResolver 
{
  private static SystemResolver instance = null;
  
  private Logger logger = null;
  private Config config = null;
  
  
  private SystemResolver()
  {
    logger = LoggerFactory.getLogger(getClass());
    config = Config.getInstance();
  }
  
  
  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static SystemResolver getInstance()
  {
    if (instance == null)
    {
      instance = new SystemResolver();
    }
    
    return instance;
  }
  
  
  /**
   * Builds a fresh resolver on each call from config.getLocalDnsServers(), with a six-second
   * timeout and queries spread across the servers; if construction throws, the error is logged and
   * null is returned.
   */
  public Resolver getResolver()
  {
    ExtendedResolver resolver = null;
    
    try
    {
      String[] servers = config.getLocalDnsServers();
      logger.info("RMcR, Resolving DNS server, {}", Arrays.toString(servers));

      resolver = new ExtendedResolver(servers);
      resolver.setTimeout(6);
      resolver.setLoadBalance(true);
    }
    catch (Exception e)
    {
      logger.error("RMcR, {}", e.toString());
      logger.error("RMcR, We use 8.8.8.8!");
    }
    
    return resolver;
  }
  
  
}
