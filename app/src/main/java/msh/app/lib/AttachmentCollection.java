/*
 * Plain mutable list of attachments; of() copies the given values in order, and List.of rejects
 * null elements.
 */
package msh.app.lib;

import java.util.ArrayList;
import java.util.List;

public class AttachmentCollection extends ArrayList<Attachment> {

    public static AttachmentCollection of(Attachment... attachments) {
        AttachmentCollection collection = new AttachmentCollection();
        collection.addAll(List.of(attachments));
        return collection;
    }
}
