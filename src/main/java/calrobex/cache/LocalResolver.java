/*
 * Forwards client queries that need no policy check. It tries ResponseCache first, then either a
 * DNS-over-HTTPS thread or a shared dnsjava ExtendedResolver aimed at the local DNS servers. The
 * resolver is built once in the constructor, and if that fails the process exits, so getResolver
 * never returns null on a created instance.
 */
package calrobex.cache;

import java.util.Arrays;

import calrobex.Config;
import calrobex.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;

public class LocalResolver 
{
  private static LocalResolver instance = null;
  
  private Logger logger = null;
  private Config config = null;
  
  private ExtendedResolver resolver = null;
  
  
  private LocalResolver()
  {
    logger = LoggerFactory.getLogger(getClass());
    config = Config.getInstance();
    
    setResolver();
  }
  
  
  public static LocalResolver getInstance()
  {
    if (instance == null)
    {
      instance = new LocalResolver();
    }
    
    return instance;
  }
  
  
  private void setResolver()
  {
    try
    {
      String[] servers = config.getLocalDnsServers();
      logger.info("LocalResolver.setResolver, Resolving DNS server, {}", Arrays.toString(servers));

      resolver = new ExtendedResolver(servers);
      // The same config.dnsTimeout value is also handed to HttpsLookupThread in sendAsync.
      resolver.setTimeout(config.dnsTimeout);
      resolver.setLoadBalance(true);
    }
    catch (Exception e)
    {
      logger.error("LocalResolver.setResolver, {}", e.toString());
      
      System.exit(-1);
    }    
  }
  
  
  public Resolver getResolver()
  {
    return resolver;
  }
  
  
  public void sendAsync(Request aRequest, boolean aSkipHttps)
  {
    // Marks the request as a plain forward, unlike QueryResolver.sendAsync, which sets needsPolicy
    // to true.
    aRequest.needsPolicy = false;
    
    Message response = ResponseCache.getInstance().lookup(aRequest);
    
    if (response != null)
    {
      logger.debug("LocalResolver.sendAsync, Response cache found for {}", aRequest.domain);
      MsgUtil.sendMessage(aRequest, response);
    }
    else
    {
      logger.debug("LocalResolver.sendAsync, Forwarding with {}", aRequest.domain);
      
      // aSkipHttps forces the UDP path even when useHttpsDns is on; both paths reply through the
      // request's own callbacks.
      if (config.useHttpsDns == true && aSkipHttps == false)
      {
        HttpsLookupThread thread = new HttpsLookupThread(aRequest, config.dnsTimeout);
        thread.start();
      }
      else
      {
        resolver.sendAsync(aRequest.message, aRequest);        
      }
    }
  }
  
}
