package msh.app.lib.userattributes;

import java.io.Serializable;

import lombok.Builder;

/**
 * One directory user as cached; photo is base64 JPEG data.
 */
@Builder
public record UserAttributes(String id, String email, String firstName, String lastName, String displayName,
                             String notes, String phoneNumber, String mobileNumber, String streetAddress,
                             String city, String postalCode, String country, String jobTitle,
                             String department, String company, String employeeId, String photo)
        implements Serializable {
}
