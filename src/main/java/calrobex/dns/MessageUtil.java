package calrobex.dns;

import com.jahastech.jahaslib.Lib;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import calrobex.Config;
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

/***************************************************************************
 * <pre> 
 * MessageUtil.
 * 1. Builds DNS replies and sends them to the query owner.
 * 
 * </pre>
 **************************************************************************/
public class MessageUtil {
	/**
	 * Filled once when the class loads, so both singletons must be obtainable at that point.
	 */
	private static Config config = null;
	private static DnsBlockResolver monitor = null;

	/**
	 * Initializes static context.
	 */
	static {
		MessageUtil.config = Config.getInstance();
		MessageUtil.monitor = DnsBlockResolver.getInstance();
	}

	/**
	 * Builds a reply with basic information.
	 *
	 * @param h     Query header.
	 * @param rcode Reponse code.
	 * @param q     Query record.
	 * @return Reply message.
	 */
	public static byte[] buildReply(Header h, int rcode, Record q) {
		Message m = new Message();

		// 1. header
		m.setHeader(h);

		// 2. Clear all sections.
		for (byte b = 0; b < 4; b++)
			m.removeAllRecords(b);

		// 3. question
		if (q != null)
			m.addRecord(q, Section.QUESTION);

		// 4. response code, marked as a response.
		h.setRcode(rcode);
		h.setFlag(Flags.QR);

		// 5. wire
		return m.toWire();
	}

	/**
	 * Builds FORMERROR reply.
	 *
	 * @param b Query bytes.
	 * @return Reply message.
	 */
	public static byte[] buildFormErrorReply(byte b[]) {
		Header h = null;

		try {
			// Throws, and so yields null, when the bytes are too short to hold a DNS header.
			h = new Header(b);
		} catch (Exception e) {
			return null;
		}

		return MessageUtil.buildReply(h, Rcode.FORMERR, null);
	}

	/**
	 * Sends back the given bytes to query sender.
	 *
	 * @param request The request.
	 * @param rb      The response message.
	 */
	public static void sendBytes(DnsQuery request, byte[] rb) {
		// The reply goes to the source address and port of the original packet, through the socket
		// the query came in on.
		try {
			DatagramPacket p = new DatagramPacket(rb, rb.length, request.packet.getAddress(), request.packet.getPort());
			request.socket.send(p);
		} catch (Exception e) {
			// A failed send, or no reply bytes (null), is only printed, and the client gets no reply.
			System.out.println("MU.sB, " + e.toString());
		}
	}

	/**
	 * Removes OPT records carrying a payload size from the additional section.
	 */
	private static void removeOptRecords(Message m) {
		Record[] recs = null;

		recs = m.getSectionArray(Section.ADDITIONAL);
		for (Record r : recs) {
			// OPT (41)
			if (r.getType() == Type.OPT) {
				// Matches on the record's text form, so only OPT records whose text includes
				// "payload" are removed.
				if (r.toString().contains("payload")) {
					m.removeRecord(r, Section.ADDITIONAL);
				}
			}
		}
	}

	/**
	 * Sends back the given message to query sender. 1. null, reply with error. 2.
	 * remove OPT if configured. 3. change header flag. 4. raise TTL if we need.
	 *
	 * @param request The request.
	 * @param m       The response message.
	 */
	public static void sendMessage(DnsQuery request, Message m) {
		byte[] rb = null;

		// 1. null check. reply with error
		if (m == null) {
			// A null message is answered with FORMERR built from the original request bytes.
			rb = MessageUtil.buildFormErrorReply(request.requestBytes);
		} else {
			// 1.1 remove opt.
			if (MessageUtil.config.removePseudoSection)
				removeOptRecords(m);

			// 2. header.
			Header h = m.getHeader();
			// RA is set only when the client asked for recursion.
			if (h.getFlag(Flags.RD))
				h.setFlag(Flags.RA);

			// change ttl if we need.
			if (MessageUtil.config.minCacheTtl > 0)
				clampMinTtl(m, MessageUtil.config.minCacheTtl);

			// 5. wire
			rb = m.toWire();
		}

		MessageUtil.sendBytes(request, rb);
	}

	/**
	 * Lowers answer TTLs greater than the given value to it.
	 * 
	 * @param m
	 * @param maxTtl
	 */
	public static void clampTtl(Message m, int maxTtl) {
		// With maxTtl 300, a TTL of 3600 becomes 300 and a TTL of 60 stays 60.
		Record[] rs = m.getSectionArray(Section.ANSWER);
		m.removeAllRecords(Section.ANSWER);

		for (Record r : rs) {
			try {
				m.addRecord(r.getTTL() > maxTtl ? withTtl(r, maxTtl) : r, Section.ANSWER);
			} catch (Exception e) {
				System.out.println("MU.mT, " + e.toString());
				m.addRecord(r, Section.ANSWER);
			}
		}
	}

	/**
	 * Builds a custom answer.
	 *
	 * @param request The request.
	 * @param text    The response text.
	 * @param ttl     The TTL for the answer.
	 */
	public static Message buildCustomAnswer(DnsQuery request, String text, int ttl) {
		// This builder and the others below change and return request.request itself, so using two
		// of them on one request adds records to the same answer section.
		Message m = request.request;

		try {
			Record question = m.getQuestion();
			Record r = Record.fromString(question.getName(), Type.A, DClass.IN, ttl, text, question.getName());
			// The TXT record is added with TTL 0, next to the A record.
			TXTRecord t = new TXTRecord(question.getName(), DClass.IN, 0, "data..");
			m.addRecord(r, Section.ANSWER);
			m.addRecord(t, Section.ANSWER);
			m.getHeader().setRcode(Rcode.NOERROR);
			m.getHeader().setFlag(Flags.QR);
			m.getHeader().setFlag(Flags.AA);
		} catch (Exception e) {
			m = null;
		}

		return m;
	}

	/**
	 * Builds an AAAA response message.
	 *
	 * @param request The request.
	 * @param ipv6    The IP for the answer.
	 * @param ttl     The TTL for the answer.
	 */
	public static Message buildAaaaResponse(DnsQuery request, String ipv6, int ttl) {
		Message m = request.request;

		try {
			Record question = m.getQuestion();
			Record r = Record.fromString(question.getName(), Type.AAAA, DClass.IN, ttl, ipv6, question.getName());
			m.addRecord(r, Section.ANSWER);
			m.getHeader().setRcode(Rcode.NOERROR);
			m.getHeader().setFlag(Flags.QR);
		} catch (Exception e) {
			System.out.println("MU.gRMI, " + e.toString());
			m = null;
		}

		return m;
	}

	/**
	 * Builds an A response message.
	 *
	 * @param request The request.
	 * @param ip      The IP for the answer.
	 * @param ttl     The TTL for the answer.
	 */
	public static Message buildAResponse(DnsQuery request, String ip, int ttl) {
		Message m = request.request;

		try {
			Record question = m.getQuestion();
			Record r = Record.fromString(question.getName(), Type.A, DClass.IN, ttl, ip, question.getName());
			m.addRecord(r, Section.ANSWER);
			m.getHeader().setRcode(Rcode.NOERROR);
			m.getHeader().setFlag(Flags.QR);
		} catch (Exception e) {
			m = null;
		}

		return m;
	}

	/**
	 * Sends NXDOMAIN answer to client.
	 *
	 * @param request The request.
	 */
	public static void sendNxDomain(DnsQuery request) {
		Message m = request.request;

		try {
			m.getHeader().setRcode(Rcode.NXDOMAIN);
			m.getHeader().setFlag(Flags.QR);
			MessageUtil.sendMessage(request, m);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Sends Refused answer to client.
	 *
	 * @param request The request.
	 */
	public static void sendRefused(DnsQuery request) {
		Message m = request.request;

		try {
			m.getHeader().setRcode(Rcode.REFUSED);
			m.getHeader().setFlag(Flags.QR);
			MessageUtil.sendMessage(request, m);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Replies with domain redirection server IP.
	 *
	 * @param request The request.
	 */
	public static void replyWithServerIp(DnsQuery request) {
		String ip = MessageUtil.monitor.getBlockIp();
		Message m = null;

		if (request.queryType == Type.AAAA) {
			String ipv6 = "::ffff:" + ip;
			m = MessageUtil.buildAaaaResponse(request, ipv6, 60);

			if (m != null) {
				// Unset AD flag.
				m.getHeader().unsetFlag(Flags.AD);

				MessageUtil.sendMessage(request, m);
			}
		} else {
			m = MessageUtil.buildAResponse(request, ip, 60);

			if (m != null) {
				// Unset AD flag.
				m.getHeader().unsetFlag(Flags.AD);

				MessageUtil.sendMessage(request, m);
			}
		}
	}

	/**
	 * Whether the answer section has at least one record.
	 *
	 * @param m The response.
	 * @return True if there is at least one.
	 */
	public static boolean hasAnswers(Message m) {
		if (m == null)
			return false;

		try {
			Record[] answers = m.getSectionArray(Section.ANSWER);
			if (answers == null)
				return false;

			if (answers.length > 0)
				return true;
		} catch (Exception e) {
			System.out.println("MU.hA, " + e.toString());
		}

		return false;
	}

	/**
	 * Whether any section has at least one record.
	 *
	 * @param m The response.
	 * @return True if there is at least one.
	 */
	public static boolean hasRecords(Message m) {
		// The question section is not counted.
		if (m == null)
			return false;

		try {
			Record[] answers = m.getSectionArray(Section.ANSWER);
			Record[] authorities = m.getSectionArray(Section.AUTHORITY);
			Record[] additionals = m.getSectionArray(Section.ADDITIONAL);

			if (answers != null && answers.length > 0)
				return true;

			if (authorities != null && authorities.length > 0)
				return true;

			if (additionals != null && additionals.length > 0)
				return true;
		} catch (Exception e) {
			System.out.println("MU.hR, " + e.toString());
		}

		return false;
	}

	/**
	 * Gets A record IPs in the answer.
	 *
	 * @param m The message.
	 * @return IP string array.
	 */
	public static List<String> getAnswerIps(Message m) {
		// Only A records are collected; AAAA and CNAME are skipped. After an error the addresses
		// gathered so far are returned.
		List<String> ips = new ArrayList<>();

		if (m == null)
			return ips;

		try {
			Record[] r = m.getSectionArray(Section.ANSWER);
			if (r == null || r.length == 0)
				return ips;

			for (Record rr : r) {
				if (rr.getType() == Type.A) {
					String ip = ((ARecord) rr).getAddress().getHostAddress();
					ips.add(ip);
				}
			}
		} catch (Exception e) {
			System.out.println("MU.gAIA, " + e.toString());
			;
		}

		return ips;
	}

	/**
	 * Builds a DNS query for the given domain.
	 * 
	 * @param d
	 * @return
	 */
	public static Message buildQuery(String d) {
		Message m = null;

		try {
			// The trailing dot makes the name absolute, so d must not already end with a dot. A
			// name like "a.." fails to parse and gives null.
			Name n = new Name(d + '.');
			// The relay query is always type A; the original type travels inside the name.
			Record r = Record.newRecord(n, Type.A, DClass.IN);
			m = Message.newQuery(r);
		} catch (Exception e) {
			System.out.println("MU.nQ, " + e.toString());
			m = null;
		}

		return m;
	}

	/**
	 * Sends an A response to client.
	 *
	 * @param request The request.
	 * @param ip      The IP for the answer.
	 * @param ttl     The TTL for the answer.
	 */
	public static void sendAResponse(DnsQuery request, String ip, int ttl) {
		Message m = MessageUtil.buildAResponse(request, ip, ttl);

		if (m != null) {
			MessageUtil.sendMessage(request, m);
		}
	}

	/**
	 * Sends an AAAA response to client.
	 *
	 * @param request The request.
	 * @param ip      The IP for the answer.
	 * @param ttl     The TTL for the answer.
	 */
	public static void sendAaaaResponse(DnsQuery request, String ip, int ttl) {
		Message m = MessageUtil.buildAaaaResponse(request, ip, ttl);

		if (m != null) {
			MessageUtil.sendMessage(request, m);
		}
	}

	/**
	 * Sends answers copied from the given message.
	 *
	 * @param request The request.
	 * @param m       The message whose answers are copied.
	 */
	public static void sendCopiedAnswers(DnsQuery request, Message m) {
		// Answers are appended to request.request, so records already in its answer section stay.
		Message m2 = request.request;

		try {
			Record[] recs = m.getSectionArray(Section.ANSWER);
			for (Record r : recs)
				m2.addRecord(r, Section.ANSWER);

			m2.getHeader().setRcode(Rcode.NOERROR);
			m2.getHeader().setFlag(Flags.QR);
			MessageUtil.sendMessage(request, m2);
		} catch (Exception e) {
			System.out.println("MU.sRMC, " + e.toString());
		}
	}

	/**
	 * Whether the given message has CNAME record.
	 *
	 * @return True if it has.
	 */
	public static boolean hasCnameRecord(Message m) {
		if (m == null)
			return false;

		try {
			Record[] recs = m.getSectionArray(Section.ANSWER);
			if (recs == null)
				return false;

			for (Record r : recs) {
				if (r.getType() == Type.CNAME)
					return true;
			}
		} catch (Exception e) {
			System.out.println("MU.hCR, " + e.toString());
		}

		return false;
	}

	/**
	 * Gets minimum TTL in the message.
	 *
	 * @param recs The array of resource records
	 * @return The minimum TTL.
	 */
	public static int minTtl(Record[] recs) {
		if (recs == null || recs.length == 0)
			return 0;

		// The first record counts whatever its type, and later ones count only if they are A or
		// CNAME. For example, [TXT 30, A 300] gives 30. Empty or null input gives 0.
		int t = (int) recs[0].getTTL();
		for (int i = 1; i < recs.length; i++) {
			if (recs[i].getType() == Type.A || recs[i].getType() == Type.CNAME) {
				int t2 = (int) recs[i].getTTL();
				if (t2 < t)
					t = t2;
			}
		}

		return t;
	}

	/**
	 * Whether the given message has A record.
	 *
	 * @return True if it has.
	 */
	public static boolean hasARecord(Message m) {
		if (m == null)
			return false;

		try {
			Record[] recs = m.getSectionArray(Section.ANSWER);
			if (recs == null)
				return false;

			for (Record r : recs) {
				if (r.getType() == Type.A)
					return true;
			}
		} catch (Exception e) {
			System.out.println("MU.hAR, " + e.toString());
		}

		return false;
	}

	/**
	 * Converts JSON object to DnsRecord.
	 * 
	 * @param j
	 * @return
	 */
	public static Record jsonToRecord(JSONObject j) {
		// Missing fields default to an empty name, type 0, TTL 0 and empty data.
		String n = "";
		Object o = j.get("name");
		if (o != null) {
			n = (String) o;

			if (!n.endsWith("."))
				n += '.';
		}

		long ty = 0;
		o = j.get("type");
		if (o != null)
			ty = (Long) o;

		long ttl = 0;
		o = j.get("TTL");
		if (o != null)
			ttl = (Long) o;

		String d = "";
		o = j.get("data");
		if (o != null)
			d = (String) o;

		// 8. Build a record.
		Record r = null;
		try {
			if (ty == Type.TXT) {
				// TXT data is passed as one string instead of being parsed as zone-file text.
				r = new TXTRecord(new Name(n), DClass.IN, ttl, d);
			} else {
				r = Record.fromString(new Name(n), (int) ty, DClass.IN, ttl, d, new Name(n));
			}
		} catch (Exception e) {
			System.out.println("MU.JTR, " + e.toString());
			r = null;
		}

		return r;
	}

	/**
	 * Builds a response message from the given JSON string.
	 *
	 * @param rs JSON response string.
	 * @return The message, or null on failure.
	 */
	public static Message parseJsonResponse(String rs, DnsQuery request, Message m) {
		// 1. parse
		if (m == null) {
			// Falls back to request.request; with both m and request null there is nothing to
			// fill, so null is returned.
			if (request != null)
				m = request.request;
			else
				return null;
		}

		try {
			// 1.1 json object.
			JSONParser p = new JSONParser();
			JSONObject j = (JSONObject) p.parse(rs);

			// 2. set header
			Header h = m.getHeader();
			h.setFlag(Flags.QR);

			// 6. set status and flags.
			h.setRcode(Lib.safeParseInt(j.get("Status").toString()));
			h.setFlag(Flags.RD);
			h.setFlag(Flags.RA);
			if (Lib.str2bool(j.get("AD").toString()))
				h.setFlag(Flags.AD);
			if (Lib.str2bool(j.get("CD").toString()))
				h.setFlag(Flags.CD);
			m.setHeader(h);

			// 8. answer
			Record r = null;
			JSONArray ja = (JSONArray) j.get("Answer");
			// A missing Answer array leaves the answer section as it is. Answers that fail to
			// convert are skipped.
			for (int i = 0; ja != null && i < ja.size(); i++) {
				r = jsonToRecord((JSONObject) ja.get(i));

				if (r != null)
					m.addRecord(r, Section.ANSWER);
			}
		} catch (Exception e) {
			System.out.println("MU.JTM, " + e.toString());
			m = null;
		}

		return m;
	}

	/**
	 * Builds a response message from the given JSON string.
	 *
	 * @param rs JSON response string.
	 * @return The message, or null on failure.
	 */
	public static Message parseJsonResponse(String rs, DnsQuery query) {
		return MessageUtil.parseJsonResponse(rs, query, null);
	}

	/**
	 * Sets the minimum TTL of A, CNAME and AAAA answers.
	 * 
	 * @param m
	 * @param minTtl
	 */
	public static void clampMinTtl(Message m, int minTtl) {
		Record[] rs = m.getSectionArray(Section.ANSWER);
		m.removeAllRecords(Section.ANSWER);

		// Only A, CNAME and AAAA records in the answer section have a TTL below minTtl raised to
		// it; other types are left as they are. The answers keep their order.
		for (Record r : rs) {
			try {
				if (r.getType() == Type.A //
						|| r.getType() == Type.CNAME //
						|| r.getType() == Type.AAAA) {
					r = withTtl(r, Math.max(r.getTTL(), minTtl));
				}
			} catch (Exception e) {
				System.out.println("MU.sMT, " + e.toString());
			}
			m.addRecord(r, Section.ANSWER);
		}
	}

	/**
	 * A copy of the record with another TTL (dnsjava records can't be changed in place).
	 */
	public static Record withTtl(Record r, long ttl) {
		return Record.newRecord(r.getName(), r.getType(), r.getDClass(), ttl, r.rdataToWireCanonical());
	}

	/////////////////////
	// End of class
	/////////////////////
}
