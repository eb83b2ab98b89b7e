/*
 * Stores user attribute records in a user_attributes table reached through a DataSource taken from
 * the context, one column per attribute, all written and read as strings. Each method opens its
 * own connection and statement in try-with-resources, so no state is held between calls. SQL
 * failures are logged and swallowed: writes then do nothing, and findAll returns the rows read
 * before the failure, possibly none.
 */
package msh.app.lib.userattributes.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.iface.IContext;

@Slf4j
public class SqliteUserAttributesRepository implements UserAttributesRepository
{
    private final DataSource dataSource;

    public SqliteUserAttributesRepository(IContext context)
    {
        // The DataSource must already be in the context; if it is missing, orElseThrow fails
        // construction with NoSuchElementException.
        this.dataSource = Optional.ofNullable(context.get(DataSource.class))
                .orElseThrow();
    }

    @Override
    public void clear()
    {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "DELETE FROM user_attributes"))
        {
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void delete(String id)
    {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "DELETE FROM user_attributes WHERE id = ?"))
        {
            stmt.setString(1, id);
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void save(UserAttributes userAttributes)
    {
        // INSERT OR REPLACE is SQLite syntax: a row that conflicts on a unique key is replaced, so
        // save works as an upsert of the whole record.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT OR REPLACE INTO user_attributes " +
                     "(id, email, first_name, last_name, display_name, notes, " +
                     "phone_number, mobile_number, street_address, city, " +
                     "postal_code, country, job_title, department, company, " +
                     "employee_id, photo) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            // Parameter indexes follow the column list above one to one; adding a column means
            // changing the column list, the placeholder count and these indexes together, or
            // values land in the wrong columns.
            stmt.setString(1, userAttributes.id());
            stmt.setString(2, userAttributes.email());
            stmt.setString(3, userAttributes.firstName());
            stmt.setString(4, userAttributes.lastName());
            stmt.setString(5, userAttributes.displayName());
            stmt.setString(6, userAttributes.notes());
            stmt.setString(7, userAttributes.phoneNumber());
            stmt.setString(8, userAttributes.mobileNumber());
            stmt.setString(9, userAttributes.streetAddress());
            stmt.setString(10, userAttributes.city());
            stmt.setString(11, userAttributes.postalCode());
            stmt.setString(12, userAttributes.country());
            stmt.setString(13, userAttributes.jobTitle());
            stmt.setString(14, userAttributes.department());
            stmt.setString(15, userAttributes.company());
            stmt.setString(16, userAttributes.employeeId());
            // The photo is bound as a string like every other field, so it must already be in
            // textual form.
            stmt.setString(17, userAttributes.photo());
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public UsersAttributesList findAll()
    {
        UsersAttributesList result = new UsersAttributesList();

        // Each column is read back by name, so the SELECT list order does not matter, but every
        // name must match one in the SELECT list or getString throws and the load stops.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT id, email, first_name, last_name, display_name, " +
                     "notes, phone_number, mobile_number, street_address, " +
                     "city, postal_code, country, job_title, department, " +
                     "company, employee_id, photo FROM user_attributes");
             ResultSet rs = stmt.executeQuery())
        {
            while (rs.next())
            {
                // Builds each record through the builder field by field, so a NULL column becomes
                // a null field in the record.
                result.add(UserAttributes.builder()
                        .id(rs.getString("id"))
                        .email(rs.getString("email"))
                        .firstName(rs.getString("first_name"))
                        .lastName(rs.getString("last_name"))
                        .displayName(rs.getString("display_name"))
                        .notes(rs.getString("notes"))
                        .phoneNumber(rs.getString("phone_number"))
                        .mobileNumber(rs.getString("mobile_number"))
                        .streetAddress(rs.getString("street_address"))
                        .city(rs.getString("city"))
                        .postalCode(rs.getString("postal_code"))
                        .country(rs.getString("country"))
                        .jobTitle(rs.getString("job_title"))
                        .department(rs.getString("department"))
                        .company(rs.getString("company"))
                        .employeeId(rs.getString("employee_id"))
                        .photo(rs.getString("photo"))
                        .build());
            }
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }

        // After an SQLException the caller gets the partly filled or empty list, never null.
        return result;
    }
}
