/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.medialist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One switch of a media list: the renditions a player may pick between. */
public class MediaListSegment {

    private final List<MediaListRendition> renditions;

    public MediaListSegment(List<MediaListRendition> renditions) {
        this.renditions = Collections.unmodifiableList(new ArrayList<>(renditions));
    }

    public List<MediaListRendition> getRenditions() { return renditions; }
}
