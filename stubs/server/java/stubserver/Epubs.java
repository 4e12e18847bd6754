package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in for the bookstore's servers (see BookstoreServer): builds a book's EPUB from its data entry
 * (container.xml, OPF, NCX, one XHTML file per chapter, the cover image) and the reader's table of contents. A user's
 * own book is encrypted for that user: every XHTML file is IV + AES-128-CBC, listed in META-INF/encryption.xml
 * with the AES key wrapped by the user's uploaded RSA key (RSA/ECB/PKCS1Padding), KeyName = user id.
 */
class Epubs {

    private static final SecureRandom RANDOM = new SecureRandom();

    static String href(int chapter) {
        return "Text/ch" + chapter + ".xhtml";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean fixed(JsonObject book) {
        return "pre-paginated".equals(book.get("layout").getAsString());
    }

    /** XHTML of chapter i (1-based): its title, paragraphs and sections (h2 with ids s<i>-<n>). */
    static String chapter(JsonObject book, int i) {
        JsonObject ch = book.getAsJsonArray("chapters").get(i - 1).getAsJsonObject();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"UTF-8\"/>");
        if (fixed(book)) sb.append("<meta name=\"viewport\" content=\"width=600, height=800\"/>");
        String title = esc(ch.get("title").getAsString());
        sb.append("<title>").append(title).append("</title></head><body>");
        if (fixed(book)) sb.append("<div><img src=\"../Images/cover.png\" alt=\"\"/></div>");
        sb.append("<h1>").append(title).append("</h1>");
        paragraphs(sb, ch);
        JsonArray sections = ch.getAsJsonArray("sections");
        for (int n = 1; sections != null && n <= sections.size(); n++) {
            JsonObject section = sections.get(n - 1).getAsJsonObject();
            sb.append("<h2 id=\"s").append(i).append('-').append(n).append("\">")
                    .append(esc(section.get("title").getAsString())).append("</h2>");
            paragraphs(sb, section);
        }
        return sb.append("</body></html>\n").toString();
    }

    private static void paragraphs(StringBuilder sb, JsonObject part) {
        for (JsonElement p : part.getAsJsonArray("text")) sb.append("<p>").append(esc(p.getAsString())).append("</p>");
    }

    /** The reader's TOC: a navPoint per chapter (sections nested), src relative to the OPF, and each file's size. */
    static JsonObject toc(JsonObject book) {
        JsonArray points = new JsonArray();
        JsonObject weights = new JsonObject();
        JsonArray chapters = book.getAsJsonArray("chapters");
        int order = 0;
        for (int i = 1; i <= chapters.size(); i++) {
            JsonObject ch = chapters.get(i - 1).getAsJsonObject();
            JsonObject point = navPoint("s" + i, ch, ++order, href(i));
            JsonArray sections = ch.getAsJsonArray("sections");
            if (sections != null) {
                JsonArray children = new JsonArray();
                for (int n = 1; n <= sections.size(); n++) {
                    children.add(navPoint("s" + i + "-" + n, sections.get(n - 1).getAsJsonObject(), ++order,
                            href(i) + "#s" + i + "-" + n));
                }
                point.add("navPoint", children);
            }
            points.add(point);
            weights.addProperty(href(i), chapter(book, i).getBytes(StandardCharsets.UTF_8).length);
        }
        JsonObject toc = new JsonObject();
        toc.add("navPoint", points);
        toc.add("weights", weights);
        return toc;
    }

    /**
     * The TOC of an EPUB the server holds as a file (the app's bundled book) from its own toc.ncx, in the form above;
     * null when its dtb:uid is not `id`. Weights are the sizes of the XHTML files beside the NCX.
     */
    static JsonObject toc(byte[] epub, String id) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(epub));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = zip.read(buffer)) != -1; ) out.write(buffer, 0, n);
            files.put(e.getName(), out.toByteArray());
        }
        String ncx = null;
        for (String name : files.keySet()) if (name.endsWith(".ncx")) ncx = name;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(files.get(ncx)));
        boolean found = false;
        NodeList metas = doc.getElementsByTagName("meta");
        for (int i = 0; i < metas.getLength(); i++) {
            Element meta = (Element) metas.item(i);
            if (meta.getAttribute("name").equals("dtb:uid") && meta.getAttribute("content").equals(id)) found = true;
        }
        if (!found) return null;
        JsonObject toc = new JsonObject();
        toc.add("navPoint", navPoints((Element) doc.getElementsByTagName("navMap").item(0)));
        String dir = ncx.substring(0, ncx.lastIndexOf('/') + 1);
        JsonObject weights = new JsonObject();
        for (String name : files.keySet())
            if (name.startsWith(dir) && name.endsWith(".xhtml")) weights.addProperty(name.substring(dir.length()), files.get(name).length);
        toc.add("weights", weights);
        return toc;
    }

    private static JsonArray navPoints(Element parent) {
        JsonArray points = new JsonArray();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !((Element) n).getTagName().equals("navPoint")) continue;
            Element e = (Element) n;
            JsonObject point = new JsonObject();
            point.addProperty("section", e.getAttribute("id"));
            point.addProperty("label", e.getElementsByTagName("text").item(0).getTextContent());
            point.addProperty("playOrder", e.getAttribute("playOrder"));
            point.addProperty("src", ((Element) e.getElementsByTagName("content").item(0)).getAttribute("src"));
            JsonArray children = navPoints(e);
            if (children.size() > 0) point.add("navPoint", children);
            points.add(point);
        }
        return points;
    }

    private static JsonObject navPoint(String section, JsonObject part, int order, String src) {
        JsonObject point = new JsonObject();
        point.addProperty("section", section);
        point.addProperty("label", part.get("title").getAsString());
        point.addProperty("playOrder", String.valueOf(order));
        point.addProperty("src", src);
        return point;
    }

    /**
     * The EPUB of the first `chapters` chapters; with a key, the XHTML files are encrypted for `userId`.
     */
    static byte[] build(JsonObject book, String author, byte[] cover, int chapters, PublicKey key, String userId)
            throws IOException, GeneralSecurityException {
        String id = book.get("id").getAsString();
        String title = esc(book.get("title").getAsString());
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder(),
                encrypted = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
        ZipEntry first = new ZipEntry("mimetype");
        first.setMethod(ZipEntry.STORED);
        first.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        first.setCrc(crc.getValue());
        zip.putNextEntry(first);
        zip.write(mimetype);
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>\n");
        byte[] aes = new byte[16];
        RANDOM.nextBytes(aes);
        for (int i = 1; i <= chapters; i++) {
            manifest.append("<item id=\"ch").append(i).append("\" href=\"").append(href(i))
                    .append("\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
            nav.append("<navPoint id=\"s").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                    .append(esc(book.getAsJsonArray("chapters").get(i - 1).getAsJsonObject().get("title").getAsString()))
                    .append("</text></navLabel><content src=\"").append(href(i)).append("\"/></navPoint>");
            byte[] xhtml = chapter(book, i).getBytes(StandardCharsets.UTF_8);
            if (key != null) {
                xhtml = encrypt(aes, xhtml);
                encrypted.append("<enc:EncryptedData><enc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>"
                        + "<ds:KeyInfo><ds:RetrievalMethod Type=\"http://www.w3.org/2001/04/xmlenc#EncryptedKey\" URI=\"#EK\"/></ds:KeyInfo>"
                        + "<enc:CipherData><enc:CipherReference URI=\"OEBPS/").append(href(i)).append("\"/></enc:CipherData></enc:EncryptedData>");
            }
            zip.putNextEntry(new ZipEntry("OEBPS/" + href(i)));
            zip.write(xhtml);
        }
        if (key != null) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            put(zip, "META-INF/encryption.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" xmlns:enc=\"http://www.w3.org/2001/04/xmlenc#\""
                    + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><enc:EncryptedKey Id=\"EK\">"
                    + "<enc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/>"
                    + "<ds:KeyInfo><ds:KeyName>" + esc(userId) + "</ds:KeyName></ds:KeyInfo><enc:CipherData><enc:CipherValue>"
                    + Base64.getEncoder().encodeToString(rsa.doFinal(aes)) + "</enc:CipherValue></enc:CipherData></enc:EncryptedKey>"
                    + encrypted + "</encryption>\n");
        }
        zip.putNextEntry(new ZipEntry("OEBPS/Images/cover.png"));
        zip.write(cover);
        String layout = fixed(book) ? "<meta property=\"rendition:layout\">pre-paginated</meta>"
                + "<meta property=\"rendition:spread\">none</meta>" : "";
        put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"bookid\">" + id
                + "</dc:identifier><dc:title>" + title + "</dc:title><dc:creator>" + esc(author) + "</dc:creator><dc:language>"
                + book.get("language").getAsString() + "</dc:language>" + layout + "</metadata><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"cover\" href=\"Images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>"
                + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>\n");
        put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\""
                + id + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>\n");
        zip.close();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** IV (16 bytes) followed by the AES/CBC/PKCS5Padding cipher text. */
    private static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = aes.doFinal(plain);
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }
}
