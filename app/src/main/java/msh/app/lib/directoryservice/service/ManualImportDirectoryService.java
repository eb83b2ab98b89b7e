package msh.app.lib.directoryservice.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.MailAddress;
import msh.app.lib.directoryservice.DirectoryConnectionResult;
import msh.app.lib.directoryservice.config.ManualImportDirectoryConfig;
import msh.app.lib.directoryservice.entities.Alias;
import msh.app.lib.directoryservice.entities.Domain;
import msh.app.lib.directoryservice.entities.Group;
import msh.app.lib.directoryservice.entities.User;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang3.StringUtils;

/**
 * Directory service implementation that imports users, groups, and their relationships from CSV data.
 */
@Slf4j
public class ManualImportDirectoryService implements DirectoryService {

    /**
     * Set once by the constructor. The three lists below are filled only by initialize and are
     * shared with callers through the getters.
     */
    private final ManualImportDirectoryConfig config;
    private final List<User> users = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Domain> domains = new ArrayList<>();


    /**
     * Represents the standard user attribute names used in CSV imports.
     */
    @Getter
    @AllArgsConstructor
    public enum AttributeType {
        /**
         * Each value must match a CSV header exactly. Every column here must be present in the
         * header, because record.get throws IllegalArgumentException for an unmapped name, so
         * every row would then be logged and skipped.
         */
        ID("id"),
        MAIL("mail"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        DISPLAY_NAME("display_name"),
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
        PHOTO("photo"),
        ;

        private final String value;
    }

    /**
     * Represents the standard group attribute names used in CSV imports.
     */
    @Getter
    @AllArgsConstructor
    public enum GroupAttributeType {
        /**
         * Values must match the CSV header exactly. A missing column makes record.get throw
         * IllegalArgumentException, and every group row is then skipped.
         */
        ID("id"),
        NAME("name"),
        MAIL("mail"),
        MEMBER_IDS("member_ids"),
        ;

        private final String value;
    }

    /**
     * Creates a new ManualImportDirectoryService with the specified configuration.
     *
     * @param config the configuration containing CSV data
     */
    public ManualImportDirectoryService(ManualImportDirectoryConfig config) {
        this.config = config;
    }

    /**
     * Loads users and groups from the CSV files specified in the configuration.
     */
    @Override
    public void initialize() {
        // Users and groups come from separate byte arrays. Group member IDs are stored as written
        // and are not checked against the loaded users.
        loadUsersFromBytes();
        loadGroupsFromBytes();
    }

    /**
     * Loads groups from the groups CSV file specified in the configuration.
     * Groups must have an ID. Duplicate group IDs are skipped.
     * Member IDs can be separated by commas or semicolons.
     */
    private void loadGroupsFromBytes() {
        // A null groups CSV leaves the group list empty without error.
        if (Objects.isNull(config.getGroupsCsvBytes())) return; // Skip if no groups CSV is provided

        byte[] bytes = config.getGroupsCsvBytes();
        // The delimiter is detected for each file on its own, so the users and groups files may
        // use different separators.
        char delimiter = detectDelimiter(bytes);

        // setHeader() with no arguments takes the column names from the first line. That line is
        // then skipped as data.
        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setDelimiter(delimiter)
                .setHeader()
                .setSkipHeaderRecord(true)
                .get();

        try (InputStreamReader reader = new InputStreamReader(
                new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
             CSVParser parser = CSVParser.parse(reader, format)) {

            for (var record : parser) {
                try {

                    // Skip records with missing required data
                    String groupId = record.get(GroupAttributeType.ID.getValue());
                    // Blank covers an empty value and a value of only whitespace.
                    if (StringUtils.isBlank(groupId)) {
                        log.warn("Skipping group record with missing ID. Record: {}", record);
                        continue;
                    }

                    // Skip duplicate group IDs (keep first occurrence)
                    if (groups.stream().anyMatch(g -> g.id().equalsIgnoreCase(groupId))) {
                        // The ID comparison ignores case, so "Admins" after "admins" is dropped.
                        // Each check scans every group loaded so far.
                        continue;
                    }

                    // Parse member IDs
                    String memberIdsStr = record.get(GroupAttributeType.MEMBER_IDS.getValue());
                    // Commas and semicolons both separate members, and empty parts are dropped.
                    // For example, " a, b;;c " gives [a, b, c].
                    List<String> memberIds = StringUtils.isBlank(memberIdsStr)
                            ? new ArrayList<>()
                            : new ArrayList<>(Arrays.stream(memberIdsStr.split("[,;]"))
                            .map(String::trim)
                            .filter(StringUtils::isNotBlank)
                            .toList());

                    // Build Group
                    Group group = new Group(
                            groupId,
                            record.get(GroupAttributeType.MAIL.getValue()),
                            record.get(GroupAttributeType.NAME.getValue()),
                            memberIds
                    );

                    // Add to the list
                    groups.add(group);
                } catch (IllegalArgumentException e) {
                    // Skip records that cannot be read
                    log.warn("Skipping malformed group record: {}. Error: {}", record.toString(), e.getMessage());
                }
            }
        } catch (IOException e) {
            // Wrapped unchecked, so initialize throws. Any users and groups already added stay in
            // the lists.
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads users from the CSV file specified in the configuration.
     * Automatically detects delimiter (comma or semicolon) and processes user attributes.
     * Both user ID and mail are mandatory fields. Records missing either will be skipped.
     * Duplicate user IDs will be skipped (first occurrence is kept).
     */
    private void loadUsersFromBytes() {
        // With no users CSV the user list stays empty, and testConnection then reports failure.
        if (Objects.isNull(config.getUsersCsvBytes())) return; // Skip if no users CSV is provided


        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setDelimiter(detectDelimiter(config.getUsersCsvBytes()))
                .setNullString("")
                .setHeader()
                .setSkipHeaderRecord(true)
                .get();

        try (InputStreamReader reader = new InputStreamReader(
                new java.io.ByteArrayInputStream(config.getUsersCsvBytes()), StandardCharsets.UTF_8);
             CSVParser parser = CSVParser.parse(reader, format)) {
            for (var record : parser) {
                try {

                    // Skip records with missing required data
                    String userId = record.get(AttributeType.ID.getValue());
                    String userMail = record.get(AttributeType.MAIL.getValue());

                    if (StringUtils.isBlank(userId) || StringUtils.isBlank(userMail)) {
                        // When both the ID and the mail are blank, the reason given is "Missing
                        // ID".
                        String reason = StringUtils.isBlank(userId) ? "Missing ID" : "Missing Email";
                        log.warn("Skipping record with missing user ID or email: {}. Record: {}", reason, record);
                        continue;
                    }

                    // The user is built before the duplicate check, so a duplicate row still has
                    // all its columns read and can still be skipped as malformed.
                    User user = User.builder()
                            .id(userId)
                            .email(userMail)
                            .firstName(record.get(AttributeType.FIRST_NAME.getValue()))
                            .lastName(record.get(AttributeType.LAST_NAME.getValue()))
                            .displayName(record.get(AttributeType.DISPLAY_NAME.getValue()))
                            .notes(record.get(AttributeType.NOTES.getValue()))
                            .phoneNumber(record.get(AttributeType.PHONE_NUMBER.getValue()))
                            .mobileNumber(record.get(AttributeType.MOBILE_NUMBER.getValue()))
                            .streetAddress(record.get(AttributeType.STREET_ADDRESS.getValue()))
                            .city(record.get(AttributeType.CITY.getValue()))
                            .postalCode(record.get(AttributeType.POSTAL_CODE.getValue()))
                            .country(record.get(AttributeType.COUNTRY.getValue()))
                            .jobTitle(record.get(AttributeType.JOB_TITLE.getValue()))
                            .department(record.get(AttributeType.DEPARTMENT.getValue()))
                            .company(record.get(AttributeType.COMPANY.getValue()))
                            .employeeId(record.get(AttributeType.EMPLOYEE_ID.getValue()))
                            .photo(record.get(AttributeType.PHOTO.getValue()))
                            .build();

                    // Add to the list only if the user ID doesn't already exist
                    if (users.stream().noneMatch(u -> u.id().equalsIgnoreCase(user.id()))) {
                        // IDs are compared ignoring case, and the first occurrence wins.
                        users.add(user);
                    }

                    // Also extract domain from email
                    String domainName = MailAddress.from(userMail).getDomain();
                    // This runs even when the user was a duplicate and skipped, so a duplicate
                    // row's mail can still add a domain. Domain names are compared ignoring case.
                    if (domains.stream().noneMatch(d -> d.name().equalsIgnoreCase(domainName))) {
                        domains.add(new Domain(domainName, domainName));
                    }
                } catch (IllegalArgumentException e) {
                    // Skip records that cannot be read
                    log.warn("Skipping malformed record: {}. Error: {}", record.toString(), e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns all users loaded from the directory service.
     *
     * @return the list of users
     */
    @Override
    public List<User> getAllUsers() {
        // Returns the live list, not a copy.
        return users;
    }

    /**
     * Returns all groups loaded from the directory service.
     *
     * @return the list of groups
     */
    @Override
    public List<Group> getAllGroups() {
        return groups;
    }

    /**
     * Returns all domains loaded from the directory service.
     *
     * @return the list of domains
     */
    @Override
    public List<Domain> getAllDomains() {
        return domains;
    }

    /**
     * Returns all aliases for a given email address.
     * Note: Alias support is not implemented in the manual import directory service.
     *
     * @param email the email address to look up
     * @return an empty list (alias support is not available in manual import mode)
     */
    @Override
    public List<Alias> getAliasesForEmail(String email) {
        // Alias support not implemented in manual import directory service
        return List.of();
    }

    /**
     * Tests the directory service connection.
     * Since this is a non-connection-based service, it returns success if users were loaded.
     *
     * @return DirectoryConnectionResult indicating connection status
     */
    @Override
    public DirectoryConnectionResult testConnection() {
        // An empty list covers both a missing users CSV and a CSV whose rows were all skipped.
        if (users.isEmpty()) {
            return DirectoryConnectionResult.failure("No users loaded from CSV import");
        }
        return DirectoryConnectionResult.success("CSV import loaded " + users.size() + " users");
    }

    /**
     * Closes the directory service and releases any resources.
     */
    @Override
    public void close() {
        // No resources to close for manual import
    }

    /**
     * Detects the delimiter used in the CSV file by examining its header row.
     * Supports comma (,) and semicolon (;) delimiters.
     *
     * @param bytes CSV file bytes
     * @return the detected delimiter character, or ';' as default
     */
    private char detectDelimiter(byte[] bytes) {
        final char COMMA = ',';
        final char SEMICOLON = ';';
        // Semicolon is used when there is nothing to decide from: no input, a read error, or a
        // tie.
        char detected = SEMICOLON; // default

        if (Objects.isNull(bytes) || bytes.length == 0) return detected;

        // The default comma format reads the header line: a comma file gives several header
        // names, a semicolon file one name holding the semicolons.
        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setHeader()
                .setSkipHeaderRecord(true)
                .get();

        try (InputStreamReader reader = new InputStreamReader(
                new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
             CSVParser parser = CSVParser.parse(reader, format)) {

            // Count occurrences of each delimiter character in the first record
            HashMap<Character, Integer> delimiterCount = new HashMap<>();
            delimiterCount.put(COMMA, 0);
            delimiterCount.put(SEMICOLON, 0);

            // Only the header row is examined: a data row's values may hold either character
            // (member ids joined by ';').
            String firstRow = parser.getHeaderNames().toString();
            for (char c : firstRow.toCharArray()) {
                if (c == COMMA || c == SEMICOLON) {
                    delimiterCount.put(c, delimiterCount.get(c) + 1);
                }
            }

            // A comma needs strictly more hits than a semicolon. With equal counts the result is a
            // semicolon.
            detected = delimiterCount.get(COMMA) > delimiterCount.get(SEMICOLON) ? COMMA : SEMICOLON;
        } catch (IOException ex) {
            // On a read failure the default semicolon is returned instead of throwing.
            log.error("Error reading file for delimiter detection: {}", ex.getMessage(), ex);
            log.info("Using default delimiter '{}'", detected);
        }

        return detected;
    }
}
