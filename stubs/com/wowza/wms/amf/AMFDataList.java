/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.amf;

import java.util.ArrayList;
import java.util.Arrays;

/** The arguments of a client command: 0 the command name, 1 the transaction id, 2 null, 3 on the command's own arguments. */
public class AMFDataList extends ArrayList<String> {

    public AMFDataList(String... values) {
        super(Arrays.asList(values));
    }

    public String getString(int index) {
        return index < size() ? get(index) : null;
    }
}
