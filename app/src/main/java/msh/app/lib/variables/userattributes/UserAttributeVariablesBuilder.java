/*
 * Turns a user's attribute record into a list of template variables, one per attribute type, each
 * named by that type's placeholder and holding the record's matching value.
 */
package msh.app.lib.variables.userattributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.experimental.UtilityClass;

import msh.app.lib.userattributes.UserAttributeType;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.variables.iface.IVariable;

@UtilityClass
public class UserAttributeVariablesBuilder {
    
    /**
     * Returns a new mutable list on every call. A null record yields an empty list instead of an
     * error. Otherwise the list always holds exactly seventeen entries in the order below, even
     * when some attribute values are null, because each variable renders a null value as an empty
     * string.
     */
    public List<IVariable> from(UserAttributes userAttributes) {
        var result = new ArrayList<IVariable>();
        
        if (Objects.isNull(userAttributes)) return result;
        result.add(new UserAttributeVariable(UserAttributeType.ID.getPlaceholder(), userAttributes.id()));
        result.add(new UserAttributeVariable(UserAttributeType.MAIL.getPlaceholder(), userAttributes.email()));
        result.add(new UserAttributeVariable(UserAttributeType.FIRST_NAME.getPlaceholder(), userAttributes.firstName()));
        result.add(new UserAttributeVariable(UserAttributeType.LAST_NAME.getPlaceholder(), userAttributes.lastName()));
        result.add(new UserAttributeVariable(UserAttributeType.DISPLAY_NAME.getPlaceholder(), userAttributes.displayName()));
        // The photo value is stored as given here; wrapping it in an HTML image tag happens later,
        // when the variable is rendered for an HTML template.
        result.add(new UserAttributeVariable(UserAttributeType.PHOTO.getPlaceholder(), userAttributes.photo()));
        result.add(new UserAttributeVariable(UserAttributeType.NOTES.getPlaceholder(), userAttributes.notes()));
        result.add(new UserAttributeVariable(UserAttributeType.PHONE_NUMBER.getPlaceholder(), userAttributes.phoneNumber()));
        result.add(new UserAttributeVariable(UserAttributeType.MOBILE_NUMBER.getPlaceholder(), userAttributes.mobileNumber()));
        result.add(new UserAttributeVariable(UserAttributeType.STREET_ADDRESS.getPlaceholder(), userAttributes.streetAddress()));
        result.add(new UserAttributeVariable(UserAttributeType.CITY.getPlaceholder(), userAttributes.city()));
        result.add(new UserAttributeVariable(UserAttributeType.POSTAL_CODE.getPlaceholder(), userAttributes.postalCode()));
        result.add(new UserAttributeVariable(UserAttributeType.COUNTRY.getPlaceholder(), userAttributes.country()));
        result.add(new UserAttributeVariable(UserAttributeType.JOB_TITLE.getPlaceholder(), userAttributes.jobTitle()));
        result.add(new UserAttributeVariable(UserAttributeType.DEPARTMENT.getPlaceholder(), userAttributes.department()));
        result.add(new UserAttributeVariable(UserAttributeType.COMPANY.getPlaceholder(), userAttributes.company()));
        result.add(new UserAttributeVariable(UserAttributeType.EMPLOYEE_ID.getPlaceholder(), userAttributes.employeeId()));
        
        return result;
    }
}
