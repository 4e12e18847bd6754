/*
 * Holds the per-user RSA key pair and the AES content key used to read encrypted book files stored
 * under the app's files directory. A caller first calls init with a context. It then obtains a
 * Base64 public key from generateKeyPair (Android Keystore) or from generateKeyPairInternal
 * (SharedPreferences). Next it passes the RSA-encrypted AES key to decryptKeyAtFirst, which
 * unwraps that key with the keystore key or, failing that, with the stored private key, and saves
 * it in AESKey and in the server manager. decryptContent and decryptContentDynamic then read a
 * file, split its leading 16-byte IV from the AES/CBC ciphertext and return the text. clear drops
 * both key arrays.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.bratatro.mooreader.Classes.MooDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class MooDecryptManager {
    /**
     * Read by the file lookup, the pre-API-23 keystore path and the SharedPreferences methods, so
     * init must be called before any of them.
     */
    private Context context;
    private MooDefine define = MooDefine.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();
    /**
     * Base64-decoded wrapped key from the last decryptKeyAtFirst call. AESKey below is the
     * unwrapped key that both content methods decrypt with.
     */
    public byte[] keyByte = null;
    public byte[] AESKey = null;
    protected static final String TAG = "MainActivity";

    private CLManager clManager = new CLManager();
    private static MooDecryptManager instance = new MooDecryptManager();
    private MooDecryptManager() {

    }
    public static MooDecryptManager getInstance() {
        return instance;
    }

    public void init(Context context){
        this.context = context;
    }

    public void clear(){
        keyByte = null;
        AESKey = null;
    }

    /**
     * The alias is com.bratatro. followed by the user id, the same alias decryptKey looks up. Both
     * stored keys are reset first. On API 23 and above, a decrypt-only RSA key with PKCS#1 padding
     * is generated; on API 18 to 22, a self-signed pair is generated. The method returns the
     * Base64 X.509 public key, or null below API 18 or on any error, which is also reported to
     * Crashlytics.
     */
    public String generateKeyPair(String userID){
        String keyName = String.format("com.bratatro.%s",userID);
        String PublicKey64 = null;
        keyByte = null;
        AESKey = null;
        try {
            //android keystore
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider has to be loaded before getCertificate or getEntry can
            // read the new entry.
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                keyPairGenerator.initialize(
                        new KeyGenParameterSpec.Builder(
                                keyName,
                                KeyProperties.PURPOSE_DECRYPT).setDigests(KeyProperties.DIGEST_NONE).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build());
                keyPairGenerator.generateKeyPair();

                //KeyStore(New)(API23以上)
                Certificate cert = keyStore.getCertificate(keyName);
                RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();
                if(define.DEBUG) Log.d(TAG, "PublicKey64 KeyStore(New)(API 23) : " + Base64.encodeToString(pubKey.getEncoded(),0));
                PublicKey64 = Base64.encodeToString(pubKey.getEncoded(),0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                // The certificate is valid from now until 100 years from now.
                Calendar start = new GregorianCalendar();
                Calendar end = new GregorianCalendar();
                end.add(Calendar.YEAR, 100);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyName)
                        .setSubject(new X500Principal(String.format("CN=%s,OU=%s",keyName,this.context.getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                gen.initialize(spec);
                gen.generateKeyPair();

                //KeyStore(New)(API18to22)
                KeyStore.PrivateKeyEntry keyEntryNew = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);
                RSAPublicKey pubKey = (RSAPublicKey)keyEntryNew.getCertificate().getPublicKey();
                if(define.DEBUG) Log.d(TAG, "PublicKey64 KeyStore(New) : " + Base64.encodeToString(pubKey.getEncoded(),0));
                PublicKey64 = Base64.encodeToString(pubKey.getEncoded(),0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(define.DEBUG) Log.e(TAG,"GenerateKeyPair Error");
            clManager.message("Generate keypair error/KeyStore");
        }

        return PublicKey64;

    }

    /**
     * Tries the keystore key first and falls back to the SharedPreferences key only when the
     * keystore attempt returns null. The result, which can be null, is also shared with the server
     * manager through its KEY field. A Base64 decode failure jumps to the catch and leaves AESKey
     * and the server key as they were.
     */
    public void decryptKeyAtFirst(String encryptedKey,String userID){

        try {
            keyByte = Base64.decode(encryptedKey, Base64.DEFAULT);
            AESKey = decryptKey(keyByte,userID);
            if(AESKey == null){
                AESKey = decryptKeyInternal(keyByte,userID);
            }
            serverManager.KEY = AESKey;

        } catch (Exception e) {
            if(define.DEBUG) Log.e(TAG,"decryptKeyAtFirst error");
            clManager.message("decryptKeyAtFirst");
        }
    }


    /**
     * Same steps as decryptContent; the only difference is that a failure here prints the stack
     * trace. Returns an empty string when the file is missing, lies outside the book directory, or
     * fails to decrypt.
     */
    public String decryptContentDynamic(String bookname,String href){
        String result="";
        try {
            File htmlFile = resolveBookFile(bookname, href);
            if(htmlFile != null && htmlFile.exists()) {
                // The whole file is read into memory in 1 KB chunks before decryption, because
                // decrypt needs the complete byte array to split off the IV.
                InputStream htmlIs = new FileInputStream(htmlFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                try {
                    for (int len; (len = htmlIs.read(buffer)) != -1;)
                        bos.write(buffer, 0, len);
                } finally {
                    htmlIs.close();
                }
                byte[] htmlbytes = bos.toByteArray();
                result = decrypt(AESKey, htmlbytes);
            }else{
                if(define.DEBUG) Log.d(TAG,"Not Found File : " + bookname+ "/" +href);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty string for missing, out-of-directory or undecryptable files. A failure is
     * logged only when DEBUG is set. A null AESKey also ends here, because building the AES key
     * spec then throws.
     */
    public String decryptContent(String bookname,String href){
        String result="";
        try {
            File htmlFile = resolveBookFile(bookname, href);
            if(htmlFile != null && htmlFile.exists()) {
                InputStream htmlIs = new FileInputStream(htmlFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                try {
                    for (int len; (len = htmlIs.read(buffer)) != -1;) {
                        bos.write(buffer, 0, len);
                    }
                } finally {
                    htmlIs.close();
                }
                byte[] htmlbytes = bos.toByteArray();
                result= decrypt(AESKey, htmlbytes);
            }else{
                if(define.DEBUG) Log.d(TAG,"Not Found File : " + bookname+ "/" +href);
            }

        } catch (Exception e) {
            if(define.DEBUG) Log.e(TAG,"decryptContent error");
        }
        return result;
    }

    /**
     * Resolves href under files/bookname and compares canonical paths. A href such as ../other/x
     * resolves outside the book directory and yields null. Appending the separator also rejects a
     * sibling that shares the prefix, such as book2 next to book, as well as the book directory
     * itself.
     */
    private File resolveBookFile(String bookname, String href) throws IOException {
        File bookDir = new File(context.getFilesDir() + "/" + bookname);
        File file = new File(context.getFilesDir() + "/" + bookname + "/" + href);
        String basePath = bookDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            return null;
        }
        return file;
    }

    /**
     * Unwraps the RSA-encrypted AES key with the keystore private key stored under the same alias
     * as in generateKeyPair. Returns null when no key exists for the alias or when decryption
     * fails, and decryptKeyAtFirst takes null as the signal to try the SharedPreferences key.
     * Below API 23 the entry is read and the cipher comes from the AndroidOpenSSL provider. A
     * missing entry on that path ends in the outer catch and also returns null.
     */
    public byte[] decryptKey(byte[] key,String userID) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] decryptedBytes = null;
        String keyName = String.format("com.bratatro.%s",userID);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PrivateKey privKey = (PrivateKey) keyStore.getKey(keyName, null);

                if (privKey == null) {
                    if(define.DEBUG) Log.e(TAG,"privKey null");
                    return null;
                }

                try{
                    Cipher cipher;
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE,privKey);
                    // A cipher failure is swallowed here, so decryptedBytes stays null.
                    decryptedBytes = cipher.doFinal(key);
                    if(define.DEBUG) Log.d(TAG, "AES-decryptedBytes(KeyStore): " + decryptedBytes.length + " bytes");
                }catch(Exception e){

                }

            }else{
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);
                RSAPrivateKey privKey = (RSAPrivateKey) keyEntry.getPrivateKey();

                if (privKey == null) {
                    if(define.DEBUG) Log.e(TAG,"privKey null");
                    return null;
                }

                try{
                    Cipher cipher;
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding","AndroidOpenSSL");
                    cipher.init(Cipher.DECRYPT_MODE,privKey);
                    decryptedBytes = cipher.doFinal(key);
                    if(define.DEBUG) Log.d(TAG, "AES-decryptedBytes(KeyStore): " + decryptedBytes.length + " bytes");
                }catch(Exception e){

                }
            }


        } catch (Exception e) {
            if(define.DEBUG) Log.e(TAG,"decryptKey error");
            clManager.message("decryptKey error");
        }

        return decryptedBytes;
    }

    // the first 16 bytes of the content are the IV, the rest is the AES/CBC ciphertext
    public String decrypt( byte[] key,byte[] encrypted) throws Exception{
        // Input shorter than 16 bytes gives a negative array size and throws before any
        // decryption.
        byte[] data = new byte[encrypted.length-16];
        byte[] iv = new byte[16];

        for(int i = 0 ; i < iv.length ; i++){
            iv[i] = encrypted[i];
        }

        for(int i = 16 ; i < encrypted.length ; i++){
            data[i-16] = encrypted[i];
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key length selects AES-128, AES-192 or AES-256 (16, 24 or 32 bytes); cipher.init
        // rejects any other length.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        cipher.init(Cipher.DECRYPT_MODE,secretKeySpec,ivspec);

        byte[] decrypted = cipher.doFinal(data);

        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(decrypted);
    }

    final protected static char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking with 0xFF maps negative
     * bytes to 0 to 255, so byte -1 gives FF. Example: value 60 gives 60>>>4 = 3 and 60&0x0F = 12,
     * so the output is 3C.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Fallback pair kept in a SharedPreferences file named by the alias: PK1 holds the Base64
     * X.509 public key and PK2 the Base64 PKCS#8 private key. A stored public key is reused.
     * Otherwise a 1024-bit RSA pair is generated and both keys are saved with apply, which writes
     * asynchronously. On a generation failure the returned string stays empty.
     */
    public String generateKeyPairInternal(String userID){
        String KeyName = String.format("com.bratatro.%s",userID);
        SharedPreferences mSharedPreferences = context.getSharedPreferences(KeyName, 0);
        String PublicKey64 = mSharedPreferences.getString("PK1", "");
        if(define.DEBUG) Log.d(TAG, "PublicKey64 Internal(load) = " + PublicKey64);

        if(PublicKey64.equals("")){

            KeyPairGenerator keygen;
            try {
                keygen = KeyPairGenerator.getInstance("RSA");
                keygen.initialize(1024, new SecureRandom());
                KeyPair pair = keygen.generateKeyPair();
                PublicKey publicKey = pair.getPublic();
                PrivateKey privateKey = pair.getPrivate();

                PublicKey64 = Base64.encodeToString(publicKey.getEncoded(),0);
                String PrivateKet64 = Base64.encodeToString(privateKey.getEncoded(),0);

                SharedPreferences.Editor mSharedPreferencesEdit = mSharedPreferences.edit();
                mSharedPreferencesEdit.putString("PK1", PublicKey64);
                mSharedPreferencesEdit.putString("PK2", PrivateKet64);
                mSharedPreferencesEdit.apply();

                if(define.DEBUG) Log.d(TAG, "PublicKey64 Internal(New) = " + PublicKey64);

            } catch (Exception e) {
                clManager.message("Generate keypair error/Internal" + e.getLocalizedMessage());
            }
        }else{
            clManager.message("PublicKey64 =" + PublicKey64);
        }
        return PublicKey64;
    }


    /**
     * Rebuilds the PKCS#8 private key from PK2 and unwraps the key with RSA/ECB/PKCS1Padding, the
     * same padding the keystore path uses. When PK2 is absent, key parsing fails; that case and
     * any decryption failure return null.
     */
    public byte[] decryptKeyInternal(byte[] key,String userID) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] decryptedBytes = null;

        String KeyName = String.format("com.bratatro.%s",userID);

        SharedPreferences mSharedPreferences = context.getSharedPreferences(KeyName, 0);
        String privateKey64 = mSharedPreferences.getString("PK2", "");

        try {
            byte[] privatebyte = Base64.decode(privateKey64, Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(privatebyte));

            Cipher cipher;
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE,privateKey);
            decryptedBytes = cipher.doFinal(key);
            if(define.DEBUG) Log.d(TAG, "AES-decryptedBytes(Internal): " + decryptedBytes.length + " bytes");
        } catch (Exception e) {
            clManager.message("decryptKeyInternal fail");
        }

        return decryptedBytes;
    }
}
