/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.medialist;

/**
 * One entry of a media list switch. Types, kept simple: TYPE_VIDEO (1) for a SMIL &lt;video&gt; element and
 * TYPE_AUDIO (18) for an audio-only &lt;audio&gt; element, the type the JW Player SMIL output leaves out.
 */
public class MediaListRendition {

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 18;

    private final String name;
    private final int type;
    private final int width;
    private final int height;
    private final int bitrateTotal;

    /** width, height and bitrateTotal (bits per second) are 0 when unknown. */
    public MediaListRendition(String name, int type, int width, int height, int bitrateTotal) {
        this.name = name;
        this.type = type;
        this.width = width;
        this.height = height;
        this.bitrateTotal = bitrateTotal;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getBitrateTotal() { return bitrateTotal; }
}
