/*
 * Stand-in: part of the working replacement of the maker's utility library (see Lib).
 */
package com.jahastech.jahaslib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class LibFile {

    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    public static boolean cp(String from, String to) {
        try {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The whole file as text, or "" when it can't be read. */
    public static String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The properties in the file, or null when it can't be read. */
    public static Properties readProperties(String path) {
        try (InputStream in = new FileInputStream(path)) {
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeProperties(String path, Properties p) {
        try (OutputStream out = new FileOutputStream(path)) {
            p.store(out, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
