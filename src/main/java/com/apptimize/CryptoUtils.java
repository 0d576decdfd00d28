/*
 * Static helpers that read streams fully, gzip strings, hex-encode bytes, RSA-encrypt text in
 * blocks with Base64 output, digest sets of names, compute order-independent Adler-32 checksums
 * over nested collections and maps, and test serializability. Charset names, algorithm names, the
 * hex format and log messages all come from the strings table, which the static initializer fills
 * before any method can run. Security and encoding failures are logged and turned into an empty
 * string, while IO failures in readAll and gzipCompress are rethrown unchecked through
 * sneakyThrow.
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
    private static final String TAG = CryptoUtils.class.getSimpleName();

    private static final String[] strings;

    static {
        // Each entry is decoded once at class load, and the methods below refer to the results by
        // fixed index.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so position 7 uses
        // the third key; applying the same pass again restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static byte[] readAll(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 at end of stream; only bytesRead bytes are copied, because the
                // last chunk of 4096 is usually partial.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                inputStream.close();
                return out.toByteArray();
            } finally {
                // The finally block closes both streams whether reading succeeds or throws.
                inputStream.close();
                out.close();
            }
        } catch (IOException e) {
            // sneakyThrow throws the IOException itself, so this throw never runs and exists only
            // to satisfy the compiler.
            throw sneakyThrow(e);
        }
    }

    public static byte[] gzipCompress(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] bytes = s.getBytes(strings[5]);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
            try {
                gzipOutputStream.write(bytes);
            } finally {
                // Closing the gzip stream writes its trailer into out, so toByteArray below must
                // run after this close or the output would be truncated.
                gzipOutputStream.close();
                out.close();
            }
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
        return out.toByteArray();
    }

    /**
     * The GZIPInputStream constructor reads the gzip header, so input that is not gzip fails here
     * with an IOException; readAll then closes the stream.
     */
    public static String gzipDecompressToString(byte[] gzipBytes) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(gzipBytes);
        byte[] bytes = readAll(new GZIPInputStream(input));
        return new String(bytes, strings[6]);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            sb.append(String.format(strings[13], b));
        }
        return sb.toString();
    }

    public static final byte[] publicKey = new byte[] {
    };

    public static String rsaEncrypt(String payload) {
        String rsaEncoded = "";
        try {
            // The key is rebuilt from the publicKey bytes as an X.509 encoded key on every call.
            PublicKey key = KeyFactory.getInstance(strings[9]).generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance(strings[11]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherData = cryptBlocks(payload.getBytes(strings[12]), Cipher.ENCRYPT_MODE, cipher);
            rsaEncoded = Base64.encode(cipherData);
        } catch (GeneralSecurityException ex) {
            Logger.error(TAG, strings[10], ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.error(TAG, strings[8], ex);
        }
        // Returns an empty string when a security or encoding error was logged above.
        return rsaEncoded;
    }

    private static byte[] cryptBlocks(byte[] content, int mode, Cipher cipher)
            throws BadPaddingException, IllegalBlockSizeException {
        byte[] result = new byte[0];
        // Plaintext is cut into 100-byte chunks and ciphertext into 128-byte chunks. For 250 bytes
        // encrypted: the first block holds 100 bytes; at i=100 it is encrypted and a new 100-byte
        // block starts; at i=200, since 200+100 > 250, the block shrinks to 50; the final doFinal
        // handles those 50. Empty content skips the loop and encrypts an empty block.
        int blockSize = mode == Cipher.ENCRYPT_MODE ? 100 : 128;
        byte[] block = new byte[Math.min(blockSize, content.length)];
        for (int i = 0; i < content.length; ++i) {
            if (i > 0 && i % blockSize == 0) {
                result = concatBytes(result, cipher.doFinal(block));
                block = new byte[i + blockSize > content.length ? content.length - i : blockSize];
            }
            block[i % blockSize] = content[i];
        }
        return concatBytes(result, cipher.doFinal(block));
    }

    /**
     * Each call allocates a new array and copies both inputs, with b1 first.
     */
    private static byte[] concatBytes(byte[] b1, byte[] b2) {
        byte[] result = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, result, 0, b1.length);
        System.arraycopy(b2, 0, result, b1.length, b2.length);
        return result;
    }

    /**
     * Lists that are null are skipped and duplicates collapse in the set, so four null lists give
     * the digest of no input.
     */
    public static String digestSets(final List<String> first, final List<String> second, final List<String> third, final List<String> fourth) {
        try {
            // a sorted set makes the digest independent of which list an entry came from and of its order
            SortedSet<String> classes = new TreeSet<String>();
            if (first != null) {
                classes.addAll(first);
            }
            if (second != null) {
                classes.addAll(second);
            }
            if (third != null) {
                classes.addAll(third);
            }
            if (fourth != null) {
                classes.addAll(fourth);
            }

            MessageDigest digester = MessageDigest.getInstance(strings[2]);
            for (String className : classes) {
                // two zero bytes separate the entries
                digester.update((byte) 0);
                digester.update((byte) 0);
                digester.update(className.getBytes(strings[1]));
            }
            // Returns the hex form of the digest, or an empty string after a logged failure.
            return toHexString(digester.digest());
        } catch (NoSuchAlgorithmException ex) {
            Logger.warn(TAG, strings[3], ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.warn(TAG, strings[4], ex);
        }
        return "";
    }

    /**
     * Whole-valued Double and Float become Long, so 2.0 and 2 share the toString "2" and the same
     * checksum, while 2.5 stays unchanged. NaN fails the comparison and is kept. 1e19 casts to
     * Long.MAX_VALUE, which no longer equals it, so it is kept too.
     */
    private static Object normalizeNumber(Object o) {
        if ((o instanceof Double) && ((double) (Double) o == (long) (double) (Double) o)) {
            return (long) (double) (Double) o;
        }
        if ((o instanceof Float) && ((float) (Float) o == (long) (float) (Float) o)) {
            return (long) (float) (Float) o;
        }
        return o;
    }

    /**
     * The checksum is computed recursively. A collection XORs its elements' checksums and then
     * hashes those 8 bytes. XOR ignores order but also cancels pairs, so [x, x] hashes like an
     * empty collection. Maps go through mapChecksum. Other values hash their toString bytes in the
     * platform default charset.
     */
    public static long adlerChecksum(final Object object) {
        Adler32 checksum = new Adler32();
        if (object instanceof Collection) {
            // order of the elements in the collection should not impact the result
            long ix = 0;
            for (Object o : (Collection)object) {
                ix ^= adlerChecksum(o);
            }
            updateChecksum(checksum, ix);
            return checksum.getValue();
        }
        if (object instanceof Map) {
            updateChecksum(checksum, mapChecksum((Map)object));
            return checksum.getValue();
        }
        if (object == null) {
            checksum.update(strings[0].getBytes());
            return checksum.getValue();
        }

        Object normalized = normalizeNumber(object);
        checksum.update(normalized.toString().getBytes());
        return checksum.getValue();
    }

    /**
     * Within an entry the key is hashed before the value, so swapping them changes the result.
     * Entries are combined by XOR, so iteration order does not matter, and reset clears the
     * running state before the next entry. An empty map gives 0.
     */
    public static long mapChecksum(final Map<?, ?> map) {
        long ix = 0;
        Adler32 checksum = new Adler32();
        for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
            updateChecksum(checksum, adlerChecksum(entry.getKey()));
            updateChecksum(checksum, adlerChecksum(entry.getValue()));
            // fold the result an order-independent way for a map
            ix ^= checksum.getValue();
            checksum.reset();
        }
        return ix;
    }

    public static void updateChecksum(final Checksum checksum, final long value) {
        // ByteBuffer writes the long in big-endian order, so 1 becomes seven zero bytes followed
        // by 0x01.
        byte array[] = ByteBuffer.allocate(8).putLong(value).array();
        checksum.update(array, 0, array.length);
    }

    /**
     * Runs only in beta builds. The object is serialized into a discarded buffer.
     * NotSerializableException is an IOException, so a failure is logged and not thrown.
     */
    public static void checkSerializable(Object value) {
        if (BuildFlags.IS_BETA) {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(new ByteArrayOutputStream());
                oos.writeObject(value);
            } catch(IOException e) {
                Logger.warn(TAG, strings[7], e);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, and the cast is erased, so a
        // checked exception passes out undeclared. The RuntimeException return type lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
