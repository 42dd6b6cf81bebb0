/*
 * Sends one policy query over HTTPS on its own thread, using the URL that Config builds from the
 * query host, type and username, and turns the JSON reply into a DNS message. The answer is built
 * inside the prepared query message rather than the client's message, then delivered through
 * request.receiveMessage. An empty body or a parse failure is reported through
 * request.handleException instead, with no fallback.
 */
package calrobex.cache;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import calrobex.Config;
import calrobex.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;

public class HttpsQueryThread extends Thread
{
  private Logger logger = null;
  private Config config = null;
  private Request request = null;

  String queryHost = "";
  int queryType = 0;
  String uname = "";
  Message queryMessage = null;
  
  private int timeout = 6;
 
  
  public HttpsQueryThread(Request aRequest, 
                          String aQueryHost, 
                          int aQueryType,
                          String aUname,
                          Message aQueryMessage,
                          int aTimeout)
  {
    logger = LoggerFactory.getLogger(getClass());
    config = Config.getInstance();
    
    request = aRequest;
    
    queryHost = aQueryHost;
    queryType = aQueryType;
    uname = aUname;
    queryMessage = aQueryMessage;
    
    timeout = aTimeout;
  }
  
  
  @Override
  public void run()
  {
    String url = config.buildHttpsQueryUrl(queryHost, queryType, uname);
    logger.debug("HttpsQuery.run, url = {}", url);

    String text = LibNet.httpGetText(url, timeout);
    
    logger.debug("HttpsQuery.run, text = {}", text);
    
    if (Lib.isEmpty(text) == true)
    {
      logger.info("HttpsQuery.run, We got nothing from URL = {}.", url);
      request.handleException(null, new Exception("HttpsQuery exception for text nothing."));
      return;
    }
    
    // Passing queryMessage makes jsonToMessage fill that message; the request's own message would
    // only be used if queryMessage were null.
    Message response = MsgUtil.jsonToMessage(text, request, queryMessage);
    
    if (response == null)
    {
      logger.info("HttpsQuery.run, Parsing error.", url);
      request.handleException(null, new Exception("HttpsQuery exception for message nothing."));
    }
    else
    {
      request.receiveMessage(null, response);
    }
  }
  
}
