/*
 * Stands in for the page or javaws host of the eChineseChessboard applet. The constructor reads
 * the codebase, applet size and param name/value pairs from the JNLP file in src/main/web.
 * applet() then hands itself to a new applet as stub, sizes it and calls init, so init can already
 * read parameters through the stub. Afterwards the host keeps what the applet asked for (clips
 * played, image URLs, status text, and the document shown with its target) for tests to inspect.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part for the tests: the applet's stub and context, with the size, codebase and
 * parameters of the JNLP that javaws runs. It records what the applet asks of its host.
 */
class TestHost implements AppletStub, AppletContext {
    /**
     * Filled by the constructor; getParameter reads it on each call, so a later put changes what
     * applets created afterwards see.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * File names of clips in the order play was called; loop and stop leave no trace.
     */
    final List<String> played = new ArrayList<>();
    /**
     * Every URL passed to getImage, in call order, repeats included.
     */
    final List<URL> images = new ArrayList<>();
    String status;
    URL shownDocument;
    String shownTarget;
    URL base;
    int width, height;

    TestHost() throws Exception {
        Element jnlp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/web/eChineseChessboard.jnlp")).getDocumentElement();
        // The document base and the code base are both this one URL.
        base = new URL(jnlp.getAttribute("codebase"));
        // Only the first applet-desc element counts; a width or height that is not a decimal
        // integer makes parseInt throw and the constructor fail.
        Element desc = (Element) jnlp.getElementsByTagName("applet-desc").item(0);
        width = Integer.parseInt(desc.getAttribute("width"));
        height = Integer.parseInt(desc.getAttribute("height"));
        NodeList list = desc.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++) {
            Element param = (Element) list.item(i);
            params.put(param.getAttribute("name"), param.getAttribute("value"));
        }
    }

    /** The applet as the host starts it: given this stub, sized, then initialised. */
    eChineseChessboard applet() {
        eChineseChessboard applet = new eChineseChessboard();
        applet.setStub(this);
        applet.setSize(width, height);
        applet.init();
        return applet;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) {
        // Keeps only the last path segment, so the record matches a bare file name such as an
        // audiofile parameter.
        String name = new File(url.getPath()).getName();
        return new AudioClip() {
            public void play() { played.add(name); }
            public void loop() { }
            public void stop() { }
        };
    }

    /** The file of that name in src/main/web, which the build serves; a missing one fails to load. */
    public Image getImage(URL url) {
        images.add(url);
        // The URL's directory is dropped, so a codebase URL ending in eChineseChessboard_b0.gif
        // reads src/main/web/eChineseChessboard_b0.gif, relative to the working directory.
        return Toolkit.getDefaultToolkit().createImage("src/main/web/" + new File(url.getPath()).getName());
    }

    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    /**
     * Without a target, the recorded target is "_self".
     */
    public void showDocument(URL url) { showDocument(url, "_self"); }

    public void showDocument(URL url, String target) {
        // Only the last call is kept.
        shownDocument = url;
        shownTarget = target;
    }

    public void showStatus(String status) { this.status = status; }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
