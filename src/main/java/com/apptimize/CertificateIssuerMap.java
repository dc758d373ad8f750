/*
 * Wraps an X509 certificate in a HashMap that, at construction, holds an entry mapping a fixed key
 * to the issuer's distinguished name from getIssuerX500Principal().getName(), and keeps the
 * certificate reachable through a field. The key is built once by the static initializer through
 * decode, which XORs each character with a value chosen by its position modulo 5.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class CertificateIssuerMap extends HashMap<String, Object> {
    final X509Certificate cert;
    CertificateIssuerMap(X509Certificate cert) {
        this.cert = cert;
        // The static initializer has finished before any instance can be built, so ISSUER_KEY is
        // already set when this put runs.
        put(ISSUER_KEY, cert.getIssuerX500Principal().getName());
    }
    private static final String ISSUER_KEY;
    static {
        ISSUER_KEY = decode("");
    }

    // Reverses the XOR applied to the string literal.
    private static String decode(String encoded) {
        // toCharArray returns a new array, so the argument is left untouched; intern makes equal
        // results share one pooled instance.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

}
