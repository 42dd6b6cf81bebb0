/*
 * Builds, adjusts and sends DNS replies for a DnsQuery, and parses JSON DNS answers into dnsjava
 * messages. Most builders mutate query.request in place, adding answers and setting rcode and QR;
 * sendMessage then applies configured post-processing and sendPacket writes the bytes back to the
 * client over the query's socket. The static block loads the shared AppConfig and DnsBlockResolver
 * before any method runs, and most methods catch their exceptions, returning null, false or an
 * empty result.
 */
package calrobex.dns2;

import com.jahastech.jahaslib.Lib;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import calrobex.AppConfig;
import calrobex.DnsBlockResolver;
import calrobex.DnsQuery;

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

public class MessageUtil {
	private static AppConfig settings = null;
	private static DnsBlockResolver localAddress = null;
	
	static {
		settings = AppConfig.getInstance();
		localAddress = DnsBlockResolver.getInstance();
	}

	// Build a response message from header and response code.
	// The question is included when one is given.
	public static byte[] buildWire(Header header, int headerType, Record question) {
		Message msg = new Message();
		msg.setHeader(header);

		// Sections 0 to 3 are question, answer, authority and additional; removeAllRecords also
		// zeroes the header's count for each, so counts parsed from the original query bytes don't
		// carry into the reply.
		for (int i = 0; i < 4; i++)
			msg.removeAllRecords(i);

		if (question != null) {
			msg.addRecord(question, Section.QUESTION);
		}

		// msg holds this same Header object, so setting the rcode and QR here still reaches toWire().
		header.setRcode(headerType);
		header.setFlag(Flags.QR);

		return msg.toWire();
	}

	/**
	 * Only the fixed DNS header is parsed, so even a query with an unparseable question yields a
	 * FORMERR reply carrying its ID and no question; bytes too short for a header give null.
	 */
	public static byte[] buildErrorReply(byte[] query) {
		Header header = null;
		byte[] replyBytes = null;
		try {
			header = new Header(query);
		} catch (Exception ex) {
			return null;
		}

		replyBytes = buildWire(header, Rcode.FORMERR, null);

		return replyBytes;
	}

	/**
	 * Replies to the source address and port of the received datagram over the same socket; a send
	 * failure is printed and not rethrown.
	 */
	public static void sendPacket(DnsQuery query, byte[] bytes) {
		try {
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, query.packet.getAddress(),
					query.packet.getPort());
			query.socket.send(packet);
		} catch (Exception e) {
			System.out.println("MU.sB, " + e.toString());
		}
	}

	/**
	 * getSectionArray hands back an array, so removing records from msg inside the loop doesn't
	 * disturb the iteration.
	 */
	private static void stripOptRecords(Message msg) {
		// Get the additional section of the message
		Record[] auxRecords = msg.getSectionArray(Section.ADDITIONAL);

		// Iterate over the additional section
		for (Record auxRecord : auxRecords) {
			// If the record is of type OPT, then remove only the OPT record
			if (auxRecord.getType() == Type.OPT) {
				// Only OPT records whose text mentions a payload are removed
				if (auxRecord.toString().contains("payload")) {
					msg.removeRecord(auxRecord, Section.ADDITIONAL);
				}
			}
		}
	}

	/**
	 * A null msg becomes a FORMERR built from the raw request bytes; otherwise OPT stripping, RA
	 * and the minimum TTL are applied to msg itself before it is serialized.
	 */
	public static void sendMessage(DnsQuery query, Message msg) {
		byte[] bytes = null;
		if (msg == null) {
			// sent msg is null. we need to handle it properly.
			bytes = buildErrorReply(query.requestBytes);
		} else {
			if (settings.removePseudoSection)
				stripOptRecords(msg);

			Header header = msg.getHeader();
			if (header.getFlag(Flags.RD)) {
				header.setFlag(Flags.RA);
			}

			if (settings.minCacheTtl > 0) {
				setMinTtl(msg, settings.minCacheTtl);
			}

			bytes = msg.toWire();
		}

		sendPacket(query, bytes);
	}

	/**
	 * Lowers answer TTLs above capTtl and leaves the rest, e.g. with capTtl 300 a 3600 record
	 * becomes 300 and a 120 record stays 120.
	 */
	public static void capTtl(Message msg, int capTtl) {
		Record[] answers = msg.getSectionArray(Section.ANSWER);
		for (Record record : answers) {
			try {
				if (record.getTTL() > capTtl)
					record.setTTL(capTtl);
			} catch (Exception ex) {
				System.out.println("MU.mT, " + ex.toString());
				msg.addRecord(record, Section.ANSWER); // put an RR anyway.
				continue;
			}
		}
	}

	/**
	 * Mutates query.request in place, adding the A record and a zero-TTL TXT record to its answers
	 * and marking it authoritative; a bad address string makes fromString throw, which returns
	 * null.
	 */
	public static Message buildCustomARecord(DnsQuery query, String address, int ttlSec) {
		Message msg = query.request;
		try {
			Record queryRecord = msg.getQuestion();
			Record record = Record.fromString(queryRecord.getName(), Type.A, DClass.IN, ttlSec, address,
					queryRecord.getName());
			Record txtRecord = new TXTRecord(queryRecord.getName(), DClass.IN, 0L, "data..");
			msg.addRecord(record, Section.ANSWER);
			msg.addRecord(txtRecord, Section.ANSWER);
			msg.getHeader().setRcode(Rcode.NOERROR);
			msg.getHeader().setFlag(Flags.QR); // Query Response
			msg.getHeader().setFlag(Flags.AA); // Authoritative answer
			return msg;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Same in-place pattern as buildARecordReply but with an AAAA record; parse errors are printed
	 * before null is returned.
	 */
	public static Message buildAaaaRecordReply(DnsQuery query, String address, int ttl) {
		Message msg = query.request;
		try {
			Record queryRecord = msg.getQuestion();
			Record record = Record.fromString(queryRecord.getName(), Type.AAAA, DClass.IN, ttl, address,
					queryRecord.getName());
			msg.addRecord(record, Section.ANSWER);
			msg.getHeader().setRcode(Rcode.NOERROR);
			msg.getHeader().setFlag(Flags.QR); // Query Response
			return msg;
		} catch (Exception ex) {
			System.out.println("MU.gRMI, " + ex.toString());
			return null;
		}
	}

	public static Message buildARecordReply(DnsQuery query, String address, int ttl) {
		Message msg = query.request;
		try {
			Record queryRecord = msg.getQuestion();
			Record record = Record.fromString(queryRecord.getName(), Type.A, DClass.IN, ttl, address,
					queryRecord.getName());
			msg.addRecord(record, Section.ANSWER);
			msg.getHeader().setRcode(Rcode.NOERROR);

			msg.getHeader().setFlag(Flags.QR); // Query Response

			return msg;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Reuses the request, question included, changing only rcode and QR; exceptions are swallowed.
	 */
	public static void replyNxDomain(DnsQuery query) {
		Message msg = query.request;
		try {
			msg.getHeader().setRcode(Rcode.NXDOMAIN);
			msg.getHeader().setFlag(Flags.QR); // Query Response
			MessageUtil.sendMessage(query, msg);
		} catch (Exception ex) {
		}
	}

	public static void replyRefused(DnsQuery query) {
		Message msg = query.request;
		try {
			msg.getHeader().setRcode(Rcode.REFUSED);
			msg.getHeader().setFlag(Flags.QR); // Query Response
			MessageUtil.sendMessage(query, msg);
		} catch (Exception ex) {
		}
	}

	public static void replyWithLocalAddress(DnsQuery query) {

		String localIp = localAddress.getBlockIp();
		Message msg = null;

		if (query.queryType == Type.AAAA) {
			msg = MessageUtil.buildAaaaRecordReply(query, "::ffff:" + localIp, 60);
			if (msg != null) {
				msg.getHeader().unsetFlag(Flags.AD);
				MessageUtil.sendMessage(query, msg);
			}
		} else {
			msg = MessageUtil.buildARecordReply(query, localIp, 60);
			if (msg != null) {
				msg.getHeader().unsetFlag(Flags.AD);
				MessageUtil.sendMessage(query, msg);
			}
		}
	}

	public static boolean hasAnswers(Message msg) {
		if (msg == null)
			return false;

		try {
			Record[] answers = msg.getSectionArray(Section.ANSWER);
			if (answers == null || answers.length <= 0)
				return false;

			return true;
		} catch (Exception ex) {
			System.out.println("MU.hA, " + ex.toString());
			return false;
		}
	}

	/**
	 * Unlike hasAnswers, any non-empty answer, authority or additional section counts, so an
	 * NXDOMAIN carrying only an SOA in authority returns true.
	 */
	public static boolean hasRecords(Message msg) {
		if (msg == null)
			return false;

		try {
			Record[] answers = msg.getSectionArray(Section.ANSWER);
			Record[] authoritative = msg.getSectionArray(Section.AUTHORITY);
			Record[] adds = msg.getSectionArray(Section.ADDITIONAL);
			if (answers != null && answers.length > 0)
				return true;
			if (authoritative != null && authoritative.length > 0)
				return true;
			if (adds != null && adds.length > 0)
				return true;

			return false;
		} catch (Exception ex) {
			System.out.println("MU.hR, " + ex.toString());
			return false;
		}
	}

	/**
	 * Collects only IPv4 addresses from A records, skipping CNAME and other types; null or empty
	 * input gives an empty list, and an exception mid-loop keeps the addresses collected so far.
	 */
	public static List getAnswerAddresses(Message msg) {
		List adds = new ArrayList();

		if (msg == null)
			return adds;

		try {
			Record[] answers = msg.getSectionArray(Section.ANSWER);
			if (answers == null || answers.length == 0)
				return adds;

			for (Record record : answers) {
				if (record.getType() == Type.A) {
					ARecord aRecord = (ARecord) record;
					String address = aRecord.getAddress().getHostAddress();
					adds.add(address);
				}
			}
		} catch (Exception ex) {
			System.out.println("MU.gAIA, " + ex.toString());
		}
		return adds;
	}

	/**
	 * A trailing dot makes the name absolute, e.g. example.com becomes example.com.; the query
	 * asks for A in class IN, and a bad name gives null.
	 */
	public static Message newQuery(String fqdn) {
		Message msg = null;
		try {
			Name name = new Name(fqdn + '.');
			Record qRecord = Record.newRecord(name, Type.A, DClass.IN);
			msg = Message.newQuery(qRecord);
		} catch (Exception ex) {
			System.out.println("MU.nQ, " + ex.toString());
		}
		return msg;
	}

	public static void sendARecordReply(DnsQuery query, String address, int ttl) {
		Message msg = MessageUtil.buildARecordReply(query, address, ttl);
		if (msg != null) {
			sendMessage(query, msg);
		}
	}

	public static void sendAaaaRecordReply(DnsQuery query, String address, int ttl) {
		Message msg = MessageUtil.buildAaaaRecordReply(query, address, ttl);
		if (msg != null) {
			sendMessage(query, msg);
		}
	}

	/**
	 * Copies only the answer section of cachedMsg into the request and reports NOERROR whatever
	 * the cached message's rcode was.
	 */
	public static void replyWithCachedAnswers(DnsQuery query, Message cachedMsg) {
		Message msg = query.request;
		try {
			Record[] answers = cachedMsg.getSectionArray(Section.ANSWER);
			for (Record record : answers) {
				msg.addRecord(record, Section.ANSWER);
			}
			msg.getHeader().setRcode(Rcode.NOERROR);
			msg.getHeader().setFlag(Flags.QR); // Query Response
			MessageUtil.sendMessage(query, msg);
		} catch (Exception ex) {
			System.out.println("MU.sRMC, " + ex.toString());
		}
	}

	public static boolean hasCnameRecord(Message msg) {
		if (msg == null)
			return false;

		Record[] answers = null;
		try {
			answers = msg.getSectionArray(Section.ANSWER);
		} catch (Exception ex) {
			System.out.println("MU.hCR, " + ex.toString());
			return false;
		}

		if (answers == null)
			return false;

		for (Record record : answers) {
			if (record.getType() == Type.CNAME)
				return true;
		}

		return false;
	}

	/**
	 * Starts from the first record's TTL, whatever its type, then lowers it only with later A and
	 * CNAME records; e.g. A 300, CNAME 120, TXT 10 gives 120. Null or empty input gives 0.
	 */
	public static int minTtl(Record[] records) {
		if (records == null || records.length == 0)
			return 0;

		int minTtl = (int) records[0].getTTL();
		for (int i = 1; i < records.length; i++) {
			if ((records[i].getType() != Type.A) && (records[i].getType() != Type.CNAME))
				continue;

			int ttl = (int) records[i].getTTL();
			if (ttl < minTtl)
				minTtl = ttl;
		}

		return minTtl;
	}

	public static boolean hasARecord(Message msg) {
		if (msg == null)
			return false;

		Record[] answers = null;
		try {
			answers = msg.getSectionArray(Section.ANSWER);
		} catch (Exception ex) {
			System.out.println("MU.hAR, " + ex.toString());
			return false;
		}

		if (answers == null)
			return false;

		for (Record record : answers) {
			if (record.getType() == Type.A)
				return true;
		}

		return false;
	}

	/**
	 * Reads name, type, TTL and data from one JSON answer object, defaulting each missing field to
	 * empty or zero and making the name absolute; json-simple parses integers as Long, hence the
	 * casts.
	 */
	@SuppressWarnings("boxing")
	public static Record jsonToRecord(JSONObject json) {
		String name = "";
		Object obj = json.get("name");
		if (obj != null) {
			name = (String) obj;
			if (!name.endsWith("."))
				name = name + '.';
		}

		long type = 0;
		obj = json.get("type");
		if (obj != null) {
			type = (long) obj;
		}

		long ttl = 0;
		obj = json.get("TTL");
		if (obj != null) {
			ttl = (long) obj;
		}

		String data = "";
		obj = json.get("data");
		if (obj != null) {
			data = (String) obj;
		}

		try {
			// TXT data is passed as one string rather than parsed as master-file text, so spaces
			// in, e.g., an SPF record don't split it.
			if (type == Type.TXT)
				return new TXTRecord(new Name(name), DClass.IN, ttl, data); // SPF for instance.
			else
				return Record.fromString(new Name(name), (int) type, DClass.IN, ttl, data, new Name(name));
		} catch (Exception e) {
			System.out.println("MU.JTR, " + e.toString());
			return null;
		}
	}

	/**
	 * Fills oMsg, else query.request, in place: Status becomes the rcode (e.g. 3 gives NXDOMAIN),
	 * QR, RD and RA are always set, AD and CD follow the JSON, and answers are appended after any
	 * already present. A missing Status, AD or CD throws inside the try and yields null.
	 */
	@SuppressWarnings("boxing")
	public static Message parseJsonInto(String jsonMsg, DnsQuery query, Message oMsg) {
		Message msg = null;
		if (oMsg != null)
			msg = oMsg;
		else if (query != null)
			msg = query.request;
		else
			return null;

		JSONParser parser = new JSONParser();
		JSONObject json = null;

		try {
			json = (JSONObject) parser.parse(jsonMsg);
			Header header = msg.getHeader();

			header.setFlag(Flags.QR);// Query Response
			int rcode = Lib.safeParseInt(json.get("Status").toString());
			header.setRcode(rcode);
			header.setFlag(Flags.RD);
			header.setFlag(Flags.RA);
			
			boolean b = Lib.str2bool(json.get("AD").toString());
			if (b)
				header.setFlag(Flags.AD);
			
			b = Lib.str2bool(json.get("CD").toString());
			if (b)
				header.setFlag(Flags.CD);
			
			msg.setHeader(header);

			JSONArray answers = (JSONArray) json.get("Answer");
			for (int i = 0; ((answers != null) && (i < answers.size())); i++) {
				JSONObject answerJson = (JSONObject) answers.get(i);
				Record record = MessageUtil.jsonToRecord(answerJson);
				// Answers that jsonToRecord can't convert are skipped instead of failing the whole
				// message.
				if (record != null)
					msg.addRecord(record, Section.ANSWER);
			}

			return msg;
		} catch (Exception e) {
			System.out.println("MU.JTM, " + e.toString());
			return null;
		}
	}

	public static Message parseJsonResponse(String jsonMsg, DnsQuery query) {
		return parseJsonInto(jsonMsg, query, null);
	}

	/**
	 * Only A, CNAME and AAAA answers go through setMinTTL; other types keep their TTL, and a
	 * failing record is printed and skipped.
	 */
	public static void setMinTtl(Message message, int minTtl) {
		Record[] answers = message.getSectionArray(Section.ANSWER);
		for (Record record : answers) {
			try {
				if ((record.getType() == Type.A) || (record.getType() == Type.CNAME)
						|| record.getType() == Type.AAAA) {
					record.setMinTTL(minTtl);
				}
			} catch (Exception ex) {
				System.out.println("MU.sMT, " + ex.toString());
				continue;
			}
		}
	}
}
