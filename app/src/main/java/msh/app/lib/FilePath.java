/*
 * Wraps one path string; Lombok supplies the getter, the constructor and value equality.
 */
package msh.app.lib;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.app.lib.iface.IFilePath;

@Getter
@RequiredArgsConstructor
@EqualsAndHashCode
public class FilePath implements IFilePath {
    private final String path;
}
