// Stand-in for the Motu SDK's string helper (not served by any registry): only what ConfigStore calls.
package com.alibaba.motu.tbrest.utils;

public class StringUtils {
    /** True when s has a character other than white space. */
    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }
}
