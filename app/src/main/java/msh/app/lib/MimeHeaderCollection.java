package msh.app.lib;

import java.util.ArrayList;
import java.util.Collection;

public class MimeHeaderCollection extends ArrayList<MimeHeader> {

    public MimeHeaderCollection() {
    }

    public MimeHeaderCollection(Collection<MimeHeader> headers) {
        super(headers);
    }

    /**
     * The first header of that name (case ignored), or null.
     */
    public MimeHeader getHeader(String name) {
        return stream().filter(h -> h.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
