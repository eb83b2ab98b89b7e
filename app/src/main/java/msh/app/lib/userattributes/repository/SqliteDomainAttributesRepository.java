/*
 * Stores domain records in the SQLite table domain_attributes through a DataSource taken from the
 * context. Each call opens and closes its own connection. Writes go through execute, which binds
 * its arguments in order as string parameters. SQL errors are only logged, so a failing write
 * returns normally and findAll returns the rows read up to that point, possibly none.
 */
package msh.app.lib.userattributes.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.lib.base.iface.IContext;

/**
 * SQLite-backed domain store. SQL errors are logged and swallowed, as in the user and group stores.
 */
@Slf4j
public class SqliteDomainAttributesRepository implements DomainAttributesRepository
{
    private final DataSource dataSource;

    public SqliteDomainAttributesRepository(IContext context)
    {
        // Construction throws NoSuchElementException when the context holds no DataSource.
        this.dataSource = Optional.ofNullable(context.get(DataSource.class))
                .orElseThrow();
    }

    @Override
    public void clear()
    {
        execute("DELETE FROM domain_attributes");
    }

    @Override
    public void delete(String id)
    {
        execute("DELETE FROM domain_attributes WHERE id = ?", id);
    }

    @Override
    public void save(DomainAttributes domainAttributes)
    {
        // With INSERT OR REPLACE, a row that clashes on a unique key is replaced rather than
        // raising an error, so calling save again updates the name.
        execute("INSERT OR REPLACE INTO domain_attributes (id, name) VALUES (?, ?)",
                domainAttributes.id(), domainAttributes.name());
    }

    @Override
    public DomainAttributesList findAll()
    {
        DomainAttributesList result = new DomainAttributesList();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT id, name FROM domain_attributes");
             ResultSet rs = stmt.executeQuery())
        {
            while (rs.next())
            {
                result.add(new DomainAttributes(rs.getString("id"), rs.getString("name")));
            }
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    private void execute(String sql, String... params)
    {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameters count from 1, so params[0] binds the first "?".
                stmt.setString(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }
    }
}
