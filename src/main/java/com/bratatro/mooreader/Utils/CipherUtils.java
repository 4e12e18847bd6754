/*
 * Decrypts AES-CBC files whose first 16 bytes hold the IV, with optional raw-deflate decompression
 * of the plaintext, and inflates raw-deflate byte arrays. Every decryptFile overload passes its
 * arguments on to the four-argument File version, with PKCS5 padding and no decompression as
 * defaults. That version reads the whole stream built by decryptToInputStream into memory. Callers
 * who want to stream the data instead call decryptToInputStream directly and then own, and must
 * close, the stream it returns.
 */
package com.bratatro.mooreader.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

    /**
     * 預設使用PKCS5Padding解碼，無壓縮
     */
    public static byte[] decryptFile(String filepath, byte[] keyBytes) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(new File(filepath), keyBytes, true, false);
    }

    /**
     * 預設無壓縮
     */
    public static byte[] decryptFile(String filepath, byte[] keyBytes, boolean isUsePKCS5Padding) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(new File(filepath), keyBytes, isUsePKCS5Padding, false);
    }

    /**
     * 解密一個指定的檔案
     *
     * @param isUsePKCS5Padding  true為PKCS5Padding，false則為NoPadding
     * @param isCompressed       false 表示不做解壓縮動作
     */
    public static byte[] decryptFile(String filepath, byte[] keyBytes, boolean isUsePKCS5Padding, boolean isCompressed) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(new File(filepath), keyBytes, isUsePKCS5Padding, isCompressed);
    }

    /**
     * 預設PKCS5Padding AES解碼，無壓縮
     */
    public static byte[] decryptFile(File file, byte[] keyBytes) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(file, keyBytes, true, false);
    }

    /**
     * 預設無壓縮
     */
    public static byte[] decryptFile(File file, byte[] keyBytes, boolean isUsePKCS5Padding) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        return decryptFile(file, keyBytes, isUsePKCS5Padding, false);
    }

    /**
     * AES解密
     *
     * @param isUsePKCS5Padding  true為PKCS5Padding，false則為NoPadding
     * @param isCompressed       false 表示不做解壓縮動作
     */
    public static byte[] decryptFile(File file, byte[] keyBytes, boolean isUsePKCS5Padding, boolean isCompressed) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        // The whole plaintext is gathered in memory, so the file size bounds memory use.
        InputStream decryptedInputStream = decryptToInputStream(file, keyBytes, isUsePKCS5Padding, isCompressed);
        ByteArrayOutputStream decryptedByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            // Copies in 1024-byte chunks until read returns -1; decryption and any inflation
            // happen inside these reads.
            while ((count = decryptedInputStream.read(buffer)) != -1)
                decryptedByteArrayOutputStream.write(buffer, 0, count);
        } finally {
            // Closed in finally so the file handle is released even when a read throws; closing
            // the outer stream closes the wrapped cipher and file streams.
            decryptedInputStream.close();
        }
        return decryptedByteArrayOutputStream.toByteArray();
    }

    /**
     * 如果不想將資料一次性讀取到記憶體中，可以使用此method傳回InputStream
     */
    public static InputStream decryptToInputStream(File file, byte[] keyBytes, boolean isUsePKCS5Padding, boolean isCompressed) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, DataFormatException {
        // This stream is owned by the returned stream chain; nothing here closes it on success.
        BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
        Cipher cipher;
        if (isUsePKCS5Padding) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } else {
            // With NoPadding the ciphertext after the IV must be a whole number of 16-byte AES
            // blocks.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        // The key must be 16, 24 or 32 bytes, or cipher.init throws InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        byte[] ivByte = new byte[16];
        // The IV is one AES block stored in front of the ciphertext; reading it first leaves the
        // buffered stream positioned at byte 16, where the ciphertext starts.
        fileInputStream.read(ivByte, 0, ivByte.length); //讀取檔案開頭的IV

        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivByte);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

        // Nothing is decrypted yet; the cipher runs lazily as the caller reads.
        CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);
        InputStream inputStream;
        // Inflater(true) is nowrap mode, so the plaintext must be raw deflate data with no zlib
        // header or checksum.
        if (isCompressed)
            inputStream = new InflaterInputStream(cipherInputStream, new Inflater(true));
        else inputStream = cipherInputStream;
        return inputStream;
    }

    /**
     * 解壓縮一個byte array
     */
    public static byte[] inflate(byte[] bytes) throws DataFormatException, IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Also nowrap, so the input is raw deflate, matching the compressed-file path.
        Inflater decompresser = new Inflater(true);
        decompresser.setInput(bytes, 0, bytes.length);
        byte[] temp = new byte[1024];
        // Loops until the final deflate block has been decoded; any bytes after it are ignored.
        while (!decompresser.finished()) {
            int i = decompresser.inflate(temp);
            // A zero-byte result while the inflater still wants input or a preset dictionary means
            // the data ended early or cannot be decoded, so it throws instead of spinning forever.
            // Example: an empty array yields 0 with needsInput true and throws at once.
            if (i == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary())) {
                // end frees the inflater's native memory; it is called on both the error exit and
                // the normal exit.
                decompresser.end();
                throw new DataFormatException("Unexpected end of deflate data");
            }
            outputStream.write(temp, 0, i);
        }
        decompresser.end();
        return outputStream.toByteArray();
    }

    /**
     * 解壓縮一個byte array並轉為字串
     */
    public static String inflateToString(byte[] bytes) throws DataFormatException, IOException {
        byte[] text = inflate(bytes);
        // new String without a charset decodes with the platform default charset.
        return new String(text);
    }
}
