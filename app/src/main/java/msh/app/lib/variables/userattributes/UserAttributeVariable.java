/*
 * Binds one user attribute to a template placeholder name and renders its value, turning the photo
 * attribute into an inline JPEG image tag when the output format is HTML.
 */
package msh.app.lib.variables.userattributes;

import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.userattributes.UserAttributeType;
import msh.app.lib.variables.iface.AbstractVariable;

@AllArgsConstructor
public class UserAttributeVariable extends AbstractVariable {

    private String name;
    private String value;

    @Override
    public String getName() {
        return name;
    }

    /**
     * A null value always renders as an empty string. The image tag is produced only when the
     * value is set, the placeholder matches the photo type case-insensitively and the format is
     * HTML; otherwise the raw value is returned.
     */
    @Override
    public String proceed(Message message, ContentFormatType format, String placeholder) {
        if (Objects.nonNull(value) && UserAttributeType.PHOTO.getPlaceholder().equalsIgnoreCase(placeholder) && ContentFormatType.HTML.equals(format))
            return String.format("<img src=\"data:image/jpeg;base64,%s\" />", value);

        return Optional.ofNullable(value).orElse("");
    }
}
