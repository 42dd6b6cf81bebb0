/*
 * Stand-in: a small working replacement of the maker's utility library (not served by any
 * registry), written from its callers in this project; only the members they call.
 */
package com.jahastech.jahaslib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class Lib {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String null2str(String s) {
        return s == null ? "" : s;
    }

    /** Parses a decimal int; anything unparsable gives 0. */
    public static int safeParseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** "1", "y", "yes", "on" and "true" (any case) are true; anything else is false. */
    public static boolean str2bool(String s) {
        s = null2str(s).trim().toLowerCase();
        return s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("on") || s.equals("true");
    }

    public static int bool2int(boolean b) {
        return b ? 1 : 0;
    }

    /** Clamps n into [min, max]. */
    public static int checkRange(int n, int min, int max) {
        return Math.max(min, Math.min(max, n));
    }

    /** A random int from min to max, both included. */
    public static int getRandomInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    public static String join(String[] items, String sep) {
        return items == null ? "" : String.join(sep, items);
    }

    public static String join(List items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * A bit string: the character at index n is '1' when bit n is set, e.g. "0000000000000000000000000001"
     * sets bit 28 (AAAA). Other characters leave their bit clear.
     */
    public static BitSet str2bitset(String s) {
        BitSet bits = new BitSet();
        s = null2str(s);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '1') bits.set(i);
        }
        return bits;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Runs a command and returns what it printed (stdout and stderr), or "" when it can't run. */
    public static String systemOutput(String[] cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            p.waitFor();
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
