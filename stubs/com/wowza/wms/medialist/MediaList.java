/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.medialist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A media list read from a SMIL file: its segments (one per &lt;switch&gt;), in file order. */
public class MediaList {

    private final List<MediaListSegment> segments;

    public MediaList(List<MediaListSegment> segments) {
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
    }

    /** null when the list has no segment. */
    public MediaListSegment getFirstSegment() {
        return segments.isEmpty() ? null : segments.get(0);
    }

    /**
     * The list as a SMIL document: one &lt;switch&gt; per segment, each rendition a &lt;video&gt; (or &lt;audio&gt;
     * for TYPE_AUDIO) with src, and width, height and system-bitrate where they are above 0.
     */
    public String toSMILString() {
        StringBuilder smil = new StringBuilder();
        smil.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        smil.append("<smil>\n");
        smil.append("\t<head>\n");
        smil.append("\t</head>\n");
        smil.append("\t<body>\n");
        for (MediaListSegment segment : segments) {
            smil.append("\t\t<switch>\n");
            for (MediaListRendition rendition : segment.getRenditions()) {
                smil.append("\t\t\t<").append(rendition.getType() == MediaListRendition.TYPE_AUDIO ? "audio" : "video");
                if (rendition.getName() != null) {
                    smil.append(" src=\"").append(escape(rendition.getName())).append('"');
                }
                if (rendition.getWidth() > 0) {
                    smil.append(" width=\"").append(rendition.getWidth()).append('"');
                }
                if (rendition.getHeight() > 0) {
                    smil.append(" height=\"").append(rendition.getHeight()).append('"');
                }
                if (rendition.getBitrateTotal() > 0) {
                    smil.append(" system-bitrate=\"").append(rendition.getBitrateTotal()).append('"');
                }
                smil.append("/>\n");
            }
            smil.append("\t\t</switch>\n");
        }
        smil.append("\t</body>\n");
        smil.append("</smil>\n");
        return smil.toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
