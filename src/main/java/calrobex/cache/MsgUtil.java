/*
 * Static helpers that build, inspect and send DNS replies with dnsjava for a Request. Most
 * builders reuse the request's own query message, adding answer records and setting the rcode and
 * QR flag on it, so the reply keeps the query's id and question. sendMessage then serialises the
 * reply, raising TTLs when minCacheTtl is set, and sendPacket writes it back to the client's
 * address and port. jsonToMessage and jsonToRecord turn DNS-over-HTTPS JSON replies into messages.
 * A static block fetches Config and TalkieResolver once, when the class loads.
 */
package calrobex.cache;

import com.jahastech.jahaslib.Lib;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import calrobex.Config;
import calrobex.Request;
import calrobex.TalkieResolver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;


public class MsgUtil 
{
  private static Config config = null;
  private static TalkieResolver resolver = null;
  
  static
  {
    config = Config.getInstance();
    resolver = TalkieResolver.getInstance();
  }
   
    
  /**
   * Produces a reply by emptying all four sections, with the question when one is given. The
   * caller's header object is modified too, since its rcode and QR flag are set directly.
   */
  public static byte[] buildResponse(Header aHeader, int aErrorCode, Record aRecord)
  {
    byte[] wire = null;
    Message response = new Message();

    response.setHeader(aHeader);

    // Indexes 0 to 3 are the question, answer, authority and additional sections, so the reply
    // starts with no records at all.
    for (int i = 0; i < 4; i++)
    {
      response.removeAllRecords(i);
    }

    if (aRecord != null)
    {
      response.addRecord(aRecord, Section.QUESTION);
    }

    aHeader .setRcode(aErrorCode);
    aHeader .setFlag(Flags.QR);
    // The header is changed after setHeader, yet the changes still reach the wire form, because
    // the message holds that same Header object.
    wire = response.toWire();

    return wire;
  }

  
  /**
   * Builds a FORMERR reply with no question from just the 12-byte header of the raw query; returns
   * null when even the header can't be read, for example from a shorter packet.
   */
  public static byte[] buildFormatErrorWire(byte[] aQueryBytes)
  {
    Header header = null;
    byte[] wire = null;

    try
    {
      header = new Header(aQueryBytes);
    }
    catch (Exception e)
    {
      return null;
    }

    wire = buildResponse(header, Rcode.FORMERR, null);
    return wire;
  }
  
  
  /**
   * Replies to the source address and port of the request, on the socket it arrived on. Send
   * errors, and null bytes, are printed and swallowed.
   */
  public static void sendPacket(Request aRequest, byte[] aBytes)
  {
    try
    {
      DatagramPacket packet = new DatagramPacket(aBytes,
                                                 aBytes.length,
                                                 aRequest.packet.getAddress(),
                                                 aRequest.packet.getPort());
      aRequest.socket.send(packet);
    }
    catch (Exception e)
    {
      System.out.println("MUsB, " + e.toString());
    }
  }
  
  
  /**
   * A null message becomes a FORMERR reply built from rawRequest; if that also yields null,
   * sendPacket fails and prints the error, so the client gets no reply.
   */
  public static void sendMessage(Request aRequest, Message aMessage)
  {
    byte[] wire = null;
    
    if (aMessage == null)
    {
      wire = MsgUtil.buildFormatErrorWire(aRequest.rawRequest);
    }
    else
    {
      // This changes the outgoing message itself, so a caller that keeps the message will see the
      // changed TTLs.
      if (config.minCacheTtl > 0)
      {
        MsgUtil.setMinTtl(aMessage, config.minCacheTtl);
      }
      wire = aMessage.toWire();
    }

    MsgUtil.sendPacket(aRequest, wire);
  }
  
  

  
  /**
   * Lowers each answer TTL above aTtl to aTtl; with aTtl 300, a TTL of 3600 becomes 300 and a TTL
   * of 120 stays as it is.
   */
  public static void capTtl(Message aMessage, int aTtl)
  {
    Record[] records = aMessage.getSectionArray(Section.ANSWER);

    for (Record record : records)
    {
      try
      {
        if (record.getTTL() > aTtl)
        {
          record.setTTL(aTtl);
        }
      }
      catch (Exception e)
      {
        System.out.println("MUmT, " + e.toString());
        aMessage.addRecord(record, Section.ANSWER);
      }
    }
  }
  
  
  
  /**
   * Adds two records to the request's message in place and marks it authoritative: an A record for
   * the question name with aIp and aTtl, and a TXT record with TTL 0. Returns null if either
   * record can't be built; that happens before anything is added.
   */
  public static Message buildARecordWithTxt(Request aRequest, String aIp, int aTtl)
  {
    Message response = aRequest.message;

    try
    {
      Record question = aRequest.message.getQuestion();
      Record record = Record.fromString
           (question.getName(), Type.A, DClass.IN, aTtl, aIp, question.getName());

      Record txtRecord = new TXTRecord(question.getName(), 
              DClass.IN, 0, "data..");
              
      response.addRecord(record, Section.ANSWER);
      response.addRecord(txtRecord, Section.ANSWER);

      response.getHeader().setRcode(Rcode.NOERROR);
      response.getHeader().setFlag(Flags.QR);
      response.getHeader().setFlag(Flags.AA);

      return response;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  
  /**
   * Same pattern as buildAReply but with an AAAA record, except that the error is printed before
   * null is returned.
   */
  public static Message buildAaaaReply(Request aRequest, String aIp, int aTtl)
  {
    Message response = aRequest.message;

    try
    {
      Record question = aRequest.message.getQuestion();
      Record record = Record.fromString
           (question.getName(), Type.AAAA, DClass.IN, aTtl, aIp, question.getName());

      response.addRecord(record, Section.ANSWER);

      response.getHeader().setRcode(Rcode.NOERROR);
      response.getHeader().setFlag(Flags.QR);

      return response;
    }
    catch (Exception e)
    {
      System.out.println("MUgRMI, " + e.toString());
      return null;
    }
  }
  
  

  
  /**
   * Appends the A answer to the request's message in place, so calling this twice on one request
   * leaves two answers; null means the record couldn't be built, for example from a malformed aIp.
   */
  public static Message buildAReply(Request aRequest, String aIp, int aTtl)
  {
    Message response = aRequest.message;

    try
    {
      Record question = aRequest.message.getQuestion();
      Record record = Record.fromString
           (question.getName(), Type.A, DClass.IN, aTtl, aIp, question.getName());

      response.addRecord(record, Section.ANSWER);

      response.getHeader().setRcode(Rcode.NOERROR);
      response.getHeader().setFlag(Flags.QR);

      return response;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  
  /**
   * Turns the query itself into an NXDOMAIN reply, adding no answers; any exception is ignored,
   * and in that case nothing is sent.
   */
  public static void sendNxDomain(Request aRequest)
  {
    Message response = aRequest.message;
    
    try
    {
      response.getHeader().setRcode(Rcode.NXDOMAIN);
      response.getHeader().setFlag(Flags.QR);
      
      MsgUtil.sendMessage(aRequest, response);
    }
    catch (Exception e)
    {
    }
  }
  
  
  /**
   * Same as sendNxDomain, but with REFUSED.
   */
  public static void sendRefused(Request aRequest)
  {
    Message response = aRequest.message;
    
    try
    {
      response.getHeader().setRcode(Rcode.REFUSED);
      response.getHeader().setFlag(Flags.QR);
      
      MsgUtil.sendMessage(aRequest, response);
    }
    catch (Exception e)
    {
    }
  }
  
  
  public static void sendBlockIp(Request aRequest)
  {
    String ip = resolver.getBlockIp();
    Message response = null;
    
    // disable DNSSEC, 
    if (aRequest.queryType == Type.AAAA)
    {
      response = MsgUtil.buildAaaaReply(aRequest, "::ffff:" + ip, 60);
      if (response != null)
      {
        // Clearing AD stops the reply from claiming DNSSEC validation for the substituted address;
        // if building the reply fails, no reply is sent at all.
        response.getHeader().unsetFlag(Flags.AD);
        MsgUtil.sendMessage(aRequest, response);
      }
    }
    else
    {
      response = MsgUtil.buildAReply(aRequest, ip, 60);        
      if (response != null)
      {
        response.getHeader().unsetFlag(Flags.AD);
        MsgUtil.sendMessage(aRequest, response);
      }
    }
  }
  
  
  /**
   * False for null, for an empty answer section or on an error; answers of any type count.
   */
  public static boolean hasAnswer(Message aMessage)
  {
    if (aMessage == null)
    {
      return false;
    }

    try
    {
      Record[] records = aMessage.getSectionArray(Section.ANSWER);

      if (records == null || records.length <= 0)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (Exception e)
    {
      System.out.println("MUhA, " + e.toString());
      return false;
    }
  }
  
  
  /**
   * Counts answer, authority and additional records but not the question section, so an NXDOMAIN
   * reply carrying an SOA in authority still counts.
   */
  public static boolean hasAnyRecords(Message aMessage)
  {
    if (aMessage == null)
    {
      return false;
    }

    try
    {
      Record[] answers = aMessage.getSectionArray(Section.ANSWER);
      Record[] authority = aMessage.getSectionArray(Section.AUTHORITY);
      Record[] additional = aMessage.getSectionArray(Section.ADDITIONAL);

      if (answers != null && answers.length > 0)
      {
        return true;
      }
      else if (authority != null && authority.length > 0)
      {
        return true;
      }
      else if (additional != null && additional.length > 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Exception e)
    {
      System.out.println("MUhR, " + e.toString());
      return false;
    }
  }
  
  
  /**
   * Returns the A answers as textual IPv4 addresses, in answer order; other types such as CNAME
   * are skipped, and an error keeps whatever was collected up to that point.
   */
  public static List extractARecords(Message aMessage)
  {
    List records = new ArrayList();
    
    if (aMessage == null)
    {
      return records;
    }

    try
    {
      Record[] answers = aMessage.getSectionArray(Section.ANSWER);
      if (answers == null || answers.length == 0)
      {
        return records;
      }

      for (Record answer : answers)
      {
        if (answer.getType() == Type.A)
        {
          ARecord aRecord = (ARecord)answer;
          records.add(aRecord.getAddress().getHostAddress());
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("MUgAIA, " + e.toString());
    }

    return records;
  }
  
  

  /**
   * Appends a dot so the name is absolute, turning "example.com" into "example.com."; the query is
   * for type A, class IN, and the result is null if the name is invalid.
   */
  public static Message newQueryMessage(String aHostName)
  {
    try
    {
      return Message.newQuery(Record.newRecord(new Name(aHostName + '.'), Type.A, DClass.IN));
    }
    catch (Exception e)
    {
      System.out.println("MUnQ, " + e.toString());
    }

    return null;
  }
  
  
  public static void sendAReply(Request aRequest, String aIp, int aTtl)
  {
    Message response = buildAReply(aRequest, aIp, aTtl);

    if (response != null)
    {
      MsgUtil.sendMessage(aRequest, response);
    }
  }
  
  
  /**
   * Appends every answer from aResponse to the request's message and sends it as NOERROR, whatever
   * rcode the upstream reply carried; authority and additional records aren't copied.
   */
  public static void copyAnswerAndSend(Request aRequest, Message aResponse)
  {
    Message reply = aRequest.message;

    try
    {
      Record[] anss = aResponse.getSectionArray(Section.ANSWER);
      for (Record rma : anss)
      {
        reply.addRecord(rma, Section.ANSWER);
      }

      reply.getHeader().setRcode(Rcode.NOERROR);
      reply.getHeader().setFlag(Flags.QR);

      MsgUtil.sendMessage(aRequest, reply);
    }
    catch (Exception e)
    {
      System.out.println("MUaEM, " + e.toString());
    }
  }
  
  
  public static boolean hasCname(Message aMessage)
  {
    if (aMessage == null)
    {
      return false;
    }
    try
    {
      Record[] anss = aMessage.getSectionArray(Section.ANSWER);
      if (anss == null)
      {
        return false;
      }
      for (Record rc : anss)
      {
        if (rc.getType() == Type.CNAME)
        {
          return true;
        }
      }
      return false;
    }
    catch (Exception e)
    {
      System.out.println("MUhCR, " + e.toString());
      return false;
    }
  }
  
  
  /**
   * Seeds the minimum with the first record's TTL whatever its type, then lowers it only with
   * later A or CNAME records. For example, TXT 30, A 300, CNAME 120 gives 30, while A 300, TXT 30,
   * CNAME 120 gives 120. Empty or null input gives 0.
   */
  public static int minTtl(Record[] aRecords)
  {
    if (aRecords == null || aRecords.length == 0)
    {
      return 0;
    }

    int minTtl = (int) aRecords[0].getTTL();

    for (int i = 1; i < aRecords.length; i++)
    {
      Record r = aRecords[i];

      if (r.getType() != Type.A && r.getType() != Type.CNAME)
      {
        continue;
      }

      int ttl = (int) r.getTTL();
      if (ttl < minTtl)
      {
        minTtl = ttl;
      }
    }

    return minTtl;
  }
  
  
  /**
   * Like hasCname, but true only when an A record is present in the answer section.
   */
  public static boolean hasARecord(Message aMessage)
  {
    if (aMessage == null)
    {
      return false;
    }
    try
    {
      Record[] answers = aMessage.getSectionArray(Section.ANSWER);
      if (answers == null)
      {
        return false;
      }
      for (Record rc : answers)
      {
        if (rc.getType() == Type.A)
        {
          return true;
        }
      }
      return false;
    }
    catch (Exception e)
    {
      System.out.println("MUhAR, " + e.toString());
      return false;
    }
  }

  
  
  /**
   * Maps one entry of a JSON Answer array, with its name, type, TTL and data, to a record. Missing
   * keys fall back to an empty name, type 0, TTL 0 and empty data, and any build failure is
   * printed and gives null.
   */
  public static Record jsonToRecord(JSONObject aJson)
  {
    String name = "";
    Object nameObject = aJson.get("name");
    if (nameObject != null)
    {
      name = (String)nameObject;
      if (name.endsWith(".") == false)
      {
        // The trailing dot makes new Name treat the name as absolute rather than relative.
        name = name + ".";
      }
    }
    
    long type = 0;
    Object typeObject = aJson.get("type");
    if (typeObject != null)
    {
      // json-simple parses JSON integers as Long, hence these casts.
      type = (Long)typeObject;
    }
    
    long ttl = 0;
    Object ttlObject = aJson.get("TTL");
    if (ttlObject != null)
    {
      ttl = (Long)ttlObject;
    }
    
    String data = "";
    Object dataObject = aJson.get("data");
    if (dataObject != null)
    {
      data = (String)dataObject;
    }
    
    try
    {
      Record record = null;
      
      // TXT data goes straight into the TXTRecord constructor as one string, instead of through
      // fromString's text parsing.
      if (type == 16) // TXT
      {
        record = new TXTRecord(new Name(name), DClass.IN, ttl, data);
      }
      else
      {
        record = Record.fromString(new Name(name), (int)type, DClass.IN, ttl, data, new Name(name));
      }
      
      return record;
    }
    catch (Exception e)
    {
      System.out.println("MsgUtil.JsonToRecord, " + e.toString());
    }
    
    return null;
  }
  
  
  /**
   * Fills aMessage in place and returns it, or fills the request's message when aMessage is null;
   * with neither, it returns null. Status becomes the rcode, so 3 gives NXDOMAIN. RD and RA are
   * always set, while AD and CD are set only when true. A missing Status, AD or CD key throws and
   * yields null, and Answer entries that can't be turned into records are skipped.
   */
  public static Message jsonToMessage(String aJsonText, Request aRequest, Message aMessage)
  {
    Message message = null;
    
    if (aMessage != null)
    {
      message = aMessage;
    }
    else if (aRequest != null)
    {
      message = aRequest.message;
    }
    else
    {
      return null;
    }
    
    try
    {
      JSONParser parser = new JSONParser();
      JSONObject jsonObject = (JSONObject)parser.parse(aJsonText);
      
      Header header = message.getHeader();
      
      header.setFlag(Flags.QR);
      
      int status = Lib.safeParseInt(jsonObject.get("Status").toString()); 
      header.setRcode(status);    

      header.setFlag(Flags.RD);
      header.setFlag(Flags.RA);

      boolean isAuthenticated = Lib.str2bool(jsonObject.get("AD").toString());
      if (isAuthenticated == true)
      {
        header.setFlag(Flags.AD);
      }
  
      boolean isChecked = Lib.str2bool(jsonObject.get("CD").toString());
      if (isChecked == true)
      {
        header.setFlag(Flags.CD);
      }
      
      message.setHeader(header);
      
      JSONArray records = (JSONArray)jsonObject.get("Answer");
      for (int i = 0; records != null && i < records.size(); i++)
      {
        JSONObject record = (JSONObject)records.get(i);
        Record rc = jsonToRecord(record);
        if (rc != null)
        {
          message.addRecord(rc, Section.ANSWER);
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("MsgUtil.JsonToMsg, " + e.toString());
      return null;
    }
    
    return message;
  }
  
  
  /**
   * Shorthand that fills the request's own message.
   */
  public static Message jsonToMessage(String aJsonText, Request aRequest)
  {
    return jsonToMessage(aJsonText, aRequest, null);
  }
  
  
  /**
   * Calls setMinTTL with aTtl on each A, CNAME or AAAA answer; other types and sections are left
   * alone, and a failure on one record is printed while the rest still get processed.
   */
  public static void setMinTtl(Message aMessage, int aTtl)
  {
    Record[] records = aMessage.getSectionArray(Section.ANSWER);
    
    for (Record record : records)
    {
      try
      {
        if (record.getType() == Type.A
                || record.getType() == Type.CNAME
                || record.getType() == Type.AAAA)
        {
            record.setMinTTL(aTtl);
        }
      }
      catch (Exception e)
      {
        System.out.println("MsgUtil.setMinTtl, " + e.toString());
      }
    }
  }
  
  
}
