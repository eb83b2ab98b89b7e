/*
 * Mutable list of IFile items; the copy constructor adds each item of another collection in its
 * iteration order.
 */
package msh.app.lib;

import java.util.ArrayList;

import msh.app.lib.iface.IFile;
import msh.app.lib.iface.IFileCollection;

public class FileCollection extends ArrayList<IFile> implements IFileCollection {

    public FileCollection() {
    }

    public FileCollection(IFileCollection files) {
        files.forEach(this::add);
    }
}
