/*
 * main reads the install's settings, then runs two independent parts that share one IContext. The
 * template collection put there feeds the action panel, and the SQLite data source and
 * ObjectMapper put there feed the directory repositories. The dialog part runs only with a
 * display, and the sync part migrates the cache database with Flyway before syncing and printing
 * users and groups.
 */
package msh.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.io.StringWriter;
import java.nio.file.Path;

import javax.sql.DataSource;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheSyncService;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.settings.IServerSettings;
import msh.app.lib.settings.ServerSettingsReader;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.app.lib.ui.panel.action.PanelActionForwardMessage;
import msh.app.lib.userattributes.repository.SqliteDomainAttributesRepository;
import msh.app.lib.userattributes.repository.SqliteGroupAttributesRepository;
import msh.app.lib.userattributes.repository.SqliteUserAttributesRepository;
import msh.app.lib.xml.actions.ForwardMessageActionDescXml;
import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;
import msh.lib.ui.dlg.DlgBase;

import org.flywaydb.core.Flyway;
import org.sqlite.SQLiteDataSource;
import org.w3c.dom.Document;

/**
 * Uses the library as a settings console would: edits a forward-message action in its panel and
 * prints it as settings XML, then syncs the settings' directory (the example users and groups
 * CSV) into the directory cache and prints the cache. Argument: the install directory (default
 * msh/install).
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        // A relative default is resolved against the working directory.
        Path installDir = Path.of(args.length > 0 ? args[0] : "msh/install");
        Path usersDir = installDir.resolve("var").resolve("users");
        ServerSettingsReader reader = new ServerSettingsReader(installDir.resolve("etc").resolve("settings.xml").toFile());
        // The users directory is handed to the reader for directory files and later holds the
        // cache database.
        reader.proceed(new BufferedReadFileToString(), installDir.resolve("etc").resolve("templates").toString(), usersDir);
        IServerSettings settings = reader.getResult();

        IContext context = new ContextAdapter();
        // The forward-message panel takes its template choices from this collection.
        context.put(TemplateCollection.class, settings.getTemplateDescCollection());
        // Skips Swing entirely without a display, where opening a dialog would throw.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("No display: the action dialog is skipped.");
        } else {
            editAction(context);
        }

        SQLiteDataSource ds = new SQLiteDataSource();
        // The cache file lives in the users directory and is given as an absolute path in the JDBC
        // URL.
        ds.setUrl("jdbc:sqlite:" + usersDir.resolve("directory-service-cache.db").toAbsolutePath());
        // Migrations run before any repository touches the database, so the tables exist.
        Flyway.configure().dataSource(ds).load().migrate();
        // The repositories below receive the context, so the data source and the mapper must be in
        // it first.
        context.put(DataSource.class, ds);
        context.put(ObjectMapper.class, new ObjectMapper());
        var users = new SqliteUserAttributesRepository(context);
        var groups = new SqliteGroupAttributesRepository(context);
        // Reads the directory configured in the settings and stores it through the user, group and
        // domain repositories.
        new DirectoryServiceCacheSyncService(users, groups, new SqliteDomainAttributesRepository(context))
                .syncAndPersist(settings.getDirectoryConfig());
        users.findAll().forEach(u -> System.out.printf("user %s <%s> %s, %s%n", u.id(), u.email(), u.displayName(), u.department()));
        groups.findAll().forEach(g -> System.out.printf("group %s <%s> %s, members %s%n", g.id(), g.email(), g.name(), g.memberIds()));
    }

    private static void editAction(IContext context) throws Exception {
        // A one-element array lets the lambda run on the event thread hand the result back.
        IActionDesc[] desc = new IActionDesc[1];
        // invokeAndWait blocks the main thread until showModal returns on the event thread. The
        // panel starts with an empty from, to and template, and a subject pattern.
        SwingUtilities.invokeAndWait(() -> desc[0] = new DlgActionDesc(new PanelActionForwardMessage(context,
                new ForwardMessageActionDesc("", "", "Fwd: {subject}", ""))).showModal());
        // Null means the dialog closed without OK.
        if (desc[0] == null) {
            System.out.println("Cancelled.");
            return;
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The element built from the desc becomes the document root.
        doc.appendChild(new ForwardMessageActionDescXml().createElement(doc, desc[0]));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration, only the element is printed.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(xml));
        System.out.println(xml);
    }

    /**
     * Hosts a desc panel: its description above, OK and Cancel below; OK follows the panel's
     * DescPanelEvent and takes the panel's desc.
     */
    private static class DlgActionDesc extends DlgBase {
        private static final long serialVersionUID = 1L;
        /**
         * Set only by the OK button; it stays null when the dialog is cancelled or closed.
         */
        private IActionDesc desc;

        DlgActionDesc(AbstractDescPanel<IActionDesc> panel) {
            super(null);
            setTitle(panel.getWindowTitle());
            // The HTML body width makes long descriptions wrap at about 280 pixels.
            JLabel description = new JLabel("<html><body style='width:280px'>" + panel.getDescription());
            description.setBorder(new EmptyBorder(10, 10, 0, 10));
            JButton ok = new JButton("OK");
            JButton cancel = new JButton("Cancel");
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(description, BorderLayout.NORTH);
            contentPanel.add(panel, BorderLayout.CENTER);
            contentPanel.add(buttons, BorderLayout.SOUTH);
            // Keeps OK enabled only while the panel reports its fields complete.
            panel.addUpdateControlsListener(e -> ok.setEnabled(e.enableButtonOK));
            ok.addActionListener(e -> {
                desc = panel.getDesc();
                dispose();
            });
            cancel.addActionListener(e -> dispose());
            // Closing the window disposes it without setting desc, the same as Cancel.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            setLocationRelativeTo(null);
        }

        /**
         * Reads desc as soon as setVisible returns, so the result reflects the OK click only when
         * that call blocks until the dialog closes, as it does for a modal dialog.
         */
        IActionDesc showModal() {
            setVisible(true);
            return desc;
        }
    }
}
