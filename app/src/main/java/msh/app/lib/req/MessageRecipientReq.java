/*
 * Evaluates a recipient requirement against the message recipients found in the chosen participant
 * fields. It can match by email pattern, directory user, directory group or domain. proceed
 * dispatches on the descriptor's match type. Each matcher counts matching recipients and records
 * each matched address in the per-message MultiRecipientsMapDesc from the context. It then hands
 * the count and recipient total to anyOrAllMatched, which applies the ANY or ALL rule. User and
 * group matching look recipients up by email, ignoring case, in the
 * DirectoryServiceCacheQueryService cache.
 */
package msh.app.lib.req;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Message;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantType;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.req.iface.ReqBase;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

public class MessageRecipientReq extends ReqBase<MessageRecipientReqDesc> {
    private final Message message;
    /**
     * Kept alongside the superclass copy so the matchers can fetch the directory service and the
     * multi-recipient map from it.
     */
    private final IContext context;

    public MessageRecipientReq(IContext ctx, Message message) {
        super(ctx);

        this.context = ctx;
        this.message = message;
    }

    @Override
    public boolean proceed(MessageRecipientReqDesc desc) {
        info("Recipient requirement.");

        return switch (desc.getMatchByType()) {
            case EMAIL -> proceedByEmailAddress(desc);
            case USER -> proceedByUser(desc);
            case GROUP -> proceedByGroup(desc);
            case DOMAIN -> proceedByDomain(desc);
        };
    }

    /**
     * Capitalises only the first letter of each enum name and joins them with ", ". For example,
     * names TO and CC become "To, Cc".
     */
    private String mapParticipantTypesToString(List<ParticipantType> field) {
        return field.stream()
                .map(p -> p.name().charAt(0) + p.name().substring(1).toLowerCase())
                .collect(Collectors.joining(", "));
    }

    private boolean proceedByDomain(MessageRecipientReqDesc desc) {
        info("Match by domain.");

        List<ParticipantType> participantTypes = desc.getParticipantTypes();
        info("Searching in '%s' field.", mapParticipantTypesToString(participantTypes));

        List<Participant> recipients = message.getRecipients(participantTypes).stream().toList();

        int matchCount = 0;

        for (Participant recip : recipients) {
            String recipientEmailAddress = recip.mailAddress().getAddress();

            String recipientDomain = recip.mailAddress().getDomain();
            // The required domain is the name of the descriptor's domain match. The comparison
            // ignores case, so example.com matches EXAMPLE.COM.
            String recipientDomainReq = desc.getDomainMatch().name();

            info("Trying to match [%s] with [%s]", recipientDomain, recipientDomainReq);

            if (StringHelper.equalsIgnoreCase(recipientDomain, recipientDomainReq)) {
                info("Match.");
                matchCount++;

                updateMultiRecipientsMap(recipientEmailAddress);
            }
            else if (matchCount == 0) {
                info("Not match.");
            }
        }

        return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
    }

    /**
     * ALL needs every recipient counted and ANY needs at least one. For example, with 3 recipients
     * and 2 matches, ALL gives false and ANY gives true. With zero recipients, ALL gives true (0
     * == 0) while ANY gives false.
     */
    private boolean anyOrAllMatched(AnyOrAllType anyOrAllType, int matchCount, int numOfRecipients) {
        return switch (anyOrAllType) {
            case ALL -> {
                boolean result = matchCount == numOfRecipients;
                info("All recipients %s. Actually matched (%d) Count (%d)",
                        (result ? "matched" : "not matched"),
                        matchCount, numOfRecipients);
                yield result;
            }
            case ANY -> {
                info("At least one recipient %s. Actually matched (%d)",
                        (matchCount > 0 ? "matched" : "not matched"),
                        matchCount);
                yield matchCount > 0;
            }
        };
    }

    public boolean proceedByEmailAddress(MessageRecipientReqDesc desc) {
        info("Match by email address.");

        List<ParticipantType> searchField = desc.getParticipantTypes();
        info(String.format("Searching in '%s' field.", mapParticipantTypesToString(searchField)));

        List<Participant> recipients = message.getRecipients(searchField).stream().toList();

        int matchCount = 0;

        for (Participant recip : recipients) {
            String recipientEmailAddress = recip.mailAddress().getAddress();
            String recipientEmailPattern = desc.getEmailAddress();

            info(String.format("Trying to match '%s' with '%s' using %s pattern.",
                    recipientEmailPattern,
                    recipientEmailAddress,
                    desc.getEmailAddress()));

            String[] recipientEmailPatternSplitted = recipientEmailPattern.split(";");

            for (String singleRecipientEmailPattern : recipientEmailPatternSplitted) {
                // Each part is tested with the descriptor's search pattern type through
                // matchWithStartEnd; the first part that matches ends the loop.
                if (RegexHelper.matchWithStartEnd(desc.getSearchPatternType(),
                        recipientEmailAddress,
                        singleRecipientEmailPattern)) {
                    info("Match: %s", singleRecipientEmailPattern);
                    matchCount++;

                    updateMultiRecipientsMap(recipientEmailAddress);
                    // count each recipient once, even if several patterns match it
                    break;
                }
                else if (matchCount == 0) {
                    // Logged for each failing pattern, but only while no recipient has matched
                    // yet.
                    info("Not match.");
                }
            }

        }
        return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
    }

    public boolean proceedByUser(MessageRecipientReqDesc desc) {
        info("Match by user.");
        UserMatch user = desc.getUserMatch();

        String conditionId = user.id();

        List<ParticipantType> searchField = desc.getParticipantTypes();
        info(String.format("Searching in '%s' field.", mapParticipantTypesToString(searchField)));

        List<Participant> recipients = message.getRecipients(searchField).stream().toList();

        info("Number of recipients: %d", recipients.size());

        DirectoryServiceCacheQueryService userAttributesQueryService =
                context.getAs(DirectoryServiceCacheQueryService.class);
        UsersAttributesList usersWithAttributes = userAttributesQueryService.getUsersAttributesList();

        // An empty directory cache fails the requirement at once, even under ALL with no
        // recipients, which anyOrAllMatched would otherwise pass.
        if (usersWithAttributes.isEmpty()) {
            info("No users attributes found.");
            return false;
        }

        int matchCount = 0;
        for (Participant recipient : recipients) {
            String recipientEmailAddress = recipient.mailAddress().getAddress();

            info("Recipient email address '%s'", recipientEmailAddress);

            // Takes the first cached user whose email equals the address ignoring case. A
            // recipient with no cached user is skipped but still counts toward recipients.size(),
            // so under ALL one unknown recipient makes the requirement fail.
            Optional<UserAttributes> recipientUserOpt = usersWithAttributes
                    .stream()
                    .filter(attributes -> attributes.email().equalsIgnoreCase(recipientEmailAddress))
                    .findFirst();
            if (recipientUserOpt.isEmpty()) {
                info("No user found.");
                continue;
            }

            UserAttributes recipientUser = recipientUserOpt.get();
            String recipientUserId = recipientUser.id();

            info("Trying to match user id '%s' with '%s'.", recipientUserId, conditionId);

            // Only the user id is compared, ignoring case; other user attributes play no part.
            if (StringHelper.equalsIgnoreCase(recipientUserId, conditionId)) {
                info("Match.");
                matchCount++;

                updateMultiRecipientsMap(recipientEmailAddress);
            }
            else {
                info("Not match.");
            }
        }

        return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
    }

    public boolean proceedByGroup(MessageRecipientReqDesc desc) {
        info("Match by group.");

        DirectoryServiceCacheQueryService userAttributesService =
                context.getAs(DirectoryServiceCacheQueryService.class);

        GroupMatch group = desc.getGroupMatch();

        List<ParticipantType> searchField = desc.getParticipantTypes();
        info(String.format("Searching in '%s' field.", mapParticipantTypesToString(searchField)));

        List<Participant> recipients = message.getRecipients(searchField).stream().toList();

        int matchCount = 0;
        for (Participant recipient : recipients) {
            String recipientEmailAddress = recipient.mailAddress().getAddress();

            info("Checking if [%s] is in groups [%s][%s]",
                    recipientEmailAddress,
                    group.name(),
                    group.id());

            // The user list is fetched again for each recipient. Unlike proceedByUser, an empty
            // cache causes no early return; each recipient just takes the no-user branch.
            Optional<String> userIdOpt = userAttributesService.getUsersAttributesList()
                    .stream()
                    .filter(u -> u.email().equalsIgnoreCase(recipientEmailAddress))
                    .map(UserAttributes::id)
                    .findFirst();

            if (userIdOpt.isEmpty()) {
                info("No user found for recipient email.");
                continue;
            }

            String userId = userIdOpt.get();
            // The group is found by id ignoring case, and its member ids are then searched for the
            // user id, also ignoring case. If no group has that id, the result is false. The group
            // name is used only in the log line above.
            Boolean found = userAttributesService.getGroupAttributesList()
                    .stream()
                    .filter(g -> g.id().equalsIgnoreCase(group.id()))
                    .findFirst()
                    .map(g -> g.memberIds().stream().anyMatch(mid -> mid.equalsIgnoreCase(userId)))
                    .orElse(false);

            if (found) {
                info("Found.");
                matchCount++;

                updateMultiRecipientsMap(recipientEmailAddress);
            }
            else {
                info("Not Found.");
            }
        }

        return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
    }

    /**
     * Does nothing when the context holds no map. Each address is stored under the
     * MessageRecipientReqDesc class key of the map MessageProcessor placed in the context.
     */
    private void updateMultiRecipientsMap(String email) {
        Optional.ofNullable(context.get(MultiRecipientsMapDesc.class))
                .ifPresent(multi -> multi.put(MessageRecipientReqDesc.class, email));
    }
}
