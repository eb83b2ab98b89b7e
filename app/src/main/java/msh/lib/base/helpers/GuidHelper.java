/*
 * Random identifiers taken from UUID: the full dashed form, or the first 12 hex digits once the
 * dashes are removed.
 */
package msh.lib.base.helpers;

import java.util.UUID;

import lombok.experimental.UtilityClass;

@UtilityClass
public class GuidHelper {
    public String random() {
        return UUID.randomUUID().toString();
    }

    /**
     * 12 random hex digits.
     */
    public String random12() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
