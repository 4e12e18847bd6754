/*
 * Runs a local NanoHTTPD server on a random port that streams files from the current book's root
 * folder, decrypting the ones listed as encrypted before sending them. init stores the context,
 * starts the server and then builds an in-memory LRU cache of streams. Each request looks up its
 * media type in the EPUB manager's spine list and checks for encryption against its encrypted-data
 * list. All AES decryption here reads KEY at call time and expects a payload whose first 16 bytes
 * are the CBC IV, followed by the ciphertext.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooEpubEncryptData;
import com.bratatro.mooreader.Classes.MooEpubSpineSource;
import com.bratatro.mooreader.Utils.CipherUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.zip.DataFormatException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MooServerManager{

    protected static final String TAG = "MooServerManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static MooServerManager instance = new MooServerManager();
    private MooDecryptManager rsaManager = MooDecryptManager.getInstance();
    private MooDefine define = MooDefine.getInstance();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    /**
     * Not assigned anywhere in this class; every decrypt path here passes the current value to
     * CipherUtils or decrypt.
     */
    public byte[] KEY;
    /**
     * Set by startServer; localHostURL builds its address from it.
     */
    public int port;

    private MooServerManager() {
    }

    public static MooServerManager getInstance() {
        return instance;
    }

    private Context context;
    public void init(Context context) {
        // Stored before startServer runs, because startServer hands this context to the web
        // server.
        this.context = context;

        startServer();
        initMemoryCache();
    }

    private LruCache<String,InputStream> mMemoryCache;
    private void initMemoryCache(){
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, InputStream>(cacheSize) {
            // available() reports only the bytes readable without blocking, with integer division:
            // 3000 bytes count as 2 KB, a stream under 1024 bytes counts as 0, and an exception
            // also counts as 0.
            @Override
            protected int sizeOf(String key, InputStream bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items. available() measures without reading the stream.
                int size = 0;
                try {
                    size = (bitmap.available() / 1024);
                } catch (Exception e) {
                }
                return size;
            }
        };
    }

    public void addToMemoryCache(String key, InputStream bitmap){
        // The first stream stored under a key is kept and later ones are dropped; this lookup also
        // marks the entry as recently used.
        if (getFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public InputStream getFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Reads in 1 KB chunks until end of stream and leaves the stream open for the caller to close.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;

        // we need to know how may bytes were read to write them to the byteBuffer
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    public void startServer() {
        int portLen = 4;
        Random rand = new Random();
        String port = "";

        // Each of the four digits is 1 to 8, so the port is between 1111 and 8888; digits 3, 7, 1
        // and 5 give 3715.
        for (int i = 0; i < portLen; i++) {
            port += Integer.toString(rand.nextInt(8) + 1);
        }
        this.port = Integer.parseInt(port);

        Log.d(TAG, "startServer: " + this.port);
        simpleWebServer = new mooSimpleWebServer(this.port);
        simpleWebServer.init(this.context);
        // A start failure is only logged, and only in debug mode, so port may be set while nothing
        // is listening on it.
        try {
            simpleWebServer.start();
            if (define.DEBUG) Log.e(TAG, "Local server start!");
        } catch (Exception e) {
            if (define.DEBUG)  Log.e(TAG, "Local server init failed");
        }
    }

    /**
     * Closes open connections before stopping and drops the reference, so startServer has to run
     * again before anything is served.
     */
    public void stopServer() {
        simpleWebServer.closeAllConnections();
        simpleWebServer.stop();
        simpleWebServer = null;
    }

    public String localHostURL(){
        return "http://localhost:" + Integer.toString(this.port) + "/";
    }

    /**
     * Restarts the same server instance, so the port and localHostURL stay the same.
     */
    public void reConnect(){
        simpleWebServer.closeAllConnections();
        simpleWebServer.stop();
        try {
            simpleWebServer.start();
            if (define.DEBUG) Log.e(TAG, "Local server start!");
        } catch (Exception e) {
            if (define.DEBUG) Log.e(TAG, "Local server init failed");
        }
    }

    /*Local Server*/
    private mooSimpleWebServer simpleWebServer;

    /**
     * An inner class, so it shares the outer KEY, epubManager and decrypt.
     */
    public class mooSimpleWebServer extends NanoHTTPD {

        private Context context;
        private MooReaderManager readerManager = MooReaderManager.getInstance();
        private String AES_HEX = "AES_HEX_KEY_PLACEHOLDER";

        public mooSimpleWebServer(int port) {
            super(port);
        }

        public void init(Context context){
            this.context = context;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // NanoHTTPD gives the request path with a leading slash, which replaces the separator
            // trimmed from the book root below.
            final String uri = session.getUri();
            String mediaType = "";
            InputStream result = null;

            //book root path without the trailing separator
            String baseURL = readerManager.bookRootURL.substring(0,readerManager.bookRootURL.length()-1);

            try {
                //get mediatype
                for (MooEpubSpineSource spine : epubManager.spineSourceList) {
                    // Needs an exact match with a spine href; with no match the media type stays
                    // an empty string.
                    if (uri.equals(spine.href)) {
                        mediaType = spine.mediaType;
                        break;
                    }
                }

                // Encrypted entries are decrypted from the file by CipherUtils; other entries are
                // opened as plain file streams.
                if (checkEncryption(uri)) {
                    File fileNeedToDecrypted = new File(baseURL, uri);
                    result = CipherUtils.decryptToInputStream(fileNeedToDecrypted , KEY, true, false );
                } else {
                    //read InputStream from book file
                    result = new FileInputStream(baseURL + uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }

            // A chunked response does not need the content length up front, so the decrypted
            // stream can be sent as it is.
            return newChunkedResponse(Response.Status.OK, mediaType, result);
        }

        /*Basic
        * decrypt InputStream to byte array
        *
        * PARAMS: InputStream ( encrypted input stream)
        * RETURNS: byte[] ( decrypted bytes by KEY)
        * **/
        public byte[] decryptStream(InputStream inputStream) {
            byte[] result = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int bytesRead = 0;
                // Buffers the whole encrypted stream in memory, because decrypt needs the 16-byte
                // IV at the front and the full ciphertext.
                while ((bytesRead = inputStream.read(buf)) != -1) {
                    bos.write(buf, 0, bytesRead);
                }
                byte[] encryptedBytes = bos.toByteArray();
                result = decrypt(KEY, encryptedBytes);

            } catch (Exception e) {
                Log.e(TAG, "decryptStream failed:"+e.getMessage());
            }
            return result;
        }
    }

    public Boolean checkEncryption(String uri) {
        Boolean result = false;

        for (MooEpubEncryptData encrypt : this.epubManager.encryptedDataList) {
            // Uses a substring test: URI "/a.html" matches a reference "OEBPS/a.html". The loop
            // stops at the first match, and an empty list gives false.
            if (encrypt.cipherReferenceURI.contains(uri)) {

                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only tests encryptData for null. Non-null means CipherUtils decrypts the file, and null
     * returns the raw file behind a buffer. Failures are thrown, not logged.
     */
    public InputStream decryptStream(String path, MooEpubEncryptData encryptData) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, DataFormatException, InvalidAlgorithmParameterException {

        InputStream head;
        File fileNeedToDecrypted = new File(path);
        if(encryptData != null){
            head = CipherUtils.decryptToInputStream(fileNeedToDecrypted , KEY, false, true );
        } else {
            head = new BufferedInputStream(new FileInputStream(fileNeedToDecrypted));
        }
        return head;
    }

    /**
     * Returns null on any failure, including input shorter than the 16-byte IV, so callers have to
     * check for null.
     */
    public byte[] decryptStream(InputStream inputStream) {

        byte[] result = null;

        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buf)) != -1) {
                bos.write(buf, 0, bytesRead);
            }

            byte[] encryptedBytes = bos.toByteArray();
            result = decrypt(KEY, encryptedBytes);

        } catch (Exception e) {
            Log.e(TAG, "decryptStream failed:"+e.getMessage());
        }
        return result;
    }

    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Two hex characters make one byte: "1aff" gives {26, -1}. With an odd length, charAt(i+1)
        // goes past the end and throws.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * The layout is IV (16 bytes) followed by ciphertext. A 48-byte input gives 32 bytes of
     * ciphertext and 16 to 31 bytes of plaintext once the PKCS5 padding is removed. Input under 16
     * bytes fails when the array is allocated.
     */
    public byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {

        byte[] realEncryptData = new byte[encrypted.length-16];
        byte[] key2 = new byte[16];

        /*將前16 byte的key取出*/
        for(int i = 0 ; i < key2.length ; i++){
            key2[i] = encrypted[i];
        }
        /*將後面的 data 取出*/
        for(int i = 16 ; i < encrypted.length ; i++ ){
            realEncryptData[i-16] = encrypted[i];
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");    // 設置Cipher對象
        // AES accepts only 16-, 24- or 32-byte keys; any other KEY length makes cipher.init throw.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");   // 設置密鑰
        IvParameterSpec ivspec = new IvParameterSpec(key2);            // 設置向量
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec ,ivspec);       // 初始化Cipher對象

        byte[] decrypted = cipher.doFinal(realEncryptData);            // 解密

        return decrypted;
    }

    /**
     * Expects params[0] to be an encrypted InputStream and params[1] a media type String. It
     * decrypts off the main thread and hands the result to the delegate on the UI thread.
     */
    public class mooSimpleServerDecryptTask extends AsyncTask<Object, Integer, InputStream> {

        mooAsyncResponseStream delegate = null;
        String mediaType;
        public mooSimpleServerDecryptTask(mooAsyncResponseStream delegate) {
            this.delegate = delegate;
        }

        @Override
        protected InputStream doInBackground(Object... params) {

            InputStream inputStream = (InputStream) params[0];
            mediaType = (String) params[1];

            // A failed decryption gives the delegate null.
            byte[] decrypted = decryptStream(inputStream);
            return decrypted == null ? null : new ByteArrayInputStream(decrypted);
        }

        @Override
        protected void onPostExecute(InputStream result) {
            // The delegate is called without a null check, so the constructor has to receive a
            // non-null one.
            delegate.onTaskComplete(result, mediaType);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public byte[] decryptStream(InputStream inputStream) {

            byte[] result = null;

            try {

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                int bytesRead = 0;
                while ((bytesRead = inputStream.read(buf)) != -1) {
                    bos.write(buf, 0, bytesRead);
                }

                byte[] encryptedBytes = bos.toByteArray();
                // Uses the outer KEY and decrypt, so KEY has to be set before the task runs.
                result = decrypt(KEY, encryptedBytes);

            } catch (Exception e) {
                Log.e(TAG, "decryptStream failed:"+e.getMessage());
            }
            return result;
        }
    }

    /**
     * Gets the decrypted stream (null on failure) together with the media type passed to the task.
     */
    public interface mooAsyncResponseStream {
        void onTaskComplete(InputStream inputStream, String mediaType);
    }
}
