/*
 * Maps settings to and from a DOM tree by hand, section by section: diagnostic logs, templates,
 * directory, then the four rules groups. Each rule holds conditions, exceptions, a scheduler and
 * actions. Reading is forgiving: the child and attribute helpers accept a null element, so a
 * missing section gives defaults instead of an exception. Each action's XML is handled by the
 * IActionDescXml handlers in ACTIONS. Every value create writes is in the form parse reads back,
 * so the two sides must change together.
 */
package msh.app.lib.settings.xml;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.ParticipantType;
import msh.app.lib.ServerConfig;
import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.directoryservice.config.ActiveDirectoryConfig;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.directoryservice.config.ManualImportDirectoryConfig;
import msh.app.lib.directoryservice.config.NoDirectoryConfig;
import msh.app.lib.directoryservice.config.OpenLdapConfig;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.iface.IRule;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc.MatchByType;
import msh.app.lib.req.desc.ReqDescCollection;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.req.iface.IReqDescCollection;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.Rule;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.Template.TemplateBody;
import msh.app.lib.xml.actions.*;
import msh.app.lib.xml.iface.IActionDescXml;
import msh.lib.base.SearchPatternType;
import msh.lib.base.VersionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The settings.xml format, both ways: parse reads a document, create builds one. Template bodies
 * are files named by their id in the templates directory; a CSV import's files are users.csv and
 * groups.csv in the users directory. Enum values are written in lower case.
 */
public final class RootNode {

	/**
	 * Parsing picks the handler whose node name matches the element. Writing picks the first
	 * handler that returns an element, so the list order matters when more than one could accept a
	 * description.
	 */
	private static final List<IActionDescXml> ACTIONS = List.of(new AttachAddActionDescXml(), new AttachCompressActionDescXml(),
			new AttachRemoveNameActionDescXml(), new AttachRemoveSizeActionDescXml(), new AttachRemoveTypeActionDescXml(),
			new AttachSaveActionDescXml(), new AttachStripActionDescXml(), new BlockMessageActionDescXml(),
			new RecipientAddActionDescXml(), new RecipientRemoveActionDescXml(), new HeaderAddActionDescXml(),
			new HeaderReplaceActionDescXml(), new HeaderRemoveActionDescXml(), new SubjectModifyActionDescXml(),
			new SubjectRewriteActionDescXml(), new ForwardMessageActionDescXml(), new NewMessageActionDescXml(),
			new MoveAllRecipientsToBccActionDescXml(), new AddDisclaimerActionDescXml(), new AddSignatureActionDescXml(),
			new AutoreplyMessageActionDescXml());

	/**
	 * Element and attribute names of the file; parse and create share them, so renaming one
	 * changes the format in both directions.
	 */
	private static final String ROOT = "settings", VERSION = "version", ID = "id", NAME = "name", TYPE = "type",
			ACTIVE = "active";
	private static final String SERVER = "server-config", LOGS = "diagnostic-logs", TEMPLATES = "templates",
			TEMPLATE = "template", EMBED = "embed-images", HTML = "html", TEXT = "text";
	private static final String DIRECTORY = "directory", NONE = "none", CSV = "csv", LDAP = "openldap",
			AD = "active-directory", USERS_CSV = "users.csv", GROUPS_CSV = "groups.csv";
	/**
	 * Index-aligned with the groups arrays built in parse and create: policy, autoresponder,
	 * signature, disclaimer.
	 */
	private static final String[] GROUPS = { "policy-rules", "autoresponder-rules", "signature-rules", "disclaimer-rules" };
	private static final String RULE = "rule", NEXT_APPLIED = "continue-if-applied",
			NEXT_NOT_APPLIED = "continue-if-not-applied", CONDITIONS = "conditions", EXCEPTIONS = "exceptions",
			RECIPIENT = "recipient", ACTIONS_NODE = "actions";
	private static final String MATCH = "match", FIELDS = "fields", PATTERN = "pattern", ADDRESS = "address",
			USER = "user", GROUP = "group", GROUP_NAME = "group-name", DOMAIN = "domain";
	private static final String SCHEDULER = "scheduler", ALWAYS_ON = "always-on", TIMEZONE = "timezone",
			RANGE = "time-range", DATE_RANGE = "date-range", DATE_FROM = "date-from", DATE_TO = "date-to",
			ALL_DAY = "all-day", TIME_FROM = "time-from", TIME_TO = "time-to", WEEK_DAYS = "week-days";

	private RootNode() {
	}

	public static IPostfixMilterSettings parse(BufferedReadFileToString read, String templatesDirPath, Element root,
			Document doc, Path usersDirPath) throws Exception {
		// Any other root element is rejected before anything is read.
		if (!ROOT.equals(root.getNodeName()))
			throw new IllegalArgumentException("Root element is not <" + ROOT + ">");
		PostfixMilterSettings s = new PostfixMilterSettings();
		// Without the attribute, the settings keep their own version.
		if (root.hasAttribute(VERSION))
			s.setVersion(new VersionInfo(root.getAttribute(VERSION)));

		// Starts from the builder defaults, so each missing attribute below keeps its default
		// value.
		DiagnosticLogsConfig logs = DiagnosticLogsConfig.builder().build();
		// A null-safe chain: with no server-config or diagnostic-logs element, l is null and every
		// read below returns its default.
		Element l = child(child(root, SERVER), LOGS);
		logs.setDiagnosticsEnabled(bool(l, "enabled", logs.isDiagnosticsEnabled()));
		// A present but non-numeric value throws NumberFormatException.
		logs.setLogsOld(Integer.parseInt(attr(l, "logs-old", String.valueOf(logs.getLogsOld()))));
		logs.setStoreOnlyErrors(bool(l, "only-errors", logs.isStoreOnlyErrors()));
		logs.setFilterBySenderEmail(bool(l, "filter-by-sender", logs.isFilterBySenderEmail()));
		logs.setFilterSenderEmail(attr(l, "sender", logs.getFilterSenderEmail()));
		logs.setFilterBySubjectWord(bool(l, "filter-by-subject", logs.isFilterBySubjectWord()));
		logs.setFilterSubjectWord(attr(l, "subject-word", logs.getFilterSubjectWord()));
		logs.setDumpMessagesEnabled(bool(l, "dump-messages", logs.isDumpMessagesEnabled()));
		s.setServerConfig(ServerConfig.builder().diagnosticLogsConfig(logs).build());

		// Each template's html and text attributes name body files in templatesDirPath; an absent
		// attribute leaves that body null, and an unknown type name throws.
		for (Element t : children(child(root, TEMPLATES), TEMPLATE)) {
			s.getTemplateDescCollection().add(Template.builder().id(attr(t, ID)).name(attr(t, NAME))
					.type(en(Template.TemplateType.class, attr(t, TYPE)))
					.embedImagesType(en(Template.TemplateEmbedImagesType.class, attr(t, EMBED)))
					.html(body(read, templatesDirPath, attr(t, HTML))).text(body(read, templatesDirPath, attr(t, TEXT)))
					.build());
		}

		// A missing directory element reads as no directory.
		s.setDirectoryConfig(parseDirectory(child(root, DIRECTORY), usersDirPath));

		// Must follow the order of GROUPS.
		IActionDesc[] groups = { s.getPolicyRules(), s.getAutoresponderRules(), s.getSignatureRules(), s.getDisclaimerRules() };
		for (int i = 0; i < GROUPS.length; i++) {
			// A missing group element adds no rules to that group.
			for (Element r : children(child(root, GROUPS[i]), RULE))
				groups[i].getActions().add(parseRule(r));
		}
		return s;
	}

	public static Element create(Document doc, IPostfixMilterSettings s, String version, String templatesDirPath,
			Path usersDirPath) throws Exception {
		// The document must be empty, since a DOM document holds a single root element.
		Element root = (Element) doc.appendChild(doc.createElement(ROOT));
		set(root, VERSION, version);

		// Written from the settings as they are; a null string field writes no attribute.
		DiagnosticLogsConfig logs = s.getServerConfig().getDiagnosticLogsConfig();
		Element l = add(add(root, SERVER), LOGS);
		set(l, "enabled", logs.isDiagnosticsEnabled());
		set(l, "logs-old", logs.getLogsOld());
		set(l, "only-errors", logs.isStoreOnlyErrors());
		set(l, "filter-by-sender", logs.isFilterBySenderEmail());
		set(l, "sender", logs.getFilterSenderEmail());
		set(l, "filter-by-subject", logs.isFilterBySubjectWord());
		set(l, "subject-word", logs.getFilterSubjectWord());
		set(l, "dump-messages", logs.isDumpMessagesEnabled());

		Element ts = add(root, TEMPLATES);
		for (Template t : s.getTemplateDescCollection()) {
			Element te = add(ts, TEMPLATE);
			set(te, ID, t.id());
			set(te, NAME, t.name());
			set(te, TYPE, t.type());
			set(te, EMBED, t.embedImagesType());
			// Writing a template also writes its body files into templatesDirPath.
			writeBody(te, HTML, t.html(), templatesDirPath);
			writeBody(te, TEXT, t.text(), templatesDirPath);
		}

		// May write or delete CSV files under usersDirPath.
		createDirectory(add(root, DIRECTORY), s.getDirectoryConfig(), usersDirPath);

		IActionDesc[] groups = { s.getPolicyRules(), s.getAutoresponderRules(), s.getSignatureRules(), s.getDisclaimerRules() };
		for (int i = 0; i < GROUPS.length; i++) {
			Element ge = add(root, GROUPS[i]);
			// Each action of a group must be an IRule, because createRule casts it to read the id.
			for (IActionDesc rule : groups[i].getActions())
				createRule(add(ge, RULE), rule);
		}
		return root;
	}

	private static TemplateBody body(BufferedReadFileToString read, String dir, String id) throws Exception {
		// No id means no body. An id whose file is missing gives a body with that id and null
		// content, which writeBody writes back as the id alone.
		if (id == null)
			return null;
		Path file = Path.of(dir, id);
		return new TemplateBody(id, Files.exists(file) ? read.read(file) : null);
	}

	private static void writeBody(Element te, String name, TemplateBody body, String dir) throws Exception {
		if (body == null)
			return;
		set(te, name, body.id());
		if (body.content() != null) {
			// Creates the templates directory on first use; the file is named by the body id and
			// is overwritten if it exists.
			Files.createDirectories(Path.of(dir));
			Files.writeString(Path.of(dir, body.id()), body.content());
		}
	}

	private static DirectoryConfig parseDirectory(Element d, Path usersDirPath) throws Exception {
		// An absent type, or a missing element, defaults to none.
		String type = attr(d, TYPE, NONE);
		switch (type) {
			case NONE:
				return new NoDirectoryConfig();
			case CSV:
				// users.csv must exist or readAllBytes throws; groups.csv is optional and read as
				// null when absent.
				Path groups = usersDirPath.resolve(GROUPS_CSV);
				return new ManualImportDirectoryConfig(Files.readAllBytes(usersDirPath.resolve(USERS_CSV)),
						Files.exists(groups) ? Files.readAllBytes(groups) : null);
			case LDAP:
				// A missing or non-numeric port fails with NumberFormatException; ssl defaults to
				// false.
				return new OpenLdapConfig(attr(d, "host"), Integer.parseInt(attr(d, "port")), bool(d, "ssl", false),
						attr(d, "bind-dn"), attr(d, "password"), attr(d, "base-dn"), attr(d, "user-search-base"),
						attr(d, "group-search-base"));
			case AD:
				return new ActiveDirectoryConfig(attr(d, "host"), Integer.parseInt(attr(d, "port")), bool(d, "ssl", false),
						attr(d, "username"), attr(d, "password"), attr(d, "base-dn"), attr(d, "user-search-base"),
						attr(d, "group-search-base"));
			default:
				// An unknown type stops the whole parse.
				throw new IllegalArgumentException("Unknown directory type: " + type);
		}
	}

	private static void createDirectory(Element d, DirectoryConfig config, Path usersDirPath) throws Exception {
		// Chosen by the concrete type; any other type, including NoDirectoryConfig, is written as
		// none.
		if (config instanceof ManualImportDirectoryConfig c) {
			set(d, TYPE, CSV);
			Files.createDirectories(usersDirPath);
			Files.write(usersDirPath.resolve(USERS_CSV), c.getUsersCsvBytes());
			// When there are no groups, a leftover groups.csv is deleted so the next parse does
			// not read it.
			if (c.getGroupsCsvBytes() != null)
				Files.write(usersDirPath.resolve(GROUPS_CSV), c.getGroupsCsvBytes());
			else
				Files.deleteIfExists(usersDirPath.resolve(GROUPS_CSV));
		} else if (config instanceof OpenLdapConfig c) {
			set(d, TYPE, LDAP);
			// Shared LDAP attributes; only the login attribute differs, bind-dn here and username
			// for Active Directory.
			ldap(d, c.getHost(), c.getPort(), c.isUseSsl(), c.getPassword(), c.getBaseDn(), c.getUserSearchBase(), c.getGroupSearchBase());
			set(d, "bind-dn", c.getBindDn());
		} else if (config instanceof ActiveDirectoryConfig c) {
			set(d, TYPE, AD);
			ldap(d, c.getHost(), c.getPort(), c.isUseSsl(), c.getPassword(), c.getBaseDn(), c.getUserSearchBase(), c.getGroupSearchBase());
			set(d, "username", c.getUsername());
		} else {
			set(d, TYPE, NONE);
		}
	}

	/**
	 * Writes the attributes OpenLDAP and Active Directory have in common, which parseDirectory
	 * reads back.
	 */
	private static void ldap(Element d, String host, int port, boolean ssl, String password, String baseDn,
			String userBase, String groupBase) {
		set(d, "host", host);
		set(d, "port", port);
		set(d, "ssl", ssl);
		set(d, "password", password);
		set(d, "base-dn", baseDn);
		set(d, "user-search-base", userBase);
		set(d, "group-search-base", groupBase);
	}

	private static Rule parseRule(Element r) throws Exception {
		Rule rule = new Rule();
		rule.setId(attr(r, ID));
		rule.setName(attr(r, NAME));
		// Missing active, continue-if-applied and continue-if-not-applied attributes all default
		// to true.
		rule.setActive(bool(r, ACTIVE, true));
		rule.setNextAction(new NextActionDesc(bool(r, NEXT_APPLIED, true), bool(r, NEXT_NOT_APPLIED, true)));
		// Conditions default to requiring all matches and exceptions to any match. An absent
		// element gives null, which createReqs writes back as absent.
		rule.setConditions(parseReqs(child(r, CONDITIONS), AnyOrAllType.ALL));
		rule.setExceptions(parseReqs(child(r, EXCEPTIONS), AnyOrAllType.ANY));
		Element sch = child(r, SCHEDULER);
		// Without a scheduler element, the rule keeps the always-on scheduler its constructor set.
		if (sch != null) {
			List<TimeRangeReqDesc> ranges = new ArrayList<>();
			for (Element t : children(sch, RANGE)) {
				// Range defaults are no date range, all day, pattern no and no week days; dates
				// and times are parsed by LocalDate.parse and LocalTime.parse, and absent ones
				// stay null.
				ranges.add(TimeRangeReqDesc.builder().timeRangeEnabled(bool(t, DATE_RANGE, false))
						.dateFrom(map(attr(t, DATE_FROM), LocalDate::parse)).dateTo(map(attr(t, DATE_TO), LocalDate::parse))
						.allDay(bool(t, ALL_DAY, true)).timeFrom(map(attr(t, TIME_FROM), LocalTime::parse))
						.timeTo(map(attr(t, TIME_TO), LocalTime::parse))
						.pattern(en(TimeRangePattern.class, attr(t, PATTERN, "no")))
						.weekDays(list(WeekDays.class, attr(t, WEEK_DAYS, ""), EnumSet.noneOf(WeekDays.class)))
						.build());
			}
			// A missing timezone falls back to the JVM's default zone id.
			rule.setScheduler(new SchedulerReqDesc(bool(sch, ALWAYS_ON, true),
					attr(sch, TIMEZONE, ZoneId.systemDefault().getId()), ranges));
		}
		// Every element child of actions is an action; text and comment nodes are skipped by
		// children.
		for (Element a : children(child(r, ACTIONS_NODE), null))
			rule.getActions().add(parseAction(a));
		return rule;
	}

	private static void createRule(Element re, IActionDesc rule) throws Exception {
		set(re, ID, ((IRule) rule).getId());
		set(re, NAME, rule.getActionName());
		set(re, ACTIVE, rule.isActive());
		set(re, NEXT_APPLIED, rule.getNextAction().isIfApplied());
		set(re, NEXT_NOT_APPLIED, rule.getNextAction().isIfNotApplied());
		// Condition and exception elements are omitted when null.
		createReqs(re, CONDITIONS, rule.getConditions());
		createReqs(re, EXCEPTIONS, rule.getExceptions());
		SchedulerReqDesc sch = rule.getScheduler();
		// A null scheduler writes no element, and parse then keeps the Rule default.
		if (sch != null) {
			Element se = add(re, SCHEDULER);
			set(se, ALWAYS_ON, sch.alwaysOn());
			set(se, TIMEZONE, sch.timeZone());
			// Each range gets the attributes parseRule reads; an empty week-day set is written as
			// an empty attribute and reads back as empty.
			for (TimeRangeReqDesc t : sch.customEntries()) {
				Element te = add(se, RANGE);
				set(te, DATE_RANGE, t.isTimeRangeEnabled());
				set(te, DATE_FROM, t.getDateFrom());
				set(te, DATE_TO, t.getDateTo());
				set(te, ALL_DAY, t.isAllDay());
				set(te, TIME_FROM, t.getTimeFrom());
				set(te, TIME_TO, t.getTimeTo());
				set(te, PATTERN, t.getPattern());
				set(te, WEEK_DAYS, join(t.getWeekDays()));
			}
		}
		// The actions element is always written, even when the rule has none.
		Element ae = add(re, ACTIONS_NODE);
		for (IActionDesc a : rule.getActions())
			ae.appendChild(createAction(re.getOwnerDocument(), a));
	}

	private static IActionDesc parseAction(Element a) throws Exception {
		for (IActionDescXml x : ACTIONS) {
			// Handlers are matched by exact element name.
			if (x.getNodeName().equals(a.getNodeName())) {
				IActionDesc desc = x.parse(a);
				// The active flag is read here for every action type, so the handlers need not
				// read it.
				desc.setActive(bool(a, ACTIVE, true));
				return desc;
			}
		}
		// An unrecognized element stops the parse instead of being dropped.
		throw new IllegalArgumentException("Unknown action element: " + a.getNodeName());
	}

	private static Element createAction(Document doc, IActionDesc a) throws Exception {
		for (IActionDescXml x : ACTIONS) {
			// A handler returns null for descriptions it does not write, and the loop moves on to
			// the next one.
			Element el = x.createElement(doc, a);
			if (el != null) {
				// Only inactive actions carry the attribute, since parse defaults it to true.
				if (!a.isActive())
					set(el, ACTIVE, false);
				return el;
			}
		}
		throw new IllegalArgumentException("No XML form for action: " + a.getClass().getName());
	}

	private static IReqDescCollection parseReqs(Element e, AnyOrAllType defaultState) {
		if (e == null)
			return null;
		// The collection's type defaults per caller: all for conditions, any for exceptions.
		ReqDescCollection reqs = new ReqDescCollection(en(AnyOrAllType.class, attr(e, TYPE, defaultState.name())));
		for (Element q : children(e, RECIPIENT)) {
			// Recipient defaults are email matching, fields to,cc,bcc, any, and wildcard; user,
			// group and domain stay null when their attributes are absent.
			reqs.add(MessageRecipientReqDesc.builder().matchByType(en(MatchByType.class, attr(q, MATCH, "email")))
					.participantTypes(list(ParticipantType.class, attr(q, FIELDS, "to,cc,bcc"), new ArrayList<>()))
					.anyOrAllType(en(AnyOrAllType.class, attr(q, TYPE, "any")))
					.searchPatternType(en(SearchPatternType.class, attr(q, PATTERN, "wildcard")))
					.emailAddress(attr(q, ADDRESS)).userMatch(map(attr(q, USER), UserMatch::new))
					.groupMatch(map(attr(q, GROUP), id -> new GroupMatch(id, attr(q, GROUP_NAME))))
					.domainMatch(map(attr(q, DOMAIN), DomainMatch::new)).build());
		}
		return reqs;
	}

	private static void createReqs(Element re, String name, IReqDescCollection reqs) {
		// A null collection writes nothing, which parseReqs reads back as null.
		if (reqs == null)
			return;
		Element e = add(re, name);
		set(e, TYPE, reqs.getConditionState());
		for (MessageRecipientReqDesc q : reqs) {
			Element qe = add(e, RECIPIENT);
			set(qe, MATCH, q.getMatchByType());
			set(qe, FIELDS, join(q.getParticipantTypes()));
			set(qe, TYPE, q.getAnyOrAllType());
			set(qe, PATTERN, q.getSearchPatternType());
			set(qe, ADDRESS, q.getEmailAddress());
			set(qe, USER, map(q.getUserMatch(), UserMatch::id));
			set(qe, GROUP, map(q.getGroupMatch(), GroupMatch::id));
			set(qe, GROUP_NAME, map(q.getGroupMatch(), GroupMatch::name));
			set(qe, DOMAIN, map(q.getDomainMatch(), DomainMatch::name));
		}
	}

	/**
	 * The first matching child, or null, so callers can chain on a missing element.
	 */
	private static Element child(Element e, String name) {
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The element children of e with the given name (any name when null); none when e is null.
	 */
	private static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		// Walks direct children only; a null parent gives an empty list.
		for (var n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element c && (name == null || name.equals(c.getNodeName())))
				list.add(c);
		}
		return list;
	}

	private static Element add(Element parent, String name) {
		// Appended to the parent and returned, ready for attributes.
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	private static String attr(Element e, String name) {
		return attr(e, name, null);
	}

	private static String attr(Element e, String name, String defaultValue) {
		// hasAttribute is checked first, because getAttribute cannot tell an absent attribute from
		// an empty one.
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
	}

	private static boolean bool(Element e, String name, boolean defaultValue) {
		// Only a case-insensitive "true" gives true, so "yes" or "1" read as false; an absent
		// attribute gives the default.
		return Boolean.parseBoolean(attr(e, name, String.valueOf(defaultValue)));
	}

	/**
	 * Writes value as text, an enum as its lower-case name; a null value writes no attribute.
	 */
	private static void set(Element e, String name, Object value) {
		// For example, SearchPatternType.WILDCARD is written as wildcard, which en reads back.
		if (value != null)
			e.setAttribute(name, value instanceof Enum<?> v ? v.name().toLowerCase() : value.toString());
	}

	private static <T, R> R map(T value, Function<T, R> f) {
		// A null-propagating apply, shared by the reading and writing helpers.
		return value == null ? null : f.apply(value);
	}

	private static <E extends Enum<E>> E en(Class<E> type, String value) {
		// Trims and upper-cases, so " email " reads as EMAIL; an unknown name throws
		// IllegalArgumentException.
		return map(value, v -> Enum.valueOf(type, v.trim().toUpperCase()));
	}

	private static <E extends Enum<E>, C extends Collection<E>> C list(Class<E> type, String value, C target) {
		// The value must be non-null; blank items are skipped, so "to,,cc" adds TO and CC.
		Arrays.stream(value.split(",")).filter(v -> !v.isBlank()).forEach(v -> target.add(en(type, v)));
		return target;
	}

	private static String join(Collection<? extends Enum<?>> values) {
		// A null collection gives null and so no attribute; an empty one gives an empty string,
		// which list reads back as empty.
		return map(values, v -> v.stream().map(x -> x.name().toLowerCase()).collect(Collectors.joining(",")));
	}
}
