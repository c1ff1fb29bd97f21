package com.valbeza.net;

import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * The purpose of this class is to convert URL encoded (%xx) to a string 
 * with all the %xx characters converted to the proper single 8-bit characters.
 */
public class UrlEnDecoder {

    /**
     * The single-argument URLEncoder.encode uses the platform default charset.
     */
    public static String encode(String rawUri) {
        return URLEncoder.encode(rawUri);
    } // encode()

    /**
     * Delimiters come back as tokens. After "%", the first two characters of the next token are
     * hex and the rest is copied unchanged. For example, "a%41b+c" gives "aAb c". A "%" that
     * starts no escape is kept as it is, with the token after it: "100%" and "%zz" stay as they are.
     */
    public static String decode(String encoded) {
        String decoded = "";
        String token;

        // All %'s are converted into hex values.
        // All + is converted into spaces.
        StringTokenizer tokens = new StringTokenizer(encoded,"%+",true);

        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            if (token.equals("%")) {
                token = tokens.hasMoreTokens() ? tokens.nextToken() : "";
                String value = hexValue(token);
                if (value == null) {
                    decoded = decoded + "%" + token;
                } else {
                    decoded = decoded + value + token.substring(Math.min(2, token.length()));
                }
            } else if (token.equals("+")) {
                decoded = decoded + " ";
            } else {
                decoded = decoded + token;
            }
        }
        return decoded;
    } // decode()

    private static String hexValue(String hex) {
        String possibles = "0123456789ABCDEF";
        int len = 1;
        int value1 = 0, value2 = 0;
        char [] carray = new char[len];
        hex = hex.toUpperCase();
        try {
            value1 = possibles.indexOf(hex.charAt(0));
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            value1 = -1;
        }
        try {
            value2 = possibles.indexOf(hex.charAt(1));
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            value2 = 0;
        }
        // A missing second digit counts as 0, so "4" alone gives char 64. A missing first digit
        // or a digit that is not hex gives null: there is no escape.
        if (value1 < 0 || value2 < 0) {
            return null;
        }
        carray[0] = (char) (value1*16+value2);
        return(new String(carray));
    } // hexValue

} // class UrlEnDecoder
