/*
 * Runs ActionCollector over a policy group in which every rule adds an X-Rule header carrying its
 * own id. The list of collected header values therefore shows which rules fired and in what order.
 * Each test sets conditions, exceptions, a scheduler or a next-action on individual rules. The
 * trace in the context records why a rule was skipped, and some tests assert on those lines.
 */
package msh.app.lib.action;

import static msh.app.lib.AnyOrAllType.ALL;
import static msh.app.lib.AnyOrAllType.ANY;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.List;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Message;
import msh.app.lib.ParticipantType;
import msh.app.lib.StubSupport;
import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.log.MessageProcessingTrace;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.ReqDescCollection;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.settings.Rule;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.lib.base.ContextAdapter;
import msh.lib.base.SearchPatternType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** StubSupport.message() goes to b@example.com, sent Thursday 2026-12-17 09:00 UTC. */
class ActionCollectorTest {
    private final ContextAdapter ctx = new ContextAdapter();
    private final MessageProcessingTrace trace = new MessageProcessingTrace();
    private final PolicyRulesGroup group = new PolicyRulesGroup();
    private Message message;

    @BeforeEach
    void setUp() throws Exception {
        message = StubSupport.message();
        // Registered under its interface so that the skip reasons land in the trace these tests
        // read.
        ctx.put(IMessageProcessingTrace.class, trace);
    }

    private Rule rule(String id) {
        Rule rule = new Rule();
        rule.setId(id);
        rule.setName(id);
        rule.getActions().add(new HeaderAddActionDesc("X-Rule", id));
        group.getActions().add(rule);
        return rule;
    }

    /**
     * Each pattern becomes one wildcard match on the To participants' addresses. The state decides
     * whether any one requirement or all of them must hold.
     */
    private static ReqDescCollection reqs(AnyOrAllType state, String... patterns) {
        ReqDescCollection reqs = new ReqDescCollection(state);
        for (String p : patterns)
            reqs.add(MessageRecipientReqDesc.builder().matchByType(MessageRecipientReqDesc.MatchByType.EMAIL)
                    .participantTypes(List.of(ParticipantType.TO)).anyOrAllType(ANY)
                    .searchPatternType(SearchPatternType.WILDCARD).emailAddress(p).build());
        return reqs;
    }

    private static SchedulerReqDesc scheduler(int fromHour, int toHour, TimeRangePattern pattern, WeekDays... days) {
        return scheduler("UTC", fromHour, toHour, pattern, days);
    }

    private static SchedulerReqDesc scheduler(String zone, int fromHour, int toHour, TimeRangePattern pattern, WeekDays... days) {
        EnumSet<WeekDays> weekDays = EnumSet.noneOf(WeekDays.class);
        weekDays.addAll(List.of(days));
        // A negative fromHour marks the range as all day, and its start is clamped to midnight
        // because LocalTime.of rejects negative hours.
        return new SchedulerReqDesc(false, zone, List.of(TimeRangeReqDesc.builder().allDay(fromHour < 0)
                .timeFrom(LocalTime.of(Math.max(fromHour, 0), 0)).timeTo(LocalTime.of(toHour, 0)).pattern(pattern)
                .weekDays(weekDays).build()));
    }

    private List<String> collect() {
        return new ActionCollector(ctx, message).proceed(group).stream()
                .map(a -> ((HeaderAddActionDesc) a).getValue()).toList();
    }

    @Test
    void activeExceptionsAndConditionsGateEachRule() {
        rule("plain");
        rule("inactive").setActive(false);
        rule("cond-any").setConditions(reqs(ANY, "nobody@x.org", "b@example.com"));
        rule("cond-all").setConditions(reqs(ALL, "nobody@x.org", "b@example.com"));
        rule("exc-any").setExceptions(reqs(ANY, "nobody@x.org", "b@example.com"));
        rule("exc-all").setExceptions(reqs(ALL, "nobody@x.org", "b@example.com"));

        // The recipient matches one of the two patterns. ANY conditions therefore hold and ALL
        // conditions do not. An ANY exception holds and skips its rule, while an ALL exception
        // does not. The inactive rule is skipped whatever its other settings.
        assertEquals(List.of("plain", "cond-any", "exc-all"), collect());
        assertTrue(trace.getLines().stream().anyMatch(l -> l.contains("Conditions do not match (type:all)")));
        assertTrue(trace.getLines().stream().anyMatch(l -> l.contains("Exceptions match (type:any)")));
    }

    @Test
    void schedulerSkipsRulesOutsideItsRange() {
        rule("morning").setScheduler(scheduler(8, 10, TimeRangePattern.NO));
        rule("afternoon").setScheduler(scheduler(12, 14, TimeRangePattern.NO));
        rule("thursday").setScheduler(scheduler(-1, 0, TimeRangePattern.WEEKLY, WeekDays.THURSDAY));
        rule("weekend").setScheduler(scheduler(-1, 0, TimeRangePattern.WEEKLY, WeekDays.SATURDAY, WeekDays.SUNDAY));
        // 09:00 UTC is 21:00 of the day before in this zone
        rule("evening-before").setScheduler(scheduler("Etc/GMT+12", 20, 22, TimeRangePattern.NO));
        // The two rules differ only in the last day of the date range. One range ends on the send
        // day and the other ends the day before.
        for (int lastDay : new int[] {17, 16})
            rule("until-" + lastDay).setScheduler(new SchedulerReqDesc(false, "UTC", List.of(TimeRangeReqDesc.builder()
                    .timeRangeEnabled(true).dateFrom(LocalDate.of(2026, 12, 1)).dateTo(LocalDate.of(2026, 12, lastDay))
                    .allDay(true).pattern(TimeRangePattern.NO).build())));

        // The send time falls inside 08 to 10 but not 12 to 14, and on a Thursday rather than a
        // weekend. The range ending on the send day still includes it, so the test expects the end
        // date to be inclusive.
        assertEquals(List.of("morning", "thursday", "evening-before", "until-17"), collect());
    }

    @Test
    void nextActionStopsTheRulesAfterIt() {
        rule("missed").setConditions(reqs(ANY, "nobody@x.org"));
        // After a rule that applied, the second flag stops every later rule, so "after" is not
        // collected.
        rule("applied").setNextAction(new NextActionDesc(false, true));
        rule("after");
        assertEquals(List.of("applied"), collect());

        // Clearing the list starts a fresh group for the second case, where the first flag stops
        // processing after a rule whose conditions missed.
        group.getActions().clear();
        Rule missed = rule("missed");
        missed.setConditions(reqs(ANY, "nobody@x.org"));
        missed.setNextAction(new NextActionDesc(true, false));
        rule("after");
        assertEquals(List.of(), collect());
    }
}
