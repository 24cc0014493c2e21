/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.util;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.medialist.MediaList;
import com.wowza.wms.medialist.MediaListRendition;
import com.wowza.wms.medialist.MediaListSegment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class MediaListUtils {

    /**
     * Reads the SMIL file name (".smil" added when its last path segment has no extension) from the instance's
     * content folder. Each &lt;video&gt; / &lt;audio&gt; of a &lt;switch&gt; inside &lt;body&gt; is a rendition
     * (src, width, height, system-bitrate or else video-bitrate + audio-bitrate, in bits per second; see
     * MediaListRendition for the types), each &lt;switch&gt; a segment. null when the file is missing, lies
     * outside the content folder, or is not a parseable &lt;smil&gt; document. External entities and DTDs are
     * never loaded. streamType and the last argument are not used.
     */
    public static MediaList parseMediaList(IApplicationInstance appInstance, String name, String streamType, Object unused) {
        if (appInstance == null || name == null || name.isEmpty() || appInstance.getStreamStoragePath() == null) {
            return null;
        }
        String lastSegment = name.substring(name.lastIndexOf('/') + 1);
        if (lastSegment.indexOf('.') < 0) {
            name = name + ".smil";
        }
        try {
            File folder = new File(appInstance.getStreamStoragePath()).getCanonicalFile();
            File file = new File(folder, name).getCanonicalFile();
            if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
                return null;
            }
            Element smil = parse(file).getDocumentElement();
            if (!"smil".equals(smil.getTagName())) {
                return null;
            }
            List<MediaListSegment> segments = new ArrayList<>();
            for (Element body : children(smil, "body")) {
                NodeList switches = body.getElementsByTagName("switch");
                for (int i = 0; i < switches.getLength(); i++) {
                    List<MediaListRendition> renditions = new ArrayList<>();
                    for (Node node = switches.item(i).getFirstChild(); node != null; node = node.getNextSibling()) {
                        if (node instanceof Element) {
                            MediaListRendition rendition = rendition((Element) node);
                            if (rendition != null) {
                                renditions.add(rendition);
                            }
                        }
                    }
                    segments.add(new MediaListSegment(renditions));
                }
            }
            return new MediaList(segments);
        } catch (Exception e) {
            return null;
        }
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) { }
            public void error(SAXParseException e) { }
            public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
        });
        return builder.parse(file);
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static MediaListRendition rendition(Element element) {
        int type;
        if ("video".equals(element.getTagName())) {
            type = MediaListRendition.TYPE_VIDEO;
        } else if ("audio".equals(element.getTagName())) {
            type = MediaListRendition.TYPE_AUDIO;
        } else {
            return null;
        }
        String src = element.hasAttribute("src") ? element.getAttribute("src") : null;
        int bitrate = number(element, "system-bitrate");
        if (bitrate <= 0) {
            bitrate = number(element, "video-bitrate") + number(element, "audio-bitrate");
        }
        return new MediaListRendition(src, type, number(element, "width"), number(element, "height"), bitrate);
    }

    /** The leading digits of the attribute ("640", "640px"), 0 when it has none, at most Integer.MAX_VALUE. */
    private static int number(Element element, String attribute) {
        String value = element.getAttribute(attribute).trim();
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        return end > 10 ? Integer.MAX_VALUE : (int) Math.min(Long.parseLong(value.substring(0, end)), Integer.MAX_VALUE);
    }
}
