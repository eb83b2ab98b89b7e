package msh.app.lib.directoryservice.entities;

import lombok.Builder;

/**
 * A user as a directory service returns it; photo is base64 data.
 */
@Builder
public record User(String id, String email, String firstName, String lastName, String displayName, String notes,
                   String phoneNumber, String mobileNumber, String streetAddress, String city, String postalCode,
                   String country, String jobTitle, String department, String company, String employeeId,
                   String photo) {
}
