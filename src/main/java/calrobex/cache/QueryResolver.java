/*
 * Sends a policy query for each client request that isn't bypassed. It encodes the token, client
 * IP, query type and domain into one host name, then sends that name over HTTPS or through a
 * dnsjava ExtendedResolver built once from config.getServers(). The reply comes back through the
 * request's callbacks with needsPolicy set. A false return means nothing was sent.
 */
package calrobex.cache;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.Arrays;

import calrobex.BypassDictionary;
import calrobex.Config;
import calrobex.Request;
import calrobex.SessionStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;


public class QueryResolver 
{
  private static QueryResolver instance = null;
  
  private Logger logger = null;
  private Config config = null;
  
  private ExtendedResolver resolver = null;
  
  private SessionStore sessionStore = null;
  private BypassDictionary bypassDictionary = null;
  
  
  private QueryResolver()
  {
    logger = LoggerFactory.getLogger(getClass());
    config = Config.getInstance();
    sessionStore = SessionStore.getInstance();
    bypassDictionary = BypassDictionary.getInstance();
    
    setResolver();
  }
  
  
  public static QueryResolver getInstance()
  {
    if (instance == null)
    {
      instance = new QueryResolver();
    }
    
    return instance;
  }
  
  
  /**
   * Exits the process if the resolver can't be built, so sendAsync never works with a null
   * resolver; the timeout comes from config.queryTimeout.
   */
  private void setResolver()
  {
    try
    {
      String[] servers = config.getServers();
      logger.info("QueryResolver.setResolver, Resolving DNS server, {}", Arrays.toString(servers));

      resolver = new ExtendedResolver(servers);
      resolver.setTimeout(config.queryTimeout);
      resolver.setLoadBalance(true);
    }
    catch (Exception e)
    {
      logger.error("QueryResolver.setResolver, {}", e.toString());
      
      System.exit(-1);
    }    
  }
  
  
  private boolean isBypassed(Request aRequest)
  {
    // Only IPv6 reverse names ending in .ip6.arpa skip the policy query here; the suffix check is
    // case-sensitive, and every other name goes to the bypass dictionary.
    if (aRequest.domain.endsWith(".ip6.arpa") == true)
    {
      // reverse lookup query, bypass it
      return true;
    }
    else if (bypassDictionary.isBypassed(aRequest.domain) == true)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  
  public boolean sendAsync(Request aRequest)
  {
    if (isBypassed(aRequest) == true)
    {
      logger.info("QueryResolver.sendAsync, Domain bypassed. - {}", aRequest.domain);
      return false;
    }
    
    // Marks the reply as a policy answer, the opposite of LocalResolver.sendAsync. The host name
    // below joins the lowercased token and the client IP, as the number from LibNet.ip2long, with
    // a hyphen, then adds the numeric query type, the domain and the fixed suffix. For example,
    // token AbC, type 1 and example.com give abc-N.1.example.com followed by the suffix, where N
    // is the number for the IP.
    aRequest.needsPolicy = true;

    // token-clientIp.queryType.domain.policyDomain
    String queryHost = String.format("%s-%s.%s.%s.%s", 
            config.token.toLowerCase(),
            LibNet.ip2long(aRequest.clientIp), 
            aRequest.queryType, 
            aRequest.domain, 
            "relay.signal.vendor.example");

    // Names of 254 characters or more are dropped; with the dot that newQueryMessage appends, 253
    // characters is the most that fits DNS's 255-octet wire limit.
    if (queryHost.length() >= 254)
    {
      logger.info("QueryResolver.sendAsync, Domain too long. We bypass it from policy query. - {}", queryHost);
      return false;
    }

    logger.debug("QueryResolver.sendAsync, Relaying with {}", queryHost);

    Message query = MsgUtil.newQueryMessage(queryHost);
    if (query == null)
    {
      logger.error("QueryResolver.sendAsync, Couldn't make a query!");
      return false;
    }
    
    // A username known for the client IP rides along as a TXT record on the root name in the
    // additional section; if it can't be encoded, the query goes out without it.
    String uname = sessionStore.getUsername(aRequest.clientIp);
    if (Lib.isNotEmpty(uname) == true)
    {
      logger.debug("QueryResolver.sendAsync, Found uname = {} by IP = {}.", uname, aRequest.clientIp);
      try
      {
        Record unameRecord = new TXTRecord(new Name("."), DClass.IN, 0, uname);
        query.addRecord(unameRecord, Section.ADDITIONAL);
      }
      catch (TextParseException e)
      {
        logger.error("QueryResolver.sendAsync, Couldn't add uname!");
      }
    }
    
    // Both paths answer through the request; the HTTPS thread also receives the username so that
    // Config can build its URL.
    if (config.useHttpsQuery == true)
    {
      HttpsQueryThread thread = new HttpsQueryThread(aRequest, 
              queryHost, aRequest.queryType, uname, query, config.queryTimeout);
      
      thread.start();
    }
    else
    {
      resolver.sendAsync(query, aRequest);        
    }
    
    return true;
  }
  
}
