/*
 * Opens an unpacked EPUB for reading and gathers what the reader needs into one MooBookItem.
 * unzipEpub extracts the archive into the app's files directory. parseContainer finds the package
 * document, and parseContentOpf reads its metadata, manifest and spine. compareSpineAndSource
 * joins the spine and manifest into spineSourceList. For protected books, parseEncryption and the
 * decrypt steps fill in chapter text. Bookmarks, highlights, table-of-contents nav points and book
 * weights then come from the local SQLite database. One set of public lists and static fields
 * holds the state of a single book, and clear() empties it. init(Context) must run before any step
 * that touches files or the database.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookWeights;
import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Utils.Tools;
import com.bratatro.mooreader.Classes.MooEpubEncryptData;
import com.bratatro.mooreader.Classes.MooEpubEncryptKey;
import com.bratatro.mooreader.Classes.MooEpubManifest;
import com.bratatro.mooreader.Classes.MooEpubSpine;
import com.bratatro.mooreader.Classes.MooEpubSpineSource;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooNavPoints;
import com.bratatro.mooreader.Classes.MooScribbles;
import com.bratatro.mooreader.Classes.MooSpine;
import com.bratatro.mooreader.DBHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MooEpubManager {
	protected static final String TAG = "MooEpubManager";
	
	private MooDefine define = MooDefine.getInstance();
	/**
	 * Eager singleton: the constructor is private, so every caller of getInstance shares this
	 * object and all of its lists.
	 */
	private static MooEpubManager instance = new MooEpubManager();
	private CLManager clManager = new CLManager();
	
	private MooBookItem currentBook;
	private MooUserManager currentUser;
	
	/**
	 * Static and set by parseMetaData. bookType is 1 for a pre-paginated (fixed layout) book and 0
	 * otherwise. flowType is 0 for paginated, 1 for scrolled-continuous, 2 for scrolled-doc and 3
	 * for any other rendition:flow value.
	 */
	public static int bookType = 0, flowType = 0;
	/**
	 * contentOpfPath is the rootfile full-path relative to the book folder; parseContainer sets it
	 * and parseContentOpf reads it, so their order matters.
	 */
	private String contentOpfPath,epubVersion;
	/**
	 * Filled by parseEncryption from EncryptedKey elements. Its size decides whether decryptAESKey
	 * calls the decrypt manager (only with exactly one entry) and how decryptContent matches keys.
	 */
	private ArrayList<MooEpubEncryptKey> encryptedKeyList = new ArrayList<MooEpubEncryptKey>();
	
	/**
	 * Holds only EncryptedData entries whose algorithm is aes128-cbc; the others are skipped
	 * during parsing.
	 */
	public ArrayList<MooEpubEncryptData> encryptedDataList = new ArrayList<MooEpubEncryptData>();
	
	/**
	 * Raw spine itemrefs and manifest items from the package document, in document order, before
	 * they are joined.
	 */
	public ArrayList<MooEpubSpine> spineList = new ArrayList<MooEpubSpine>();
	public ArrayList<MooEpubManifest> manifestList = new ArrayList<MooEpubManifest>();	
	
	//for epub read
	public ArrayList<MooEpubSpineSource> spineSourceList = new ArrayList<MooEpubSpineSource>();
	public ArrayList<MooEpubSpineSource> bookContentList = new ArrayList<MooEpubSpineSource>();
	public ArrayList<MooSpine> spineIndexList = new ArrayList<MooSpine>();

    /**
     * CFI objects parsed from the matching annotation lists; each CFI_ID is set to the bookmark or
     * highlight id so it can be mapped back.
     */
    public ArrayList<MooCFI> bookmarkCFIList = new ArrayList<MooCFI>();
    public ArrayList<MooCFI> highlightCFIList = new ArrayList<MooCFI>();
    public ArrayList<MooCFI> scribblesCFIList = new ArrayList<MooCFI>();

    public ArrayList<MooBookmark> bookmarkList = new ArrayList<MooBookmark>();
    public ArrayList<MooHighLights> highLightList = new ArrayList<MooHighLights>();
	public ArrayList<MooNavPoints> navPointsList = new ArrayList<MooNavPoints>();
    public ArrayList<MooNavPoints> navPointsList3D = new ArrayList<MooNavPoints>();
    public ArrayList<MooBookWeights> bookWeightsList = new ArrayList<MooBookWeights>();

    public ArrayList<MooScribbles> scribblesList = new ArrayList<MooScribbles>();

    /**
     * Feed an expandable list view: parent titles in order, and a map from each parent title to
     * its child titles.
     */
    public List<String> navPointsParentList = new ArrayList<String>();
    public HashMap<String, List<String>> navPointsGroupList = new HashMap<String, List<String>>();
    public List<String> highlightParentList = new ArrayList<String>();
    public HashMap<String, List<String>> hightlightGroupList = new HashMap<String, List<String>>();

    private Context context;
    private MooReaderManager readerManager;

	/**
	 * Directory part of contentOpfPath with its trailing slash, or "" when the package document
	 * sits at the book root; it is prefixed to manifest hrefs to build file paths.
	 */
	public String contentRootPath;
	/**
	 * Static rendition values from the package metadata; parseMetaData resets them to null, and
	 * they stay null when the book declares none.
	 */
	public static String renditionLayout, renditionSpread, renditionOrientation, renditionFlow;
	private DBHelper dbHelper;
	/**
	 * bookDirection is 1 for rtl page progression and 0 otherwise. spineCFI is the even CFI step
	 * index of the spine element within the package element.
	 */
	public int bookDirection, spineCFI;
	private MooDecryptManager decryptManager;

	private MooStringManager mooString;
	
	private MooEpubManager () {		
	}
	
	public static MooEpubManager getInstance() {
		return instance;		
	}

	/**
	 * Must be called before opening a book: the parse and load steps read files through this
	 * context, and dbHelper is created from it.
	 */
	public void init(Context context) {

		this.context = context;
		mooString = MooStringManager.getInstance();
		decryptManager = MooDecryptManager.getInstance();
		readerManager = MooReaderManager.getInstance();
		dbHelper = new DBHelper(context);
	}

	/**
	 * Runs the full open sequence and returns the book, or null when the content key could not be
	 * decrypted. In that case readerManager.keyPairLost is set and no annotations are loaded.
	 */
	public MooBookItem openEpub(MooBookItem thisBook, MooUserManager thisUser) {
		Boolean bRet = false;
		this.currentBook = thisBook;
		this.currentUser = thisUser;
		
		// Empties the lists left by the previous book so the parse steps below append to empty
		// lists.
		clear();
		
		parseContainer();
		parseContentOpf();
		
		compareSpineAndSource();
		parseEncryption();
		decryptAESKey();
		// decryptAESKey is expected to leave the key in decryptManager.AESKey. It only calls the
		// manager when exactly one EncryptedKey was parsed.
		if (decryptManager.AESKey == null) {
            readerManager.keyPairLost = true;
            clManager.message("decryptManager.AESKey == null");
		}else {
			// 0: reflowable epub
			if(bookType == 0) {
				// Only reflowable books get their XHTML chapters decrypted into memory here; fixed
				// layout books skip this step.
				decryptContent();
			}
			
			loadBookmarkFromDB();
			loadHighlightFromDB();
			loadNavPointsFromDB();
            loadBookWeightsFromDB();
            loadHightlightInGroup();
			
			currentBook.bookContentList = spineSourceList;
			currentBook.bookmarkList = bookmarkList;
            currentBook.bookmarkCFIList = bookmarkCFIList;
            currentBook.highLightsList = highLightList;
            currentBook.highlightCFIList = highlightCFIList;
			// The flat nav point list becomes a list of top-level entries, each carrying its
			// direct children.
			currentBook.navPointsList = generateNavPointsLayer(navPointsList);

            currentBook.bookWeightsList = bookWeightsList;
			bRet = true;
		}
		
		return (bRet) ? this.currentBook : null;
	}

	/**
	 * Preview path: no encryption handling, and chapter files are read as plain text. Bookmarks
	 * and highlights are not loaded, so those lists stay empty after clear() and the highlight
	 * groups come out empty. It always returns the book.
	 */
	public MooBookItem openPreviewEpub(MooBookItem thisBook, MooUserManager thisUser) {
		Boolean bRet = false;
		this.currentBook = thisBook;
		this.currentUser = thisUser;

		clear();
		
		parseContainer();
		parseContentOpf();
		
		compareSpineAndSource();
		loadContentInString();
		loadNavPointsFromDB();
        loadBookWeightsFromDB();
        loadHightlightInGroup();

        currentBook.bookContentList = spineSourceList;
		currentBook.bookmarkList = bookmarkList;
		currentBook.highLightsList = highLightList;
		currentBook.navPointsList = generateNavPointsLayer(navPointsList);
        currentBook.bookmarkCFIList = bookmarkCFIList;
        currentBook.highlightCFIList = highlightCFIList;

        currentBook.bookWeightsList = bookWeightsList;
		bRet = true;
		return (bRet) ? this.currentBook : null;
	}
	
	
	/**
	 * Only lists and maps are emptied. contentOpfPath, contentRootPath, bookDirection, spineCFI
	 * and the static rendition fields keep their values until the next parse overwrites them.
	 */
	public void clear(){
		this.encryptedKeyList.clear();
		this.encryptedDataList.clear();
		this.spineList.clear();
		this.manifestList.clear();
		this.spineSourceList.clear();
		this.bookContentList.clear();
		this.bookmarkList.clear();
		this.highLightList.clear();
		this.navPointsList.clear();
        this.navPointsList3D.clear();
		this.navPointsGroupList.clear();
		this.navPointsParentList.clear();
		this.hightlightGroupList.clear();
		this.highlightParentList.clear();
		this.spineIndexList.clear();		
		this.scribblesList.clear();
        this.scribblesCFIList.clear();
		this.bookmarkCFIList.clear();
        this.highlightCFIList.clear();
	}

    /**
     * Extracts the file named EpubFile into a folder named BookFile under the app files directory.
     * It returns true only when every entry was written. On any exception it closes the streams,
     * deletes the partly extracted folder and returns false.
     */
    public Boolean unzipEpub (MooBookItem currentBook) {
        Boolean bRet = false;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            InputStream is = new FileInputStream(context.getFilesDir()
                    + "/" + currentBook.EpubFile);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];

            File epub = new File(context.getFilesDir() + "/" + currentBook.BookFile);
            if (!epub.exists()) {
                epub.mkdirs();
            }
            // Canonical base path against which every entry's resolved path is checked by
            // resolveEntry.
            String basePath = epub.getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {

                String filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = resolveEntry(epub, basePath, filename);
                    fmd.mkdirs();
                    continue;
                }

                File fmd = resolveEntry(epub, basePath, filename);
                // Parent folders are created for each file because an archive may list files
                // without separate directory entries.
                String parent = fmd.getParentFile().getPath();

                File parentDir = new File(parent);
                parentDir.mkdirs();

                // One output stream per entry, closed before the next entry is read.
                fout = new FileOutputStream(fmd);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();
            bRet = true;
        } catch (Exception e) {
            bRet = false;
            // The failure may happen mid-entry, so both streams are closed here without throwing.
            Tools.closeQuietly(fout);
            Tools.closeQuietly(zis);
            try {
                // Removing the half-written folder keeps later opens from seeing an incomplete
                // book.
                File book = new File(context.getFilesDir(), currentBook.BookFile);
                if (book.exists())
                    deleteRecursive(book);
            } catch (Exception e2) {

            }

            if (define.DEBUG)
                Log.e(TAG, "[Epub Error] Unzip Epub Error.");
        }
        return bRet;
    }

    /**
     * Resolves an entry name inside baseDir and throws when its canonical path leaves the folder.
     * For example, with base /files/book, the name "../x" resolves to /files/x and is rejected.
     * Comparing against basePath plus a separator also rejects a sibling such as /files/book2.
     * unzipEpub turns the exception into a false result.
     */
    private static File resolveEntry(File baseDir, String basePath, String name) throws IOException {
        File file = new File(baseDir, name);
        String path = file.getCanonicalPath();
        if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside book folder: " + name);
        }
        return file;
    }
    
	/**
	 * Reads META-INF/encryption.xml into encryptedKeyList and encryptedDataList. It returns false
	 * when the file is absent, as well as on any parse error. Child elements are matched by their
	 * literal prefixed names, such as enc:EncryptedKey, and nested elements are looked up by
	 * prefixed tag name too.
	 */
	public Boolean parseEncryption() {
        Boolean bRet = false;
        try {
            File encryption = new File (context.getFilesDir() + "/" + currentBook.BookFile + "/META-INF/" + "encryption.xml");
            if (encryption.exists()==true) {
                String nameSpace = "urn:oasis:names:tc:opendocument:xmlns:container";
                InputStream  inputStream = new FileInputStream(encryption);
                //Parse xml
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);

                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc;
                try {
                    doc = db.parse(inputStream);
                } finally {
                    inputStream.close();
                }
                doc.getDocumentElement().normalize();

                //Find encryption
                NodeList nodeListContainer = doc.getElementsByTagNameNS(nameSpace, "encryption");

                // If the document has no encryption element, item(0) is null and the resulting
                // exception is caught below, returning false.
                Node nodeContainer = nodeListContainer.item(0);
                if (nodeContainer.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList childNodeList = nodeContainer.getChildNodes();

                    for (int i = 0;i < childNodeList.getLength();i += 1) {
                        Node childNode = childNodeList.item(i);
                        MooEpubEncryptKey epubEncryptKey = new MooEpubEncryptKey();
                        MooEpubEncryptData epubEncryptData = new MooEpubEncryptData();

                        if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("enc:EncryptedKey")) {
                            Element element2 = (Element) childNode;

                            epubEncryptKey.keyId = element2.getAttribute("Id");
                            // getNodeAtr takes the first EncryptionMethod under this key.
                            epubEncryptKey.algorithm = getNodeAtr("enc:EncryptionMethod", element2, "Algorithm");

                            Element element_ds_keyinfo = (Element)element2.getElementsByTagName("ds:KeyInfo").item(0);
                            Element element_ds_keyname = (Element)element_ds_keyinfo.getElementsByTagName("ds:KeyName").item(0);
                            epubEncryptKey.keyName = element_ds_keyname.getTextContent();

                            Element element_enc_ciphedata = (Element)element2.getElementsByTagName("enc:CipherData").item(0);
                            Element element_enc_ciphervalue = (Element)element_enc_ciphedata.getElementsByTagName("enc:CipherValue").item(0);
                            epubEncryptKey.cipherValue = element_enc_ciphervalue.getTextContent();

                            encryptedKeyList.add(epubEncryptKey);
                        }

                        if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("enc:EncryptedData")) {
                            Element element2 = (Element) childNode;

                            epubEncryptData.algorithm = getNodeAtr("enc:EncryptionMethod", element2, "Algorithm");
                            // Only aes128-cbc data is kept; other algorithms are skipped before
                            // any of their fields are read.
                            if (!epubEncryptData.algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc"))
                                continue;

                            epubEncryptData.encryptedDataID = element2.getAttribute("Id");
                            Element element_ds_keyinfo = (Element)element2.getElementsByTagName("ds:KeyInfo").item(0);
                            Element element_ds_retrievalmethod = (Element)element_ds_keyinfo.getElementsByTagName("ds:RetrievalMethod").item(0);
                            epubEncryptData.retrievalMethodType = element_ds_retrievalmethod.getAttribute("Type");
                            // The leading '#' is stripped so the value equals an EncryptedKey Id;
                            // for example, "#EK1" becomes "EK1". decryptContent compares it
                            // against keyId.
                            epubEncryptData.retrievalMethodURI = element_ds_retrievalmethod.getAttribute("URI").replace("#", "");

                            Element ecryptedDataElement = (Element)element2.getElementsByTagName("enc:CipherData").item(0);
                            Element cipherReferenceElement = (Element)ecryptedDataElement.getElementsByTagName("enc:CipherReference").item(0);
                            // Stays URL-encoded here; decryptContent decodes it before comparing
                            // with manifest paths.
                            epubEncryptData.cipherReferenceURI= cipherReferenceElement.getAttribute("URI");

                            encryptedDataList.add(epubEncryptData);
                        }
                    }
                }

                bRet = true;
            }

        } catch (Exception e) {
            bRet = false;
            if (define.DEBUG)
                Log.e(TAG, "[Epub Error] Parse Encryption Error:" + e.getLocalizedMessage());

            clManager.message("\"[Epub Error] Parse Encryption Error:\"+e.getLocalizedMessage()");
        }
		return bRet;
	}

	/**
	 * With exactly one parsed key, its cipher value and key name go to the decrypt manager. With
	 * zero or several keys the manager is not called, and the only trace is the clManager message.
	 */
	public void decryptAESKey () {
		if (encryptedKeyList.size() == 1) {
			String KeyName = encryptedKeyList.get(0).keyName;
			String KeyValue = encryptedKeyList.get(0).cipherValue;

			decryptManager.decryptKeyAtFirst(KeyValue, KeyName);
		}else{
            clManager.message("decryptAESKey, encryptedKeyList.size()= "+null);
        }
	}
	
	/**
	 * For each encrypted entry, this finds spine items whose root-prefixed href equals the decoded
	 * cipher path and whose media type is XHTML, then stores the decrypted text in that item. For
	 * example, contentRootPath "OEBPS/" plus href "Text/ch1.xhtml" matches "OEBPS/Text/ch1.xhtml".
	 * Images, stylesheets and other non-XHTML resources are not decrypted here. The method returns
	 * false if any exception interrupts the loop.
	 */
	public Boolean decryptContent() {
		Boolean bRet = false;
		String bookPath = currentBook.BookFile;
		
		try {
			for (MooEpubEncryptData epubEncryptData : encryptedDataList) {
				// Decoding turns escapes such as %20 into characters so the path matches manifest
				// hrefs, which parseManifest decoded the same way.
				String fileURI =  URLDecoder.decode(epubEncryptData.cipherReferenceURI, "UTF-8");
                for (MooEpubSpineSource spineCode : spineSourceList) {
                	if (fileURI.equals(contentRootPath + spineCode.href) && spineCode.mediaType.contains("application/xhtml+xml")) {
                		String methodURI = epubEncryptData.retrievalMethodURI;

                		// With a single key, every matching file is decrypted. With several keys,
                		// a file is decrypted only when its retrieval URI names one of the parsed
                		// key ids.
                		if (encryptedKeyList.size() == 1) {
                			String result = decryptManager.decryptContent(bookPath, fileURI);

                			spineCode.content = result;
                		}else {
	                		for (MooEpubEncryptKey epubEncryptKey : encryptedKeyList) {
	                			if (methodURI.equals(epubEncryptKey.keyId)) {
	                				String result = decryptManager.decryptContent(bookPath, fileURI);
	                				spineCode.content = result;
	                			}
	                		} 
                		}
                	}
						                	
                }

            }

            bRet = true;
		}catch (Exception e) {
			bRet = false;
			if (define.DEBUG)
				Log.e(TAG, "[Epub Error] Decrypt Error.");
		}
		return bRet;
	}
	
	/**
	 * Reads META-INF/container.xml to set contentOpfPath and contentRootPath. It returns false
	 * when the file is missing or cannot be parsed.
	 */
	public Boolean parseContainer(){
		Boolean bRet = false;
		
		try {
			String nameSpace = "urn:oasis:names:tc:opendocument:xmlns:container";
			File container = new File (context.getFilesDir() + "/" + currentBook.BookFile + "/META-INF/" + "container.xml");

			if (container.exists()==false) {
				bRet = false;
			}else{
				InputStream  inputStream = new FileInputStream(container);

				//Parse xml
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        dbf.setNamespaceAware(true);
		       
		        DocumentBuilder db = dbf.newDocumentBuilder();
		       
		        Document doc;
		        try {
		            doc = db.parse(inputStream);
		        } finally {
		            inputStream.close();
		        }
		        doc.getDocumentElement().normalize();
		       
		        //Find container
		        NodeList nodeListContainer = doc.getElementsByTagNameNS(nameSpace, "rootfile");
		        // Only the first rootfile is used, even when the container lists alternative
		        // renditions.
		        Node nodeContainer = nodeListContainer.item(0);
		        Element element1 = (Element) nodeContainer;

		        //Find rootfile path and root path
		        contentOpfPath = element1.getAttribute("full-path");
		        if (contentOpfPath.contains("/")) {
		        	String[] path = contentOpfPath.split("/");
		        	// Removes the last path segment. For example, "OEBPS/content.opf" splits to a
		        	// last segment of "content.opf", leaving "OEBPS/".
		        	contentRootPath = contentOpfPath.replace(path[path.length-1], "");
		        }else{
		        	contentRootPath = "";
		        }
		        		        
		        if (define.DEBUG)
			        Log.d(TAG, "Epub Content.opf:" + contentOpfPath + "Epub Root:" + contentRootPath);

		        bRet = true;
			}
		} catch (Exception e) {
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Parses the package document at contentOpfPath. It sets epubVersion and spineCFI, then parses
	 * metadata, manifest and spine in that order. Any exception returns false, and lists filled
	 * before the failure keep their entries.
	 */
	public Boolean parseContentOpf(){
		Boolean bRet = false;
		
		try {
			String nameSpace = "http://www.idpf.org/2007/opf";
			File content = new File (context.getFilesDir() + "/" + currentBook.BookFile + "/" + contentOpfPath);

			if (content.exists()==false) {
				bRet = false;
			}else{
				InputStream  inputStream = new FileInputStream(content);

				//Parse xml
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        dbf.setNamespaceAware(true);
		       
		        DocumentBuilder db = dbf.newDocumentBuilder();
		       
		        Document doc;
		        try {
		            doc = db.parse(inputStream);
		        } finally {
		            inputStream.close();
		        }
		        doc.getDocumentElement().normalize();
		       
		        //Find package
		        NodeList nodeListContainer = doc.getElementsByTagNameNS(nameSpace, "package");
		        Node nodeContainer = nodeListContainer.item(0);
		        NodeList childNodeList = nodeContainer.getChildNodes();
		        
		        //Get epub version
		        Element element = (Element)nodeContainer;
		        epubVersion = element.getAttribute("version");

		        if (define.DEBUG)
			        Log.d(TAG, "EPUB Version:" + epubVersion);

                int count =0;
                for (int i = 0;i < childNodeList.getLength();i = i + 1) {
                    Node childNode = childNodeList.item(i);
                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        if (childNode.getNodeName().equals("spine")) {
                            // EPUB CFI steps number element children with even indices starting at
                            // 2. With metadata and manifest before the spine, count is 2 and
                            // spineCFI becomes 6.
                            spineCFI = (count + 1) * 2;
                            break;
                        }
                        count++;
                    }
                }

		        parseMetaData(doc);
		        parseManifest(doc);
		        // parseSpine runs after parseMetaData because it reads the bookType set there.
		        parseSpine(doc);

				bRet = true;
			}
		} catch (Exception e) {
			bRet = false;
		}
		
		return bRet;
	}

	
	/**
	 * Resets bookType, flowType and the rendition fields, then reads meta elements whose property
	 * contains "rendition" from the first metadata element. Values from a previous book therefore
	 * never carry over.
	 */
	public void parseMetaData(Document doc) throws Exception{
		String nameSpace = "http://www.idpf.org/2007/opf";

		// 0: reflowable epub, 1: fixed layout epub
		bookType = 0;
		flowType = 0;
		renditionLayout = null;
		renditionSpread = null;
		renditionOrientation = null;
		renditionFlow = null;

		NodeList nodeListContainer = doc.getElementsByTagNameNS(nameSpace, "metadata");
        Node nodeContainer = nodeListContainer.item(0);
        NodeList childNodeList = nodeContainer.getChildNodes();
        
		for (int i = 0;i < childNodeList.getLength();i = i + 1) {
			Node childNode = childNodeList.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("meta")) {
				Element element = (Element) childNode;
				
				
				if (element.hasAttribute("property") && element.getAttribute("property").contains("rendition")){
					if (element.getAttribute("property").equals("rendition:layout")) {
						renditionLayout = element.getTextContent();
						
						if (renditionLayout != null) {
							if (renditionLayout.equals("pre-paginated")) {
								// Only "pre-paginated" switches the book to fixed layout; any
								// other layout value leaves bookType at 0.
								bookType = 1;
							}
						}
						
					}else if (element.getAttribute("property").equals("rendition:spread")) {
						renditionSpread = element.getTextContent();
						
					}else if (element.getAttribute("property").equals("rendition:orientation")) {
						renditionOrientation = element.getTextContent();
						
					}else if (element.getAttribute("property").equals("rendition:flow")) {
						renditionFlow =  element.getTextContent();
						
						if (renditionFlow != null) {
							if (renditionFlow.equals("paginated")) {
								flowType = 0;
								
							}else if (renditionFlow.equals("scrolled-continuous")) {
								flowType = 1;
								
							}else if (renditionFlow.equals("scrolled-doc")) {
								flowType = 2;
								
							}else{
								flowType = 3;								
							}
							
						}						
					}
				}
			}	
		}
	}
	
	/**
	 * Each element child of the first manifest becomes an entry, whatever its tag. The href is
	 * URL-decoded so it can be compared with decoded cipher references and nav point sources.
	 * Duplicate ids are all kept.
	 */
	public void parseManifest(Document doc) throws Exception {
		String nameSpace = "http://www.idpf.org/2007/opf";
		
        NodeList nodeListContainer = doc.getElementsByTagNameNS(nameSpace, "manifest");
        Node nodeContainer = nodeListContainer.item(0);

        if (nodeContainer.getNodeType() == Node.ELEMENT_NODE) {
        	NodeList childNodeList = nodeContainer.getChildNodes();
        	
        	for (int i = 0;i < childNodeList.getLength();i = i + 1) {
				Node childNode = childNodeList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) childNode;
					
					MooEpubManifest epubManifest = new MooEpubManifest();
					String href = URLDecoder.decode(element.getAttribute("href"), "UTF-8");
					epubManifest.href = href;
					epubManifest.id = element.getAttribute("id") ;
					epubManifest.mediaType = element.getAttribute("media-type");
					manifestList.add(epubManifest);
		        }	
			}        	
        }    	
	}
	
	/**
	 * Reads page direction and itemrefs from the first spine element. A missing
	 * page-progression-direction attribute gives "", so the book is left to right.
	 */
	public void parseSpine(Document doc) throws Exception {
		String nameSpace = "http://www.idpf.org/2007/opf";
		
		NodeList nodeListContainer = doc.getElementsByTagNameNS(nameSpace, "spine");
        Node nodeContainer = nodeListContainer.item(0);

        Element parentElement = (Element) nodeContainer;
        String direction = parentElement.getAttribute("page-progression-direction");
        // 1: right to left, 0: left to right
        if (direction.equals("rtl"))
        	bookDirection = 1;
        else
        	bookDirection = 0;
        
        if (nodeContainer.getNodeType() == Node.ELEMENT_NODE) {
        	NodeList childNodeList = nodeContainer.getChildNodes();
        	
        	for (int i = 0;i < childNodeList.getLength();i = i + 1) {
				Node childNode = childNodeList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) childNode;
					
					MooEpubSpine epubSpine = new MooEpubSpine();
					epubSpine.idref = element.getAttribute("idref");
					// Only the literal "no" marks an item non-linear; a missing attribute reads as
					// "" and counts as linear.
					epubSpine.linear = (element.getAttribute("linear").equals("no")) ? false : true;

					//Rendition:layout by each page
					if (bookType == 1) {
						if (element.hasAttribute("properties"))
							epubSpine.properties = element.getAttribute("properties");
					}
					
					spineList.add(epubSpine);
		        }
			}        	
        }
        
	}
	
	/**
	 * Keeps spine order, matching each itemref against every manifest id. An idref with no
	 * manifest match is dropped. A duplicated manifest id yields one spine source per duplicate.
	 */
	public void compareSpineAndSource() {
		for (MooEpubSpine spine : spineList) {
			for (MooEpubManifest manifest : manifestList) {
				if (spine.idref.equals(manifest.id)) {					
					MooEpubSpineSource spineSource = new MooEpubSpineSource();
					spineSource.idref = spine.idref;
					spineSource.linear = spine.linear;
					spineSource.href = manifest.href;
					spineSource.mediaType = manifest.mediaType;

					spineSourceList.add(spineSource);
				}
			}
		}		
	}

	/**
	 * Used for preview books: each spine item's file is read as-is into content.
	 */
	public void loadContentInString() {
		for (MooEpubSpineSource spineSource : spineSourceList) {
			 String content = loadHtmlInString(spineSource.href);
			 spineSource.content = content;
		}
	}

    /**
     * Builds the path from the book folder, contentRootPath and the href. It returns "" if the
     * file cannot be read. The buffer is sized from available() and decoded with the platform
     * default charset.
     */
    public String loadHtmlInString(String filename) {
        String html = "";
        String path = context.getFilesDir() + "/" + currentBook.BookFile + "/" + contentRootPath + filename;

        if (define.DEBUG)
            Log.d(TAG, "[HTML Path]" + path);

        try {
            File f = new File(path); 
            FileInputStream is = new FileInputStream(f);
            
            StringBuilder builder = new StringBuilder();  

            int size= is.available();  
	        byte[] buffer = new byte[size]; 
	        
	        while (is.read(buffer) > 0) {  
	            builder.append(new String(buffer));
	        }  
	         
	        is.close();                      
	        html = builder.toString();            
            
        }catch (Exception e){        	
        	if (define.DEBUG)
        		Log.e("Error", "Html convert error!!!!!!!!");
        }
        
        return html;
    }
    
    /**
     * Returns the value of the first child node of the first matching descendant, or null when no
     * descendant has this tag.
     */
    private static String getNode(String sTag, Element eElement) {
    	String result = null;
    	
    	NodeList nl = eElement.getElementsByTagName(sTag);
    	if (nl.getLength() == 0) {
    		result = null;
    	}else {
	    	NodeList nlList = eElement.getElementsByTagName(sTag).item(0)
	                .getChildNodes();
	    	Node nValue = nlList.item(0);
	    	result = nValue.getNodeValue();
    	}
    	
    	return result;
    }

	/**
	 * Takes the first matching descendant. getAttribute gives "" for a missing attribute, while a
	 * missing element throws, and callers' catch blocks absorb that.
	 */
	private static String getNodeAtr(String sTag, Element eElement, String name) {
		Node node = eElement.getElementsByTagName(sTag).item(0);
		Element element = (Element) node;

		return element.getAttribute(name);
	}
    
    
    /**
     * Loads this user's bookmarks for the current reading, newest first, skipping rows with
     * DATA_STATE 3. Columns are read by position from select *, so column 0 is not read and the
     * indices follow the table's column order. Errors are printed, and rows read before the error
     * stay in the list.
     */
    public void loadBookmarkFromDB() {    	  
	    bookmarkList.clear();
	    
	    String SQLCommand = "select * " +
	                        "from USER_BOOKMARKS " +
	                        "where USER_ID = ? and READING_ID = ? and DATA_STATE != 3 " +
	                        "order by BOOKMARKED_AT desc";
	    String[] SQLArgs = new String[] {
	                        String.valueOf(currentUser.UserId), String.valueOf(currentBook.READING_ID)};

        if(define.DEBUG)
            Log.d(TAG, "Epub Load BookMark SQL = " + SQLCommand);	    
	    
	    try {
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
		    
	        Cursor cusor = db.rawQuery(SQLCommand, SQLArgs);
	        
	        while (cusor.moveToNext()) {  
	        	MooBookmark mooGetBookmarkClass = new MooBookmark();
	        	
	        	mooGetBookmarkClass.USER_ID = cusor.getString(1);
	        	mooGetBookmarkClass.READING_ID = cusor.getString(2);
	        	mooGetBookmarkClass.BOOKMARK_ID = cusor.getString(3);
	        	mooGetBookmarkClass.POSITION = cusor.getFloat(4);
	        	mooGetBookmarkClass.CONTENT = cusor.getString(5);
	        	mooGetBookmarkClass.BOOKMARKED_AT = cusor.getString(6);
	        	mooGetBookmarkClass.DEVICE = cusor.getString(7);
	        	mooGetBookmarkClass.PERMA_LINK = cusor.getString(8);
	        	mooGetBookmarkClass.LIKES_COUNT = cusor.getInt(9);
	        	mooGetBookmarkClass.LOCATOR_TITLE = cusor.getString(10);
	        	mooGetBookmarkClass.LOCATOR_CFI = cusor.getString(11);
	        	mooGetBookmarkClass.LOCATOR_TEXT = cusor.getString(12);
	        	mooGetBookmarkClass.LOCATOR_POSITION = cusor.getFloat(13);
	        	mooGetBookmarkClass.LOCATOR_SPINE =cusor.getInt(14);


	        	bookmarkList.add(mooGetBookmarkClass);	        	
	        }
	        cusor.close();
	        // CFI parsing runs only when there are bookmarks, so bookmarkCFIList keeps its prior
	        // contents otherwise; openEpub has already emptied it through clear().
	        if (bookmarkList.size() > 0)
	        	parseBookmarkCFI();
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }

    }


    /**
     * Parser CFI from scribblesList and add on scribblesCFIList
     *
     */
    public void parseScribblesCFI(){
        // Entries whose LOCATION does not parse (a null result) are dropped. Each parsed one is
        // added and also reported as an Answers custom event carrying the book title, id and CFI
        // string.
        scribblesCFIList.clear();

        for(MooScribbles getScribbles: scribblesList){
            String CFIString = getScribbles.LOCATION;
            MooCFI CFIObj = readerManager.parseCFI(CFIString);

            if(CFIObj != null){
                scribblesCFIList.add(CFIObj);

                Answers.getInstance().logCustom(new CustomEvent("Played Song")
                        .putCustomAttribute("BookTitle", currentBook.BookTitle)
                        .putCustomAttribute("BookID", currentBook.BookID)
                        .putCustomAttribute("CFI", CFIString));

                if(define.DEBUG)
                    Log.d(TAG, "[Scribbles]" + CFIObj.CFI_ID + " / " + CFIObj.spine + " CFI: " + CFIString + " CFI Parse " + CFIObj.CFI);

                Log.d(TAG,"BookTitle" +currentBook.BookTitle );
                Log.d(TAG,"BookID" +currentBook.BookID );
                Log.d(TAG,"CFI" +CFIString );
            }
        }
    }

    /**
     * Parser CFI from bookmarkList and add on bookmarkCFIList
     *
     */
	public void parseBookmarkCFI() {

        bookmarkCFIList.clear();

		for (MooBookmark getBookmark : bookmarkList) {
			String CFIString = getBookmark.LOCATOR_CFI;
			MooCFI CFIObj = readerManager.parseCFI(CFIString);

			if (CFIObj != null) {
				CFIObj.CFI_ID = getBookmark.BOOKMARK_ID;
                bookmarkCFIList.add(CFIObj);

                if (define.DEBUG)
					Log.d(TAG, "[Bookmarks]" + CFIObj.CFI_ID + " / " + CFIObj.spine + " CFI: " + CFIString + " CFI Parse " + CFIObj.CFI);

                Answers.getInstance().logCustom(new CustomEvent("Played Song")
                        .putCustomAttribute("BookTitle", currentBook.BookTitle)
                        .putCustomAttribute("BookID", currentBook.BookID)
                        .putCustomAttribute("CFI", CFIString));

                Log.d(TAG,"BookTitle" +currentBook.BookTitle );
                Log.d(TAG,"BookID" +currentBook.BookID );
                Log.d(TAG,"CFI" +CFIString );
			}
		}

	}


	/**
	 * Loads this user's highlights for the current reading, newest first, skipping rows with
	 * UPDATE_MARK 3. Columns 0, 12, 13 and 18 are not read, and indices follow the table's column
	 * order.
	 */
	public void loadHighlightFromDB() {    	  
	    highLightList.clear();

        String SQLCommand = "select * " +
	                        "from USER_HILITES " +
	                        "where USER_ID = ? and READING_ID = ? and UPDATE_MARK != 3 " +
	                        "order by HIGHLIGHTED_AT desc";
        String[] SQLArgs = new String[] {
	                        String.valueOf(currentUser.UserId), String.valueOf(currentBook.READING_ID)};
	  
        if (define.DEBUG)
            Log.d(TAG, "Epub Load Highlight SQL = " + SQLCommand);
	  
        
        try {
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
		    
	        Cursor cusor = db.rawQuery(SQLCommand, SQLArgs);
	        
	        while (cusor.moveToNext()) {  
	        	MooHighLights mooHighLightsClass = new MooHighLights();
	        	
	        	mooHighLightsClass.USER_ID = cusor.getString(1);
	        	mooHighLightsClass.BOOK_ID = cusor.getString(2);
	        	mooHighLightsClass.READING_ID = cusor.getString(3);
	        	mooHighLightsClass.HILITE_ID = cusor.getString(4);
	        	mooHighLightsClass.ANNOTATION = cusor.getString(5);
	        	mooHighLightsClass.COMMENTS_COUNT = cusor.getInt(6);
	        	mooHighLightsClass.CONTENT = cusor.getString(7);
	        	mooHighLightsClass.HIGHLIGHTED_AT = cusor.getString(8);
	        	mooHighLightsClass.LIKES_COUNT = cusor.getInt(9);
	        	mooHighLightsClass.MARK_CFI = cusor.getString(10);
	        	mooHighLightsClass.MARK_TEXT = cusor.getString(11);
	        	mooHighLightsClass.MARK_SPINE = cusor.getInt(14);
	        	mooHighLightsClass.PERMALINK_ID = cusor.getString(15);
	        	mooHighLightsClass.PERMALINK_URL = cusor.getString(16);
	        	mooHighLightsClass.POSITION = cusor.getFloat(17);
	        	mooHighLightsClass.UPDATE_MARK = cusor.getInt(19);
	        	
	        	highLightList.add(mooHighLightsClass);	        	
	        }

	        cusor.close();
	        if (highLightList.size() > 0)
	        	parseHighlightCFI();
	        
	        if (define.DEBUG)
				Log.d(TAG, "Epub Highlight Size:" + Integer.toString(highLightList.size()));

	    }catch (Exception e) {
	    	e.printStackTrace();
	    }
     
    } 

	/**
	 * MARK_CFI is a range in three comma-separated parts: parent, start and end. For
	 * "/6/4!/4/2,/1:0,/1:10", CFIString is "/6/4!/4/2/1:0", parentCFI is "/4/2", startCFI is
	 * "/4/2/1:0" and endCFI is "/4/2/1:10". A value with fewer than three parts throws.
	 */
	public void parseHighlightCFI() {      

        highlightCFIList.clear();

        for (MooHighLights getHighlight : highLightList) {
        	String[] CFIPath = getHighlight.MARK_CFI.split(",");
        	
    		String CFIString = CFIPath[0] + CFIPath[1];

            // Keeps the part after '!'. Without a '!', indexOf gives -1, so the whole first part
            // becomes the parent.
            String parentCFI = CFIPath[0].substring(CFIPath[0].indexOf("!") + 1, CFIPath[0].length());
    		String startCFI = parentCFI + CFIPath[1];
    		String endCFI = parentCFI + CFIPath[2];
            
			MooCFI CFIObj = readerManager.parseCFI(CFIString);

			if (CFIObj != null) {
				CFIObj.CFI_ID = getHighlight.HILITE_ID;
                CFIObj.highlightParent = parentCFI;
                CFIObj.highlightStart = startCFI;
                CFIObj.highlightEnd = endCFI;
                highlightCFIList.add(CFIObj);

                if (define.DEBUG)
					Log.d(TAG, "[Highlight]" + CFIObj.CFI_ID + " / " + CFIObj.spine + " CFI: " + CFIString  + " CFI Parse " + CFIObj.CFI);
			}
        }
	}

	/**
	 * Loads every nav point of the book in the order SQLite returns them, with no ORDER BY. It
	 * then labels spine items through getSpineTitle. An exception prints its trace and leaves the
	 * rows read so far.
	 */
	public void loadNavPointsFromDB() {
	    navPointsList.clear();
        navPointsList3D.clear();
        navPointsParentList.clear();
        navPointsGroupList.clear();

	    String SQLCommand = "SELECT * FROM BOOK_NAVPOINTS WHERE BOOK_ID = ?;";
	    String[] SQLArgs = new String[] {String.valueOf(currentBook.BookID)};

        if (define.DEBUG)
            Log.d(TAG, "Epub Load NavPoints SQL = " + SQLCommand);

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cusor = db.rawQuery(SQLCommand, SQLArgs);

            while (cusor.moveToNext()) {

                MooNavPoints mooGetNavClass = new MooNavPoints();

                mooGetNavClass.BOOK_ID = cusor.getString(1);
                mooGetNavClass.PARENT_ID = cusor.getString(2);
                mooGetNavClass.NAVPOINT_ID = cusor.getString(3);
                mooGetNavClass.SPINE_INDEX = cusor.getInt(4);
                mooGetNavClass.NAVPOINT_TITLE = cusor.getString(5);
                mooGetNavClass.NAVPOINT_ORDER = cusor.getString(6);
                // Decoded so sources compare with the URL-decoded manifest hrefs.
                mooGetNavClass.NAVPOINT_SOURCE = URLDecoder.decode(cusor.getString(7), "UTF-8") ;
                mooGetNavClass.NAVPOINT_FILE = cusor.getString(8);

                navPointsList.add(mooGetNavClass);
            }

            cusor.close();
            if (define.DEBUG)
                Log.d(TAG, "Epub NavPoints Size:" + Integer.toString(navPointsList.size()));
            getSpineTitle();

        }catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Nav points whose PARENT_ID is "*" are returned in list order, each given its direct
     * children. Only one level is attached. For A("*"), B(A) and C(B), A gets [B], but C is not
     * placed under B. The MooNavPoints objects in the passed list are modified in place.
     */
    public ArrayList<MooNavPoints> generateNavPointsLayer(ArrayList<MooNavPoints> navPointsList) {
        //get parent navPoints ("*" marks a top level navPoint)
        ArrayList<MooNavPoints> parentList = getNavPointByParentID("*", navPointsList);
        for (MooNavPoints parrentNav : parentList) {
            ArrayList<MooNavPoints> childList = getNavPointByParentID(parrentNav.NAVPOINT_ID, navPointsList);
            if (childList.size() > 0) {
                parrentNav.navPointsList = childList;
            }
        }

        return parentList;
    }

    /**
     * Linear filter that keeps list order; the comparison calls equals on each PARENT_ID, so none
     * may be null.
     */
    public ArrayList<MooNavPoints> getNavPointByParentID(String ParentID, ArrayList<MooNavPoints> navPointsList) {
        ArrayList<MooNavPoints> newNavPointList = new ArrayList<MooNavPoints>();

        for (MooNavPoints navPoints : navPointsList) {
            if (navPoints.PARENT_ID.equals(ParentID)) {
                newNavPointList.add(navPoints);
            }
        }

        return newNavPointList;
    }

	/**
	 * Uses substring matching, and every matching nav point overwrites the title, so the last
	 * match in list order wins. For example, an href "Text/ch1.xhtml" is matched by the sources
	 * "ch1.xhtml" and "Text/ch1.xhtml" alike.
	 */
	public void getSpineTitle() {
		for (MooEpubSpineSource spine : spineSourceList) {
			for (MooNavPoints getNav : navPointsList) {
				if (spine.href.contains(getNav.NAVPOINT_SOURCE)) {
					spine.title = getNav.NAVPOINT_TITLE;
				} 
			}
		}
	}

    /**
     * Recursively nests a flat list from countIndex into newNavPointsList, which it empties first.
     * It appends items whose parent is parentSpine, recurses when an item's parent is the previous
     * item, and stops at a top-level item. The return value is the last visited index minus one,
     * so the caller's index++ revisits the item that ended the recursion. For [A(*), B(A), C(B),
     * D(*)] with "*" and 0, the result is [A, D], with A→[B] and B→[C].
     */
    public int compareNavPoints(ArrayList<MooNavPoints> reNavPointsList,
                                ArrayList<MooNavPoints> newNavPointsList,
                                String parentSpine, int countIndex) {
        int count = 0;
        newNavPointsList.clear();

        for (int index = countIndex; index < reNavPointsList.size(); index++) {

            MooNavPoints getNav = reNavPointsList.get(index);
            String parentID = getNav.PARENT_ID;
            count = index;
            MooNavPoints getNavPre = null;
            if (index > 0) {
                getNavPre = reNavPointsList.get(index - 1);
            }

            if (parentID.equals(parentSpine)) {
                newNavPointsList.add(getNav);
            } else if (parentID.equals("*") ||
                    (getNavPre != null && getNavPre.PARENT_ID.contains(".") && !parentID.contains("."))) {
                break;
            } else {
                getNavPre = reNavPointsList.get(index - 1);
                String navPointId = getNavPre.NAVPOINT_ID;

                if (parentID.equals(navPointId)) {
                    MooNavPoints getNewNav = newNavPointsList.get(newNavPointsList.size() - 1);
                    // Descends into the last appended item's children, starting at this item so it
                    // becomes their first entry; the loop then resumes where the child level
                    // stopped.
                    index = compareNavPoints(reNavPointsList, getNewNav.navPointsList, navPointId, index);

                    if (index == reNavPointsList.size() - 2 &&(!reNavPointsList.get(index + 1).PARENT_ID.equals("*"))) {
                        break;
                    }
                }

            }


        }

        return count - 1;
    }

	/**
	 * Like getSpineTitle but requires exact href equality and walks currentBook.bookContentList;
	 * the last equal nav point sets the title.
	 */
	public void getSpineFromNavPoints() {
		for (MooEpubSpineSource spine : currentBook.bookContentList) {
			for (MooNavPoints navPoints : navPointsList) {
				if (spine.href.equals(navPoints.NAVPOINT_SOURCE)) {
					spine.title = navPoints.NAVPOINT_TITLE;
				} 
			}
		}
	}
	
	/**
	 * Builds navPointsParentList and navPointsGroupList from depth 0 (parent titles) and depth 1
	 * (child titles). Deeper levels are visited but add nothing. Because parents are looked up by
	 * their index i, navPointsParentList must be empty when this is called with deep 0. Duplicate
	 * titles overwrite earlier map entries.
	 */
	public void loadNavPointsInGroup (ArrayList<MooNavPoints> newNavPointsList, int deep, int currentParentDeepCount) {
		List<String> childitem = new ArrayList<String>();	
		
		
		for (int i = 0; i < newNavPointsList.size(); i++) {
			MooNavPoints getNav = newNavPointsList.get(i);

            if (define.DEBUG)
                Log.d(TAG, getNav.NAVPOINT_ID);

            if (deep == 0) {
                navPointsParentList.add(getNav.NAVPOINT_TITLE);
                // A parent without children gets an empty child list right away; a parent with
                // children gets its entry only after its last child has been visited.
                if (getNav.navPointsList.size() == 0) {
                    List<String> emptyList = new ArrayList<String>();
                    navPointsGroupList.put(navPointsParentList.get(i), emptyList);

                    if (define.DEBUG)
                        Log.d(TAG, navPointsParentList.get(i));
                }
            }

            if (deep == 1) {
                childitem.add(getNav.NAVPOINT_TITLE);
            }

			if (getNav.navPointsList.size() != 0) {
				// i is passed down so the depth-1 call can find its parent's title at the same
				// index in navPointsParentList.
				loadNavPointsInGroup(getNav.navPointsList, deep + 1, i);
			}
			
			if (deep == 1 && i == newNavPointsList.size() - 1)
				navPointsGroupList.put(navPointsParentList.get(currentParentDeepCount), childitem);
		}
    }
	
	/**
	 * Each highlight's text becomes a parent, and its annotation the only child. A null annotation
	 * or the literal string "null" gives an empty child list. Highlights with identical text each
	 * appear in the parent list, but the map keeps the last one's children.
	 */
	public void loadHightlightInGroup() {
		highlightParentList.clear();
		hightlightGroupList.clear();

		for (MooHighLights getHighlight : highLightList) {
			highlightParentList.add(getHighlight.CONTENT);

            List<String> childList = new ArrayList<String>();
            if (getHighlight.ANNOTATION != null && !getHighlight.ANNOTATION.equals("null")) {
                childList.add(getHighlight.ANNOTATION);
            }
            hightlightGroupList.put(getHighlight.CONTENT, childList);
		}
    }

	/**
	 * Each child is first deleted directly, which only succeeds for files and empty folders, then
	 * recursed into so folders are emptied; the folder itself is deleted last.
	 */
	public void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles()) {
	            child.delete();
	            deleteRecursive(child);
	        }

	    fileOrDirectory.delete();
	}

    /**
     * Loads weights for the current book, choosing preview or full rows by isPreviewBook formatted
     * as 1 or 0. Errors are swallowed, leaving whatever rows were read.
     */
    public void loadBookWeightsFromDB() {
        bookWeightsList.clear();

        String SQLCommand = String.format("select * from BOOK_WEIGHTS where BOOK_ID = ? and IS_PREVIEW = %s",
                                          Integer.toString(currentBook.isPreviewBook ? 1 : 0));
        String[] SQLArgs = new String[] {String.valueOf(currentBook.BookID)};

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cusor = db.rawQuery(SQLCommand, SQLArgs);

            while (cusor.moveToNext()) {

                MooBookWeights bookWeight = new MooBookWeights();
                bookWeight.BOOK_ID = cusor.getString(1);
                bookWeight.SOURCE = cusor.getString(2);
                bookWeight.WEIGHT = cusor.getInt(3);
                bookWeight.PERCENTAGE = cusor.getInt(4);

                bookWeightsList.add(bookWeight);
            }
            cusor.close();
        } catch (Exception e) {

        }
    }

    /**
     * Refreshes nav points and weights for the already opened book. loadNavPointsFromDB also
     * relabels spineSourceList titles.
     */
    public void reloadNavPoint() {
        loadNavPointsFromDB();
        loadBookWeightsFromDB();

        // refilled in place: the reader's table of contents adapter holds this list
        currentBook.navPointsList.clear();
        currentBook.navPointsList.addAll(generateNavPointsLayer(navPointsList));
        currentBook.bookWeightsList = bookWeightsList;
    }

	public String getContentRootPath() {
		return this.contentRootPath;
	}

	/**
	 * Returns the first entry, in encryption.xml order, whose still-encoded cipher path contains
	 * the given source as a substring, or null when none does.
	 */
	public MooEpubEncryptData getEncryptData(String spineSource) {
		for (MooEpubEncryptData encryptData : encryptedDataList) {
			if (encryptData.cipherReferenceURI.contains(spineSource))
				return encryptData;
		}

		return null;
	}

}
