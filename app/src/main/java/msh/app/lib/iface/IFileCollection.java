/*
 * A serializable, iterable group of files, added one at a time.
 */
package msh.app.lib.iface;

import java.io.Serializable;

public interface IFileCollection extends Iterable<IFile>, Serializable {
    boolean add(IFile file);

    boolean isEmpty();
}
