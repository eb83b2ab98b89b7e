/*
 * Stores group attribute records in a group_attributes table reached through a DataSource taken
 * from the context. Each group's member id list is kept in one column as a JSON string, written
 * and read with the context's ObjectMapper. Every method opens its own connection and statement in
 * try-with-resources, so no state is held between calls. SQL failures are logged and swallowed:
 * writes then do nothing, and findAll returns whatever rows it had read before the failure,
 * possibly none. JSON failures fall back to an empty list, stored as "[]" on save and returned
 * empty on load.
 */
package msh.app.lib.userattributes.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.lib.base.iface.IContext;

@Slf4j
public class SqliteGroupAttributesRepository implements GroupAttributesRepository
{
    private final ObjectMapper objectMapper;
    private final DataSource dataSource;

    public SqliteGroupAttributesRepository(IContext context)
    {
        // Both dependencies must already be registered in the context; if either is missing,
        // orElseThrow fails construction with NoSuchElementException.
        this.objectMapper = Optional.ofNullable(context.get(ObjectMapper.class))
                .orElseThrow();
        this.dataSource = Optional.ofNullable(context.get(DataSource.class))
                .orElseThrow();
    }

    @Override
    public void clear()
    {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "DELETE FROM group_attributes"))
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
                     "DELETE FROM group_attributes WHERE id = ?"))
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
    public void save(GroupAttributes groupAttributes)
    {
        // INSERT OR REPLACE is SQLite syntax: a row that conflicts on a unique key is replaced
        // instead of raising an error, so save works as an upsert.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT OR REPLACE INTO group_attributes (id, email, name, member_ids) " +
                     "VALUES (?, ?, ?, ?)"))
        {
            stmt.setString(1, groupAttributes.id());
            stmt.setString(2, groupAttributes.email());
            stmt.setString(3, groupAttributes.name());
            // The member list goes into a single text column as JSON, e.g. ids a and b are stored
            // as ["a","b"].
            stmt.setString(4, serializeMemberIds(groupAttributes.memberIds()));
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public GroupAttributesList findAll()
    {
        GroupAttributesList result = new GroupAttributesList();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT id, email, name, member_ids FROM group_attributes");
             ResultSet rs = stmt.executeQuery())
        {
            // Rows are added in the order the query yields them; there is no ORDER BY, so that
            // order is not fixed.
            while (rs.next())
            {
                result.add(new GroupAttributes(
                        rs.getString("id"),
                        rs.getString("email"),
                        rs.getString("name"),
                        deserializeMemberIds(rs.getString("member_ids"))
                ));
            }
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }

        // After an SQLException the caller gets the partly filled or empty list, never null.
        return result;
    }

    private String serializeMemberIds(List<String> memberIds)
    {
        try
        {
            return objectMapper.writeValueAsString(memberIds);
        }
        catch (JsonProcessingException e)
        {
            log.error(e.getMessage(), e);
            // A list that cannot be serialized is stored as an empty JSON array, so the rest of
            // the row is still saved.
            return "[]";
        }
    }

    private List<String> deserializeMemberIds(String json)
    {
        // A NULL or blank column reads as an empty immutable list rather than as a parse error.
        if (json == null || json.isBlank())
        {
            return List.of();
        }
        try
        {
            // The anonymous TypeReference keeps the generic target type (a list of strings,
            // inferred from the return type) past erasure, so Jackson builds strings rather than
            // untyped objects.
            return objectMapper.readValue(json, new TypeReference<>()
            {
            });
        }
        catch (JsonProcessingException e)
        {
            log.error(e.getMessage(), e);
            // Malformed JSON in one row gives that group no members instead of aborting the whole
            // load.
            return List.of();
        }
    }
}
