package com.calvitra.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns a stored password into plain text. Passwords are stored Base64-encoded in
 * servers.properties and in the DB_PASSWORDD column of GET_CONNECTION_DETAILS.
 */
public class Decrypt {

    /**
     * Returns null for a missing or undecodable value.
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
