package org.lnicholls.galleon.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in for Galleon's tools: only decrypt, which reverses the Base64 the host stores passwords in. */
public class Tools {

    public static String decrypt(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
