/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.util;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.medialist.MediaList;
import com.wowza.wms.medialist.MediaListRendition;
import com.wowza.wms.medialist.MediaListSegment;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListUtils {

    /**
     * Reads the SMIL file name (".smil" added when it has no extension) from the instance's content folder: each
     * &lt;switch&gt; is a segment, each &lt;video&gt; or &lt;audio&gt; in it a rendition (src, width, height,
     * system-bitrate or else video-bitrate + audio-bitrate). null when the file is missing or not SMIL.
     * streamType and the last argument are not used.
     */
    public static MediaList parseMediaList(IApplicationInstance appInstance, String name, String streamType, Object unused) {
        File file = new File(appInstance.getStreamStoragePath(), name.contains(".") ? name : name + ".smil");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element smil = factory.newDocumentBuilder().parse(file).getDocumentElement();
            if (!"smil".equals(smil.getTagName())) {
                return null;
            }
            List<MediaListSegment> segments = new ArrayList<>();
            NodeList switches = smil.getElementsByTagName("switch");
            for (int i = 0; i < switches.getLength(); i++) {
                List<MediaListRendition> renditions = new ArrayList<>();
                for (Node node = switches.item(i).getFirstChild(); node != null; node = node.getNextSibling()) {
                    String tag = node.getNodeName();
                    if (tag.equals("video") || tag.equals("audio")) {
                        Element e = (Element) node;
                        int bitrate = number(e, "system-bitrate");
                        renditions.add(new MediaListRendition(e.hasAttribute("src") ? e.getAttribute("src") : null,
                                tag.equals("audio") ? MediaListRendition.TYPE_AUDIO : MediaListRendition.TYPE_VIDEO, number(e, "width"), number(e, "height"),
                                bitrate > 0 ? bitrate : number(e, "video-bitrate") + number(e, "audio-bitrate")));
                    }
                }
                segments.add(new MediaListSegment(renditions));
            }
            return new MediaList(segments);
        } catch (Exception e) {
            return null;
        }
    }

    /** The attribute as a number, 0 when absent or not a number. */
    private static int number(Element element, String attribute) {
        try {
            return Integer.parseInt(element.getAttribute(attribute).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
