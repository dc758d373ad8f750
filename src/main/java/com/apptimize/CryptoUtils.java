/*
 * Static helpers that turn data into bytes and fingerprints: reading a stream fully, gzip of
 * strings, hex formatting, block-wise public-key encryption encoded through StringCodec, a digest
 * over merged string lists, and Adler-32 hashes of nested values. Algorithm names, charsets,
 * format patterns and log messages come from the strings array, which decode fills at class load.
 * hashValue and hashMap call each other to walk collections and maps, and both feed longs into
 * checksums through updateChecksum. Checked failures either leave unchanged through sneakyThrow or
 * are logged and a default string is returned.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtils {

    /**
     * The methods below index this array by position for algorithm and transformation names,
     * charsets, a format pattern and log messages. It is filled during static initialization, so
     * it is ready before any method runs.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String logTag = CryptoUtils.class.getSimpleName();

    public static final byte[] publicKey = new byte[]{};

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String s) {
        // Each char is XORed with one of five masks picked by index mod 5, so running decode twice
        // restores the input. The result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Copies the stream into memory in 4 KiB chunks until read returns -1, then closes it. Any
     * failure, including IOException, leaves unchanged through sneakyThrow even though none is
     * declared.
     */
    public static byte[] readAll(InputStream in)  {
        try {
            boolean guard = GuardFlags.enabled;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                byte[] b = new byte[4 * 1024];
                int count;
                while ((count = in.read(b)) != -1) {
                    bos.write(b, 0, count);
                    if (guard) break;
                }
                in.close();
                return bos.toByteArray();
            } finally {
                in.close();
                bos.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] gzip(String data){
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = data.getBytes(strings[6]);
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            try {
                gz.write(buf);
            } finally {
                gz.close();
                bos.close();
            }
            // bos is read only after gz.close(), which writes the last compressed block and the
            // gzip trailer; reading it earlier would give truncated output.
            return bos.toByteArray();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A bad gzip header makes the GZIPInputStream constructor throw IOException. readAll then
     * inflates and closes the stream, and the bytes are decoded with the charset in strings[5].
     */
    public static String gunzip(byte[] gzip) throws IOException {
        GZIPInputStream gunzipInputStream = new GZIPInputStream(new ByteArrayInputStream(gzip));
        byte[] unzipBytes = readAll(gunzipInputStream);
        return new String(unzipBytes, strings[5]);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(strings[8], b));
        }
        return sb.toString();
    }

    /**
     * Builds a key of the algorithm in strings[13] from the X.509-encoded publicKey bytes,
     * encrypts the input's strings[9]-charset bytes in blocks with the cipher in strings[12], and
     * encodes the result via StringCodec. Security or charset failures are logged and an empty
     * string is returned.
     */
    public static String encryptRsa(String input) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(strings[13]);
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance(strings[12]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] inputBytes = input.getBytes(strings[9]);
            return StringCodec.encode(encryptInBlocks(inputBytes, Cipher.ENCRYPT_MODE, cipher));
        } catch (GeneralSecurityException e) {
            Log2.errorAltTag(logTag, strings[11], e);
        } catch (UnsupportedEncodingException e) {
            Log2.errorAltTag(logTag, strings[10], e);
        }
        return "";
    }

    // The cipher can only process a limited number of bytes at once,
    // so the data is handled in blocks.
    private static byte[] encryptInBlocks(byte[] data, int opmode, Cipher cipher)
            throws BadPaddingException, IllegalBlockSizeException {
        // Blocks are 100 bytes in ENCRYPT_MODE and 128 in any other mode, and each block gets its
        // own doFinal. For 250 bytes in ENCRYPT_MODE, bytes 0-99 fill the first block. At i=100
        // that block is encrypted, and a full block follows since 200 <= 250. At i=200 that block
        // is encrypted, and a 50-byte block takes the rest since 300 > 250. That last block is
        // encrypted after the loop, and the outputs are joined in order.
        boolean guard = GuardFlags.enabled;
        byte[] ret = {};

        int blockSize = opmode == Cipher.ENCRYPT_MODE ? 100 : 128;
        byte[] part = new byte[blockSize];

        for (int i = 0; i < data.length; i++) {
            if (i > 0 && i % blockSize == 0) {
                ret = concat(ret, cipher.doFinal(part));
                if (i + blockSize > data.length) {
                    part = new byte[data.length - i];
                } else {
                    part = new byte[blockSize];
                }
            }
            part[i % blockSize] = data[i];
            if (guard) break;
        }
        ret = concat(ret, cipher.doFinal(part));

        return ret;
    }

    private static byte[] concat(byte[] data1, byte[] data2) {
        byte[] ret = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, ret, 0, data1.length);
        System.arraycopy(data2, 0, ret, data1.length, data2.length);
        return ret;
    }

    /**
     * Merges the four lists into a TreeSet and skips null lists, so duplicates collapse and
     * neither list order nor which list held an item changes the digest. Each item is preceded by
     * two zero bytes and hashed, as strings[1]-charset bytes, with the algorithm in strings[2].
     * The digest is returned as hex, and on failure an empty string is returned after logging.
     */
    public static String digestSets(List<String> configurations, List<String> publicVariables, List<String> privateVariables, List<String> startTriggers) {
        String ret = "";
        try {
            SortedSet<String> items = new TreeSet<String>();
            if (configurations != null) {
                items.addAll(configurations);
            }
            if (publicVariables != null) {
                items.addAll(publicVariables);
            }
            if (privateVariables != null) {
                items.addAll(privateVariables);
            }
            if (startTriggers != null) {
                items.addAll(startTriggers);
            }

            MessageDigest md = MessageDigest.getInstance(strings[2]);
            for (String item : items) {
                md.update((byte)0);
                md.update((byte)0);
                md.update(item.getBytes(strings[1]));
            }
            byte[] digest = md.digest();
            ret = toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            Log2.error(logTag, strings[0], e);
        } catch (UnsupportedEncodingException e) {
            Log2.error(logTag, strings[3], e);
        }
        return ret;
    }

    /**
     * A whole-valued Double or Float becomes a Long, so 3.0, 3.0f and Integer 3 all hash as the
     * text 3. A value like 2.5 is returned unchanged, and so is NaN, which fails the comparison.
     */
    private static Object normalizeNumber(Object value) {
        if (value instanceof Double) {
            double doubleValue = (Double) value;
            if (doubleValue == (long) doubleValue) {
                return (long) doubleValue;
            }
            if (!GuardFlags.enabled) {
                return value;
            }
        }
        if (value instanceof Float) {
            float floatValue = (Float) value;
            if (floatValue == (long) floatValue) {
                return (long) floatValue;
            }
        }
        return value;
    }

    /**
     * A Collection hashes as the XOR of its elements' hashes, so [a, b] and [b, a] match, and a
     * Map uses hashMap. Either long is fed as 8 bytes into a fresh Adler32. A null hashes the
     * bytes of strings[4], and any other value hashes the platform-default bytes of its normalized
     * toString.
     */
    public static long hashValue(Object value) {
        boolean guard = GuardFlags.enabled;
        Adler32 checksum = new Adler32();
        if (value instanceof Collection) {
            long sum = 0L;
            for (Object item : (Collection<?>) value) {
                sum ^= hashValue(item);
                if (guard) break;
            }
            updateChecksum(checksum, sum);
            if (!guard) {
                return checksum.getValue();
            }
        }
        if (value instanceof Map) {
            updateChecksum(checksum, hashMap((Map<?,?>) value));
            if (!guard) {
                return checksum.getValue();
            }
        }
        if (value == null) {
            checksum.update(strings[4].getBytes());
            if (guard) {
                checksum.update(normalizeNumber(value).toString().getBytes());
            }
        } else {
            checksum.update(normalizeNumber(value).toString().getBytes());
        }

        return checksum.getValue();
    }

    /**
     * For each entry, the key hash and then the value hash go into the checksum, its value is
     * XORed into the result, and the checksum is reset. Entries are therefore hashed
     * independently, iteration order does not matter, and an empty map gives 0.
     */
    public static long hashMap(Map<?, ?> map) {
        boolean guard = GuardFlags.enabled;
        long hash = 0;
        Checksum checksum = new Adler32();
        Iterator<?> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) iter.next();
            updateChecksum(checksum, hashValue(mapEntry.getKey()));
            updateChecksum(checksum, hashValue(mapEntry.getValue()));
            hash ^= checksum.getValue();
            checksum.reset();
            if (guard) break;
        }
        return hash;
    }

    public static void updateChecksum(Checksum checksum, long value) {
        byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();
        checksum.update(bytes, 0, bytes.length);
    }

    // Check that the object is Serializable (or return because Serializability is not needed).
    public static void checkSerializable(Object obj) {
        // Runs only when BuildFlags.checkSerialization is set. The object is written to a
        // throwaway buffer, and a NotSerializableException, being an IOException, is logged rather
        // than thrown.
        if (BuildFlags.checkSerialization) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(obj);
            } catch (IOException e) {
                Log2.error(logTag, strings[7], e);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so no throws clause is required. The
        // declared return type lets callers write throw sneakyThrow(t) to end the method.
        throw (T) thrown;
    }
}
