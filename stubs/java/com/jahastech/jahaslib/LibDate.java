/*
 * Stand-in: part of the working replacement of the maker's utility library (see Lib).
 */
package com.jahastech.jahaslib;

public class LibDate {

    /** Seconds since the epoch. */
    public static int unixTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
