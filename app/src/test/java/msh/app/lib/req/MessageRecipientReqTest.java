/*
 * Exercises MessageRecipientReq against a message with two To recipients and one Cc recipient, for
 * each of the four match kinds: email pattern lists, domain, directory user and directory group. A
 * stubbed directory cache supplies users and groups, and matched addresses are expected in the
 * shared MultiRecipientsMapDesc.
 */
package msh.app.lib.req;

import static msh.app.lib.AnyOrAllType.ALL;
import static msh.app.lib.AnyOrAllType.ANY;
import static msh.app.lib.ParticipantType.CC;
import static msh.app.lib.ParticipantType.TO;
import static msh.app.lib.req.desc.MessageRecipientReqDesc.MatchByType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.StubSupport;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc.MatchByType;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.ContextAdapter;
import msh.lib.base.SearchPatternType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageRecipientReqTest {
    private final ContextAdapter ctx = new ContextAdapter();
    private final MultiRecipientsMapDesc matched = new MultiRecipientsMapDesc();
    private Message message;

    @BeforeEach
    void setUp() throws Exception {
        message = new Message("q", StubSupport.message().getMimeMessage(), new ParticipantCollection(List.of(
                new Participant(TO, MailAddress.from("ann@example.com")),
                new Participant(TO, MailAddress.from("bob@partner.example")),
                new Participant(CC, MailAddress.from("cid@example.com")))));
        UsersAttributesList users = new UsersAttributesList();
        users.add(UserAttributes.builder().id("u1").email("ann@example.com").build());
        users.add(UserAttributes.builder().id("u2").email("BOB@partner.example").build());
        GroupAttributesList groups = new GroupAttributesList();
        groups.add(new GroupAttributes("g1", "sales@example.com", "Sales", List.of("u1")));
        // The stub answers getUsersAttributesList with the users and every other method with the
        // groups.
        ctx.put(DirectoryServiceCacheQueryService.class, StubSupport.stub(DirectoryServiceCacheQueryService.class,
                (m, a) -> m.equals("getUsersAttributesList") ? users : groups));
        ctx.put(MultiRecipientsMapDesc.class, matched);
    }

    /**
     * Puts the same value into the email, user, group and domain fields, so one helper serves
     * every match kind. The by argument picks which field is used, and type says whether any or
     * all recipients of the given fields must match.
     */
    private boolean match(MatchByType by, String value, AnyOrAllType type, ParticipantType... fields) {
        return new MessageRecipientReq(ctx, message).proceed(MessageRecipientReqDesc.builder().matchByType(by)
                .participantTypes(List.of(fields)).anyOrAllType(type).searchPatternType(SearchPatternType.WILDCARD)
                .emailAddress(value).userMatch(new UserMatch(value)).groupMatch(new GroupMatch(value, "Sales"))
                .domainMatch(new DomainMatch(value)).build());
    }

    @Test
    void emailPatternListMatchesRecipientsOfTheGivenFields() {
        // The patterns are separated by semicolons. The first matches no one and the second
        // matches bob regardless of case, so only bob is recorded under the desc class key.
        assertTrue(match(EMAIL, "nobody@x.org;*@PARTNER.example", ANY, TO));
        assertEquals(List.of("bob@partner.example"), matched.getCollection().get(MessageRecipientReqDesc.class));
        // ALL fails because ann in To is outside partner.example; the next line passes once each
        // To address matches one of the patterns.
        assertFalse(match(EMAIL, "*@partner.example", ALL, TO));
        assertTrue(match(EMAIL, "ann@*;*@partner.example", ALL, TO));
        assertFalse(match(EMAIL, "ann@example.com", ANY, CC));
    }

    @Test
    void domainMatchesTheWholeDomain() {
        // The domain is compared without regard to case, so ann's example.com matches.
        assertTrue(match(DOMAIN, "Example.com", ANY, TO));
        // bob in To is at partner.example, so ALL fails.
        assertFalse(match(DOMAIN, "example.com", ALL, TO, CC));
        // A partial domain is not a match.
        assertFalse(match(DOMAIN, "partner", ANY, TO));
    }

    @Test
    void userMatchesTheDirectoryUserOfARecipient() {
        assertTrue(match(USER, "u2", ANY, TO));
        // cid in Cc has no directory user.
        assertFalse(match(USER, "u2", ANY, CC));
        // ALL fails since bob is u2, not u1.
        assertFalse(match(USER, "u1", ALL, TO));
    }

    @Test
    void groupMatchesMembersOfTheDirectoryGroup() {
        assertTrue(match(GROUP, "g1", ANY, TO, CC));
        // Only ann (u1) is a member of g1, so ALL over To fails because of bob.
        assertFalse(match(GROUP, "g1", ALL, TO));
        // An unknown group matches no recipient.
        assertFalse(match(GROUP, "g2", ANY, TO, CC));
    }
}
