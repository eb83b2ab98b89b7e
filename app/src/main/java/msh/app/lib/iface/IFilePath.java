/*
 * An attached file known by its path.
 */
package msh.app.lib.iface;

public interface IFilePath extends IFile {
    String getPath();
}
