/*
 * Lists each user attribute with the placeholder text it is written as between braces, for example
 * FIRST_NAME as {first_name}. Lombok generates the constructor that takes this text and
 * getPlaceholder, which reads it back.
 */
package msh.app.lib.userattributes;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The user attributes as template variables: {first_name} and so on.
 */
@Getter
@AllArgsConstructor
public enum UserAttributeType {
    ID("id"),
    MAIL("mail"),
    FIRST_NAME("first_name"),
    LAST_NAME("last_name"),
    DISPLAY_NAME("display_name"),
    PHOTO("photo"),
    NOTES("notes"),
    PHONE_NUMBER("phone_number"),
    MOBILE_NUMBER("mobile_number"),
    STREET_ADDRESS("street_address"),
    CITY("city"),
    POSTAL_CODE("postal_code"),
    COUNTRY("country"),
    JOB_TITLE("job_title"),
    DEPARTMENT("department"),
    COMPANY("company"),
    EMPLOYEE_ID("employee_id"),
    ;

    private final String placeholder;
}
