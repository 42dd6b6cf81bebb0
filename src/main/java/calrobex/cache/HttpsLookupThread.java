/*
 * Resolves one client request on its own thread through Cloudflare's JSON DNS-over-HTTPS endpoint,
 * writing the answer into the request's own message and handing it to request.receiveMessage. An
 * empty body or a JSON parse failure falls back to the UDP resolver from LocalResolver, with the
 * request as the callback listener.
 */
package calrobex.cache;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import calrobex.Config;
import calrobex.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;

public class HttpsLookupThread extends Thread
{
  private Logger logger = null;
  private Config config = null;
  private Request request = null;
  private Resolver resolver = null;
  
  private final String cloudflareUrlFormat = 
          "https://cloudflare-dns.com/dns-query?ct=application/dns-json&name=%s&type=%s";
  private final String googleUrlFormat =
          "https://dns.google.com/resolve?name=%s&type=%s";
  
  /**
   * Passed to LibNet.httpGetText; the constructor always replaces this default with its argument.
   */
  private int timeout = 6;
  
  
  public HttpsLookupThread(Request aRequest, int aTimeout)
  {
    logger = LoggerFactory.getLogger(getClass());
    config = Config.getInstance();
    request = aRequest;
    timeout = aTimeout;
    resolver = LocalResolver.getInstance().getResolver();
  }
  
  
  @Override
  public void run()
  {
    // queryType is an int, so the type parameter is numeric: an A query for example.com gives
    // name=example.com&type=1.
    String url = String.format(cloudflareUrlFormat, 
            request.domain,
            request.queryType);
    
    logger.debug("HttpsLookup.run, url = {}", url);

    String text = LibNet.httpGetText(url, timeout);
    
    logger.debug("HttpsLookup.run, text = {}", text);
    
    if (Lib.isEmpty(text) == true)
    {
      logger.info("HttpsLookup.run, We got nothing from URL = {}, We try UDP/53.", url);
      resolver.sendAsync(request.message, request);
      return;
    }
    
    Message message = MsgUtil.jsonToMessage(text, request);
    
    if (message == null)
    {
      logger.info("HttpsLookup.run, Parsing error from URL = {}, We try UDP/53.", url);
      resolver.sendAsync(request.message, request);
    }
    else
    {
      request.receiveMessage(null, message);
    }
  }
  
}
