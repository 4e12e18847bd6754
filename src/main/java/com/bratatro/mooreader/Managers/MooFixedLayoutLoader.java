/*
 * Turns one spine item of a fixed-layout book into an XHTML string ready for a web view. Each load
 * method gets the item's markup, either plain text held in memory for preview books or a file that
 * decryptContentDynamic reads and decrypt opens. It parses that markup into a DOM and appends to
 * the head a base element that points at the local server, a style element that scales and offsets
 * the html root to fit the reader frame, and the audio script. It then writes the DOM back out as
 * a string. The three loaders differ in how they size and offset the page: single page, scrolling
 * view, and one half of a two-page spread. Frame sizes and layout flags are read from
 * MooReaderManager at call time, and any exception inside a loader yields an empty string.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.util.Log;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Firebase.mFirebaeCrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance is bound to one book at construction, and every index passed to it is a position
 * in that book's bookContentList.
 */
public class MooFixedLayoutLoader {
    protected static final String TAG = "MooFixedLayoutLoader";
    /**
     * Supplies localHostURL, which becomes the href of the base element injected into every page.
     */
    private MooServerManager server = MooServerManager.getInstance();
    /**
     * Shared reader state: readerLayout, bookInitOrientation and afterLollipop decide the frame
     * size in fixedLayout_loadContent and the buy-page fonts.
     */
    private MooReaderManager reader = MooReaderManager.getInstance();
    private MooDefine define = MooDefine.getInstance();
    /**
     * Used only for getFilesDir, the root under which encrypted book files are looked up.
     */
    private Context context;
    private MooBookItem currentBook ;

    // Injected script: keeps only one audio playing and hands audio popups to the Android bridge
    private String audioEvent = "function isEmpty(obj) {console.log('in');for(var prop in obj) {if(obj.hasOwnProperty(prop)){return false;};}return true;};"+
                                "function getAduioSrc(){var type = this.getAttribute('epub:type');if(type==null){console.log('in');media.call(this);return;};var ismedia = type.indexOf('media');var isPopup = type.indexOf('audio-popup');console.log(ismedia);console.log(isPopup);if(ismedia == 6){media.call(this);}else if(isPopup ==6 ){var baseuri =document.baseURI;console.log('uri',baseuri);this.pause();var title = this.getAttribute('title');var src = this.currentSrc.replace(baseuri,'');Android.getUrl(src,title);}else{console.log('else');media.call(this);};};"+
                                "function media() {console.log('media');var targetAudio = window.parent.audioObject;if (typeof(targetAudio) === 'undefined'){return;};console.log('targetAudio',targetAudio);if(!isEmpty(targetAudio)){if(targetAudio==this){return;};targetAudio.pause();};window.parent.audioObject = this;console.log('this',window.parent.audioObject);};"+
                                "window.onload = function(){var audioTag = document.getElementsByTagName(\"audio\");for (var i = 0; i <=audioTag.length-1; i++) {var audio = audioTag[i];audio.addEventListener(\"play\",getAduioSrc, false);audio.addEventListener(\"click\",getAduioSrc, false);};};";
    public MooFixedLayoutLoader(Context context, MooBookItem book) {
        this.context = context;
        this.currentBook = book;
    }
    /**
     * Builds the page for spineIndex in the single-page view. In a preview book the last spine
     * item is the buy page, which gets font-size CSS for the preview last-page element instead of
     * the fit-to-frame transform. An index out of range throws inside the try, either here or in
     * decryptContentDynamic, and the method returns an empty string.
     */
    public String fixedLayout_loadContent(int spineIndex){
        Log.d(TAG, "fixedLayout_loadContent: in");
        Boolean isBuyPage = false;
        try {
            if (currentBook.isPreviewBook && spineIndex == currentBook.bookContentList.size() - 1) {
                isBuyPage = true;
            }

            // Full books are read from disk and decrypted again on every call, so no content is
            // cached between page loads.
            String htmlSource = (currentBook.isPreviewBook)?
                    currentBook.bookContentList.get(spineIndex).content:
                    decryptContentDynamic(spineIndex);
            DocumentBuilderFactory dbfFactory = DocumentBuilderFactory.newInstance();
            InputSource htmlSourceInput = new InputSource(new StringReader(htmlSource));
            htmlSourceInput.setEncoding("utf-8");
            DocumentBuilder dBuilder = dbfFactory.newDocumentBuilder();
            // The content is parsed as XML, so it must be well-formed XHTML. An empty string from
            // a failed decrypt makes parse throw, and the method then returns an empty string.
            Document doc = dBuilder.parse(htmlSourceInput);
            doc.getDocumentElement().normalize();

            // Add Base
            NodeList nodeList_head = doc.getElementsByTagName("head");
            // A head element is required: with none, parentElement is null, the first appendChild
            // throws, and the catch returns an empty string.
            Node parent = nodeList_head.item(0);
            Element parentElement = (Element) parent;
            Node base = (Node) doc.createElement("base");
            Element baseElement = (Element) base;
            // target _top sends link navigation to the top-level window. The href makes relative
            // resource paths resolve against the local server.
            baseElement.setAttribute("target", "_top");
            baseElement.setAttribute("href", server.localHostURL());
            parentElement.appendChild(base);

            // Add CSS
            NodeList svg = doc.getElementsByTagName("svg");
            doc.getElementsByTagName("audio");
            String css ="";
            // SVG pages and the buy page skip the transform, so only plain XHTML pages are scaled
            // by CSS.
            if (svg.getLength() == 0 && !isBuyPage) {

                int width=0, height=0;
                NodeList meta = doc.getElementsByTagName("meta");
                for (int index = 0; index < meta.getLength(); index++) {
                    Node target = meta.item(index);
                    if (target.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) target;
                        if (element.getAttribute("name").equals("viewport")) {
                            String content = element.getAttribute("content");
                            String value[] = content.split(",");
                            if (value[0].contains("width")) {
                                // Example: content "width=768,height=1024" gives width 768 and
                                // height 1024. "height=1024,width=768" takes the else branch and
                                // gives the same result. "width = 768" leaves " 768", which
                                // parseInt rejects, and a single entry makes value[1] throw; both
                                // return an empty page. If several viewport metas exist, the last
                                // one wins.
                                width = Integer.parseInt(value[0].split("=")[1]);
                                height = Integer.parseInt(value[1].split("=")[1]);
                            } else {
                                width = Integer.parseInt(value[1].split("=")[1]);
                                height = Integer.parseInt(value[0].split("=")[1]);
                            }
                        }
                    }
                }
                double aspectRatio = ((double) width / (double) height) ;
                int frameWidth, frameHeight;
                // Before Lollipop, a book opened in portrait in this layout uses a 3:4 frame from the screen width
                if (reader.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN
                        && reader.bookInitOrientation == MooDefine.ORIENTATION_PORTRAIT
                        && !reader.afterLollipop){
                    frameWidth = MooReaderManager.screenWidthJS;
                    // Example: screenWidthJS 600 gives a 600 by 800 frame, the 3:4 shape the ratio
                    // test below uses.
                    frameHeight = (int)(MooReaderManager.screenWidthJS / 0.75);
                }
                else {
                    frameWidth = MooReaderManager.fixedLayoutFrameWidth;
                    frameHeight = MooReaderManager.fixedLayoutFrameHeight;
                }

                // Pages wider than 3:4 are fitted by width and centred vertically; the others are
                // fitted by height and centred horizontally. The offset is divided by scale
                // because CSS applies translate inside the scaled space. Example: frame 600x900,
                // page 800x600: scale 0.75, scaled height 450, translate (900-450)/0.75/2 = 300,
                // which is 225 on screen, half the gap.
                if (aspectRatio > ((double) 3 / (double) 4)) {
                    double scale = (double) frameWidth / (double) width;
                    // Rounding to five places puts a value such as 0.87890625 into the CSS as
                    // 0.87891.
                    scale = roundToPlace(scale, 5);
                    double translate;
                    translate = ((double) frameHeight - ((double) height * scale)) / scale;
                    translate = translate / 2;
                    translate = roundToPlace(translate, 5);
                    // The origin is top left, so scaling shrinks the page toward that corner and
                    // the translate alone sets the margin. The touch-callout and user-select rules
                    // turn off the long-press menu and text selection on the page.
                    css = "html{" +
                            "transform:scale(" + scale + ") translate(0px," + translate + "px);" +
                            "transform-origin:top left;" +
                            "-webkit-transform:scale(" + scale + ") translate(0px," + translate + "px);" +
                            "-webkit-transform-origin:top left;"+
                            "-webkit-touch-callout: none;"+
                            "-webkit-user-select: none;}" ;
                }
                else {
                    // Example: frame 1000x1000, page 600x1000 (ratio 0.6): scale 1, translate
                    // (1000-600)/1/2 = 200 px to the right.
                    double scale = (double) frameHeight / (double) height;
                    scale = roundToPlace(scale, 5);
                    double translate;
                    translate = ((double) frameWidth - ((double) width * scale)) / scale;
                    translate = translate / 2;
                    translate = roundToPlace(translate, 5);
                    css = "html{" +
                            "transform:scale(" + scale + ") translate(" + translate + "px,0px);" +
                            "transform-origin:top left;" +
                            "-webkit-transform:scale(" + scale + ") translate(" + translate + "px,0px);" +
                            "-webkit-transform-origin:top left;"+
                            "-webkit-touch-callout: none;"+
                            "-webkit-user-select: none;}" ;
                }

                Node node = (Node) doc.createElement("style");
                Element style = (Element) node;
                style.setAttribute("type", "text/css");
                style.setTextContent(css);
                // Appended after the base element, so the order within head is base, then style,
                // then script.
                parentElement.appendChild(style);
            }

            if (isBuyPage) {
                // Double-column layout gets the smaller set (heading 100%, text 60%, link 80%);
                // other layouts get 180%, 100% and 100%.
                if(reader.readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {
                    css =   "#bratatro-preview-lastpage h2{ font-size:100%} "+
                            "#bratatro-preview-lastpage p{ font-size:60%} "+
                            "#bratatro-preview-lastpage a{ font-size:80%;padding: 0px 10px;line-height: 2.5;}";
                }
                else {
                    css =   "#bratatro-preview-lastpage h2{ font-size:180%} "+
                            "#bratatro-preview-lastpage p{ font-size:100%} "+
                            "#bratatro-preview-lastpage a{ font-size:100%;padding: 0px 10px;line-height: 2.5;}";
                }
                Node node = (Node) doc.createElement("style");
                Element style = (Element) node;
                style.setAttribute("type", "text/css");
                style.setTextContent(css);
                parentElement.appendChild(style);
            }
            // On window load the script adds play and click listeners to every audio element. When
            // epub:type has 'audio-popup' at index 6, the element is paused, and its source, with
            // the document base URI removed, is passed along with its title to Android.getUrl. Any
            // other type, or none, goes through media(). That function pauses the parent window's
            // audioObject if it is a different element and then stores this element there. It does
            // nothing when the parent has no audioObject defined.
            Node _script = (Node) doc.createElement("script");
            Element script = (Element) _script;
            script.setTextContent(audioEvent);
            parentElement.appendChild(script);
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // The result goes into a Java string, so utf-16 only labels the XML declaration the
            // transformer writes at the top. INDENT no adds no whitespace to the markup.
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-16");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(domSource, result);

            String loadContent = writer.toString();
            Log.d(TAG, "fixedLayout_loadContent: isBuy" + loadContent);
            return  loadContent;
        } catch (Exception e) {
            Log.e(TAG, "loader error:", e);
        }
        return "";
    }
    /**
     * Same steps as fixedLayout_loadContent, for the scrolling view. The frame is always
     * fixedLayoutFrameWidth by fixedLayoutFrameHeight, with no orientation or platform case, and
     * the buy page always gets the larger font set. A pageIndex of -1 returns an empty string
     * without reading the book.
     */
    public String fixedLayout_loadScrollContent(int pageIndex) {
        if (pageIndex == -1) return "";
        try {
            Boolean isBuyPage = false;
            if (currentBook.isPreviewBook && pageIndex == currentBook.bookContentList.size() - 1) {
                isBuyPage = true;
            }

            String htmlSource = (currentBook.isPreviewBook)?
                    currentBook.bookContentList.get(pageIndex).content:
                    decryptContentDynamic(pageIndex);

            DocumentBuilderFactory dbfFactory = DocumentBuilderFactory.newInstance();
            InputSource htmlSourceInput = new InputSource(new StringReader(htmlSource));
            htmlSourceInput.setEncoding("utf-8");
            DocumentBuilder dBuilder = dbfFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(htmlSourceInput);
            doc.getDocumentElement().normalize();

            // Add Base
            NodeList nodeList_head = doc.getElementsByTagName("head");
            Node parent = nodeList_head.item(0);
            Element parentElement = (Element) parent;
            Node base = (Node) doc.createElement("base");
            Element baseElement = (Element) base;
            baseElement.setAttribute("target", "_top");
            baseElement.setAttribute("href", server.localHostURL());
            parentElement.appendChild(baseElement);

            // Add CSS
            NodeList svg = doc.getElementsByTagName("svg");
            String css="";
            // As in the single-page view, only XHTML pages that are neither SVG nor the buy page
            // get the transform.
            if (svg.getLength() == 0 && !isBuyPage) {

                int width=0, height=0;
                NodeList meta = doc.getElementsByTagName("meta");
                for (int index = 0; index < meta.getLength(); index++) {
                    Node target = meta.item(index);
                    if (target.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) target;
                        if (element.getAttribute("name").equals("viewport")) {
                            String content = element.getAttribute("content");
                            String value[] = content.split(",");
                            if (value[0].contains("width")) {
                                width = Integer.parseInt(value[0].split("=")[1]);
                                height = Integer.parseInt(value[1].split("=")[1]);
                            } else {
                                width = Integer.parseInt(value[1].split("=")[1]);
                                height = Integer.parseInt(value[0].split("=")[1]);
                            }
                        }
                    }
                }
                double aspectRatio = ((double) width / (double) height) ;

                if (aspectRatio > ((double) 3 / (double) 4)) {
                    double scale = (double) MooReaderManager.fixedLayoutFrameWidth / (double) width;
                    scale = roundToPlace(scale, 5);
                    // Same vertical centring formula as the single-page view, written as one
                    // expression: the gap in screen pixels, divided by scale and then halved.
                    double translate = (((double) MooReaderManager.fixedLayoutFrameHeight - ((double) height * scale)) / scale) / 2;
                    translate = roundToPlace(translate, 5);
                    css = "html{" +
                            "transform:scale(" + scale + ") translate(0px," + translate + "px);" +
                            "transform-origin:top left;" +
                            "-webkit-transform:scale(" + scale + ") translate(0px," + translate + "px);" +
                            "-webkit-transform-origin:top left;"+
                            "-webkit-touch-callout: none;"+
                            "-webkit-user-select: none;}" ;
                }
                else {
                    double scale = (double) MooReaderManager.fixedLayoutFrameHeight / (double) height;
                    scale = roundToPlace(scale, 5);
                    double translate = (((double) MooReaderManager.fixedLayoutFrameWidth - ((double) width * scale)) / scale) / 2;
                    translate = roundToPlace(translate, 5);
                    css = "html{" +
                            "transform:scale(" + scale + ") translate(" + translate + "px,0px);" +
                            "transform-origin:top left;" +
                            "-webkit-transform:scale(" + scale + ") translate(" + translate + "px,0px);" +
                            "-webkit-transform-origin:top left;"+
                            "-webkit-touch-callout: none;"+
                            "-webkit-user-select: none;}" ;
                }

                Node node = (Node) doc.createElement("style");
                Element style = (Element) node;
                style.setAttribute("type", "text/css");
                style.setTextContent(css);
                parentElement.appendChild(style);
            }
            // Unlike the single-page view, there is no layout check here, so the buy page uses
            // 180%, 100% and 100% in every layout.
            if (isBuyPage) {
                css =   "#bratatro-preview-lastpage h2{ font-size:180%} "+
                        "#bratatro-preview-lastpage p{ font-size:100%} "+
                        "#bratatro-preview-lastpage a{ font-size:100%;padding: 0px 10px;line-height: 2.5;}";
                Node node = (Node) doc.createElement("style");
                Element style = (Element) node;
                style.setAttribute("type", "text/css");
                style.setTextContent(css);
                parentElement.appendChild(style);
            }
            Node _script = (Node) doc.createElement("script");
            Element script = (Element) _script;
            script.setTextContent(audioEvent);
            parentElement.appendChild(script);
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-16");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(domSource, result);

            return writer.toString();
        } catch (Exception e) {
            Log.e(TAG, "loader error:", e);
        }
        return "";
    }

    /**
     * Builds one half of a two-page spread. position selects the horizontal placement of pages
     * fitted by height. There is no buy-page case, and on failure the exception message is also
     * sent to the crash reporter. A pageIndex of -1 returns an empty string at once.
     */
    public String fixedLayout_loadDoubleContent(int pageIndex, int position) {
        if (pageIndex == -1) return "";
        try {
            String htmlSource = (currentBook.isPreviewBook)?
                    currentBook.bookContentList.get(pageIndex).content:
                    decryptContentDynamic(pageIndex);


            DocumentBuilderFactory dbfFactory = DocumentBuilderFactory.newInstance();
            InputSource htmlSourceInput = new InputSource(new StringReader(htmlSource));
            htmlSourceInput.setEncoding("utf-8");
            DocumentBuilder dBuilder = dbfFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(htmlSourceInput);
            doc.getDocumentElement().normalize();

            // Add Base
            NodeList nodeList_head = doc.getElementsByTagName("head");
            Node parent = nodeList_head.item(0);
            Element parentElement = (Element) parent;
            Node base = (Node) doc.createElement("base");
            Element baseElement = (Element) base;
            baseElement.setAttribute("target", "_top");
            baseElement.setAttribute("href", server.localHostURL());
            parentElement.appendChild(baseElement);

            // Add CSS
            NodeList svg = doc.getElementsByTagName("svg");

            // Only SVG pages skip the transform here, so a preview book's last item is scaled like
            // any other page.
            if (svg.getLength() == 0) {
                String css;
                int width = 0, height = 0;
                NodeList meta = doc.getElementsByTagName("meta");
                for (int index = 0; index < meta.getLength(); index++) {
                    Node target = meta.item(index);
                    if (target.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) target;
                        if (element.getAttribute("name").equals("viewport")) {
                            String content = element.getAttribute("content");
                            String value[] = content.split(",");
                            if (value[0].contains("width")) {
                                width = Integer.parseInt(value[0].split("=")[1]);
                                height = Integer.parseInt(value[1].split("=")[1]);
                            } else {
                                width = Integer.parseInt(value[1].split("=")[1]);
                                height = Integer.parseInt(value[0].split("=")[1]);
                            }
                        }
                    }
                }
                double aspectRatio = ((double) width / (double) height) ;

                if (aspectRatio > ((double) 3 / (double) 4)) {

                    double scale = (double) MooReaderManager.fixedLayoutFrameWidth / (double) width;
                    scale = roundToPlace(scale, 5);

                    // The offset is not halved, so the page moves down by the whole vertical gap
                    // and sits on the frame's bottom edge. Example: frame height 900, page height
                    // 600, scale 0.75: (900-450)/0.75 = 600 page pixels, which is 450 on screen.
                    double translate = (((double) MooReaderManager.fixedLayoutFrameHeight - ((double) height * scale)) / scale);
                    translate = roundToPlace(translate, 5);
                    css = "html{" +
                            "transform:scale(" + scale + ") translate(0px," + translate + "px);" +
                            "transform-origin:top left;" +
                            "-webkit-transform:scale(" + scale + ") translate(0px," + translate + "px);" +
                            "-webkit-transform-origin:top left;"+
                            "-webkit-touch-callout: none;"+
                            "-webkit-user-select: none;}" ;
                }
                else {
                    double scale = (double) MooReaderManager.fixedLayoutFrameHeight / (double) height;
                    scale = roundToPlace(scale, 5);
                    double translate;
                    translate = ((double) MooReaderManager.fixedLayoutFrameWidth - ((double) width * scale)) / scale;
                    translate = translate / 2;
                    // Halving, rounding and doubling gives the whole horizontal gap, in page
                    // pixels, rounded at half size. Example: frame width 1000, page 600x1000,
                    // scale 1: gap 400, halved to 200, doubled back to 400.
                    translate = roundToPlace(translate, 5) * 2;
                    // position 0 shifts the page right by the full gap, so it sits against the
                    // frame's right edge. Any other position gets scale only and stays against the
                    // left edge.
                    if(position == 0){
                        css = "html{" +
                                "transform:scale(" + scale + ") translate(" + translate + "px,0px);" +
                                "transform-origin:top left;" +
                                "-webkit-transform:scale(" + scale + ") translate(" + translate + "px,0px);" +
                                "-webkit-transform-origin:top left;"+
                                "-webkit-touch-callout: none;"+
                                "-webkit-user-select: none;}" ;
                    }
                    else {
                        css = "html{" +
                                "transform:scale(" + scale + ");" +
                                "transform-origin:top left;" +
                                "-webkit-transform:scale(" + scale + ");" +
                                "-webkit-transform-origin:top left;"+
                                "-webkit-touch-callout: none;"+
                                "-webkit-user-select: none;"+
                                "-webkit-touch-callout: none;"+
                                "-webkit-user-select: none;}" ;
                    }
                }

                Node node = (Node) doc.createElement("style");
                Element style = (Element) node;
                style.setAttribute("type", "text/css");
                style.setTextContent(css);
                parentElement.appendChild(style);
            }
            Node _script = (Node) doc.createElement("script");
            Element script = (Element) _script;
            script.setTextContent(audioEvent);
            parentElement.appendChild(script);
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-16");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(domSource, result);

            return writer.toString();
        } catch (Exception e) {
            Log.e(TAG, "loader error:", e);
            // Only this loader forwards failures to the crash reporter; the other two just log.
            mFirebaeCrashReport.setCrashReport(e.getMessage());
        }
        return "";

    }

    /**
     * Rounds half up at the given number of decimals by scaling by 10^places, applying Math.round
     * and dividing back. Example: 2.345678 with 5 gives 234567.8, rounded to 234568, which becomes
     * 2.34568. Negative offsets round the same way, with .5 going toward positive infinity.
     */
    public double roundToPlace(double input , int places)
    {
        double p = Math.pow(10,places);
        input = input * p;
        double tmp = Math.round(input);

        return tmp/p;
    }
    /**
     * Returns the decrypted markup of spine item index, or an empty string if the file is missing
     * or cannot be read or decrypted. bookContentList.get runs before the try, so a bad index
     * throws to the caller.
     */
    public String decryptContentDynamic(int index){
        MooDecryptManager decryptManager = MooDecryptManager.getInstance();
        MooEpubManager epubManager = MooEpubManager.getInstance();
        String bookPath = currentBook.BookFile;
        String contentRootPath = epubManager.contentRootPath;
        // The href is joined to the epub manager's contentRootPath, and the file is looked up at
        // filesDir/BookFile/that path.
        String fileURI = contentRootPath + currentBook.bookContentList.get(index).href;
        String loadBookContent = "";
        try{
            File file  = new File(context.getFilesDir() + "/" + bookPath + "/" + fileURI);
            // A missing file leaves the result empty. The not-found message is logged only when
            // MooDefine.DEBUG is set.
            if(file.exists()){
                InputStream is = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // The whole file is read into memory in 1 KB chunks, and the finally closes
                    // the stream even if a read fails.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                } finally {
                    is.close();
                }
                byte[] cipherBuff = bos.toByteArray();
                // Uses the AES key held by the decrypt manager for all books; any exception from
                // decrypt is dropped by the catch below.
                loadBookContent = decrypt(decryptManager.AESKey, cipherBuff);
            }
            else if(MooDefine.DEBUG)
                Log.d(TAG, "File Not Found : "+ bookPath + "/" + fileURI);

        } catch (Exception e) {
            // unreadable or undecryptable content yields an empty string
        }
        return loadBookContent;

    }
    /**
     * Decrypts with AES in CBC mode with PKCS5 padding. Input shorter than 16 bytes gives a
     * negative array size and throws. A wrong key or damaged data usually throws from doFinal on
     * the padding check.
     */
    public String decrypt(byte[] aesKey, byte[] result) throws Exception {
        // The first 16 bytes are the IV, the rest is the ciphertext
        int resultLength = result.length - 16;
        // Example: a 48-byte file gives bytes 0 to 15 as the IV and bytes 16 to 47 as 32 bytes of
        // ciphertext, two AES blocks.
        byte[] data = new byte[resultLength];
        byte[] iv = new byte[16];
        for (int i = 0; i< iv.length; i++)
            iv[i] = result[i];
        for (int i = 16; i < result.length; i++)
            data[i-16] = result[i];

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keyspec = new SecretKeySpec(aesKey, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        byte[] decrypted = cipher.doFinal(data);
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        return new String(decrypted);
    }



}
