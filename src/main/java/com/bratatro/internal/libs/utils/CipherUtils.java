/*
 * Reads files laid out as a 16-byte IV followed by AES-CBC ciphertext, decrypts them, and can also
 * inflate raw deflate data. It returns the result as a stream, a byte array or a String. The path
 * and File overloads all lead to decryptFile(File, key, padding, compress), which drains the
 * stream built by decryptToInputStream. Callers who take that stream directly must close it
 * themselves. Two separate helpers decrypt a single RSA block and inflate raw deflate data held in
 * memory.
 */
package com.bratatro.internal.libs.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

    /**
     * The shorter overloads set padding to true and compress to false before they delegate.
     */
    public static byte[] decryptFile(String filepath, byte[] key) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(new File(filepath), key, true, false);
    }

    public static byte[] decryptFile(String filepath, byte[] key, boolean padding) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(new File(filepath), key, padding, false);
    }

    public static byte[] decryptFile(String filepath, byte[] key, boolean padding, boolean compress) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(new File(filepath), key, padding, compress);
    }

    public static byte[] decryptFile(File file, byte[] key) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(file, key, true, false);
    }

    public static byte[] decryptFile(File file, byte[] key, boolean padding) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(file, key, padding, false);
    }

    public static byte[] decryptFile(File file, byte[] key, boolean padding, boolean compress) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        // Once the stream exists, the finally block closes it, both at normal end and after a read
        // error, and this also closes the file underneath.
        InputStream inputStream = decryptToInputStream(file, key, padding, compress);
        try {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        while (true) {
            // Reads 1024-byte chunks until end of stream. With padding on, the cipher strips the
            // padding first. For example, a 20-byte plaintext is stored as 16 IV bytes plus 32
            // cipher bytes and comes back as exactly 20 bytes.
            int length = inputStream.read(buffer);
            if (length == -1) {
                return outputStream.toByteArray();
            }

            outputStream.write(buffer, 0, length);
        }
        } finally {
            inputStream.close();
        }
    }

    public static String decryptToString(File file, byte[] key, boolean padding, boolean compress) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        byte[] decryptedData = decryptFile(file, key, padding, compress);
        // Decodes the bytes with the platform default charset.
        return new String(decryptedData);
    }

    public static InputStream decryptToInputStream(File file, byte[] key, boolean padding, boolean compress) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        Cipher cipher;
        if (padding) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } else {
            // Without padding, the ciphertext length must be a multiple of 16, and any fill bytes
            // at the end stay in the output.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }

        // AES accepts only 16-, 24- or 32-byte keys; any other length makes init throw
        // InvalidKeyException.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        // 檔案開頭 16 bytes 為 IV
        byte[] iv = new byte[16];
        // Reading these bytes moves the shared buffered stream to the start of the ciphertext,
        // which is where the cipher stream below begins.
        bufferedInputStream.read(iv, 0, iv.length);

        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivspec);

        CipherInputStream inputStream = new CipherInputStream(bufferedInputStream, cipher);

        FilterInputStream stream;
        if (compress) {
            // raw deflate (無 zlib header)
            Inflater inflater = new Inflater(true);
            // Decryption runs first and inflation second, so the stored data must have been
            // compressed before it was encrypted.
            stream = new InflaterInputStream(inputStream, inflater);
        } else {
            stream = inputStream;
        }

        return stream;
    }

    public static byte[] decryptToByte(byte data[], Key privateKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // RSA with PKCS#1 padding decrypts one block in a single doFinal call, so data must be
        // exactly one key-length block, for example 256 bytes for a 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    /**
     * Raw deflate decompress
     */
    public static byte[] inflate(byte[] data) throws DataFormatException, IOException {
        //必先產生一個輸出串流
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //透過Inflater這個類別來進行解壓縮
        Inflater decompresser = new Inflater(true);
        decompresser.setInput(data, 0, data.length);

        byte[] buffer = new byte[1024];
        // Loops until the deflate end marker is reached, and each pass copies out up to 1024
        // bytes.
        while (!decompresser.finished()) {
            int resultLength = decompresser.inflate(buffer);
            // A pass that produces nothing while the inflater still wants more input or a
            // dictionary means the data was cut short, and without this check the loop would spin
            // forever. end() frees the native state before the exception is thrown.
            if (resultLength == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary())) {
                decompresser.end();
                throw new DataFormatException("Incomplete deflate data");
            }
            outputStream.write(buffer, 0, resultLength);
        }
        decompresser.end();
        return outputStream.toByteArray();
    }

    /**
     * 解壓縮後將資料轉為 String
     */
    public static String inflateToString(byte[] data) throws DataFormatException, IOException {
        byte[] outputData = inflate(data);
        // Like decryptToString, this decodes with the platform default charset.
        return new String(outputData);
    }

}
