/*
 * Exercises the targeting model on its own. Rules are evaluated against a FilterState built from
 * an attribute map, and compound rules combine their children's results, where null means
 * undecided. JSON readers are checked both for rejecting input and for reading back what they
 * wrote. A BucketFilter holding two ExperimentTargetings is walked by visitors. The private
 * helpers reach non-public constructors through reflection, so each test builds its rules, states
 * and targetings directly, and no objects are shared between tests.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    // The metadata's JSON keys are blank constants, so rules are built as RuleEntry.fromJson would build them.
    private static RuleEntry rule(ValueType type, ValueSource source, Operator op, Object expected) throws Exception {
        // The constructor is looked up by its exact five parameter types, so any change to that
        // signature makes getDeclaredConstructor throw NoSuchMethodException and every test that
        // calls rule() fails at setup; the ApptimizeConfig argument is always passed as null here.
        Constructor<RuleEntry> c = RuleEntry.class.getDeclaredConstructor(ValueType.class, ValueSource.class,
                Operator.class, Object.class, ApptimizeConfig.class);
        // The constructor is not public; without setAccessible, newInstance throws
        // IllegalAccessException.
        c.setAccessible(true);
        return c.newInstance(type, source, op, expected, null);
    }

    /**
     * Only the attribute map varies between calls. Every other FilterState input is empty, null,
     * ExperimentOptions.DEFAULT or 0, so a rule that depends on those inputs sees nothing there.
     */
    private static FilterState state(Map<String, Object> attrs) {
        return new FilterState(null, attrs, Collections.<String, Object>emptyMap(), Collections.<String, Boolean>emptyMap(),
                Collections.<Map<String, Object>>emptyList(), Collections.<String, Set<String>>emptyMap(),
                ExperimentOptions.DEFAULT, 0);
    }

    private static Map<String, Object> attrs(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Arguments are read as key, value pairs, stepping by two; a repeated key keeps the later
        // value. For example, attrs("age", 17) gives {age=17}, and an odd-length list throws
        // ArrayIndexOutOfBoundsException on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // A targeting with bucket ranges and triggers: its keys are blank too, so the ranges and triggers would share one key.
    private static ExperimentTargeting targeting(String ranges, ExperimentOptions metadata, Trigger... triggers) throws Exception {
        // Takes whichever declared constructor comes first, and the newInstance call below must
        // match its order: Segments, TargetingSpec, ActionSpec, trigger list, an empty list, then
        // the options.
        Constructor<?> c = ExperimentTargeting.class.getDeclaredConstructors()[0];
        c.setAccessible(true);
        // A TargetingSpec and an ActionSpec read from empty JSON objects fill the targeting's spec
        // slots with nothing set.
        TargetingSpec none = TargetingSpec.fromJson(new JSONObject(), null);
        // ranges is a JSON array of [start,end] pairs such as "[[0,50]]"; "[]" gives a targeting
        // with no ranges at all.
        return (ExperimentTargeting) c.newInstance(Segments.fromJson(new JSONArray(ranges)), none,
                ActionSpec.fromJson(new JSONObject(), null), Arrays.asList(triggers), Collections.emptyList(), metadata);
    }

    @Test
    public void attributeRulesHoldOrFailAndCombine() throws Exception {
        // One state serves all four leaf rules. The assertions below show EQUALS matching "FR" to
        // "fr" and MATCHES_REGEX matching "Pixel 8" to "pixel.*", so both compare without regard
        // to case.
        FilterState s = state(attrs("country", "FR", "age", 21, "model", "Pixel 8"));
        RuleEntry country = rule(ValueType.VALUE, new LookupSource("country"), Operator.EQUALS, "fr");
        RuleEntry adult = rule(ValueType.VALUE, new LookupSource("age"), Operator.GREATER_OR_EQUAL, 18);
        RuleEntry pixel = rule(ValueType.VALUE, new LookupSource("model"), Operator.MATCHES_REGEX, "pixel.*");
        RuleEntry listed = rule(ValueType.LIST, new LookupSource("country"), Operator.IN_LIST, Arrays.asList("DE", "IT"));
        assertEquals(Boolean.TRUE, country.evaluate(s));
        assertEquals(Boolean.TRUE, adult.evaluate(s));
        assertEquals(Boolean.TRUE, pixel.evaluate(s));
        assertEquals(Boolean.FALSE, listed.evaluate(s));
        // Age 17 against GREATER_OR_EQUAL 18 gives FALSE rather than null, because the attribute
        // is present and the rule can decide.
        assertEquals(Boolean.FALSE, adult.evaluate(state(attrs("age", 17))));
        // an attribute the state lacks leaves the rule undecided
        assertNull(country.evaluate(state(attrs())));

        // Compound rules take no source, and their expected value is the list of child rules.
        assertEquals(Boolean.TRUE, rule(ValueType.COMPOUND, null, Operator.AND, Arrays.asList(country, adult, pixel)).evaluate(s));
        assertEquals(Boolean.FALSE, rule(ValueType.COMPOUND, null, Operator.AND, Arrays.asList(country, listed)).evaluate(s));
        assertEquals(Boolean.TRUE, rule(ValueType.COMPOUND, null, Operator.OR, Arrays.asList(listed, adult)).evaluate(s));
        // NOT over listed, which is FALSE, gives TRUE.
        assertEquals(Boolean.TRUE, rule(ValueType.COMPOUND, null, Operator.NOT, Arrays.asList(listed)).evaluate(s));
        RuleEntry unknown = rule(ValueType.VALUE, new LookupSource("city"), Operator.EQUALS, "paris");
        // AND of TRUE and an undecided (null) child stays null, so an unknown attribute keeps the
        // conjunction undecided rather than false.
        assertNull(rule(ValueType.COMPOUND, null, Operator.AND, Arrays.asList(country, unknown)).evaluate(s));
        // IS_UNDEFINED turns the null result of unknown into TRUE, which makes it the way to test
        // for an attribute the state lacks.
        assertEquals(Boolean.TRUE, rule(ValueType.COMPOUND, null, Operator.IS_UNDEFINED, Arrays.asList(unknown)).evaluate(s));
    }

    @Test
    public void blankKeysAndPatternTakeTheFailureBranch() throws Exception {
        // every source key is "": a rule naming one names all, and fromJson refuses it
        try {
            // fail() on the next line is reached only if fromJson accepts the object instead of
            // throwing JSONException.
            RuleEntry.fromJson(new JSONObject().put("", "EQUALS"), null);
            fail();
        } catch (JSONException expected) {
        }
        // without the key no operator is found: the rule stays undecided
        assertNull(RuleEntry.fromJson(new JSONObject(), null).evaluate(state(attrs())));
        // a version comparison runs with the blank number pattern: it fails and the rule is undecided
        RuleEntry newer = rule(ValueType.VALUE, new EnvironmentSource("appVersion", null), Operator.GREATER_THAN, "2.1");
        // "3.0" is newer than "2.1", yet the result is null rather than TRUE, so the comparison
        // never decides.
        assertNull(newer.evaluate(state(attrs("appVersion", "3.0"))));
        // the v4 and v3 metadata and the settings cannot be read back from their blank keys
        try {
            Segment.fromJson(new JSONObject().put("", 4), null);
            fail();
        } catch (JSONException expected) {
        }
        try {
            ExperimentConfig.fromJson(new JSONObject().put("", 3), null);
            fail();
        } catch (JSONException expected) {
        }
        try {
            SettingsEntry.fromJson(new JSONObject().put("", "k"));
            fail();
        } catch (JSONException expected) {
        }
        // a key without a URL template in the options: the key collector logs it and stops at that node
        Condition feed = new Condition(Arrays.asList(rule(ValueType.SET, new KeySource("feed"), Operator.INTERSECTS, null)),
                null, new Target("feed"));
        ExperimentKeyCollector keys = new ExperimentKeyCollector(state(attrs()));
        // accept still returns true, so the collector carries on with the walk past the node it
        // could not resolve.
        assertTrue(feed.accept(keys));
        assertTrue(ExperimentKeyCollector.getKeys(keys).isEmpty());
    }

    @Test
    public void modelReadFromJsonAndWrittenBack() throws Exception {
        // The name is stored under the "" key, so toJson must write exactly that one key back for
        // the string comparison below to hold.
        JSONObject json = new JSONObject().put("", "welcome-rule");
        ExperimentRule rule = ExperimentRule.fromJson(json, null);
        assertEquals("welcome-rule", rule.getName());
        assertNull(rule.getExpiry());
        assertEquals(json.toString(), rule.toJson().toString());
        assertEquals("welcome-rule", ExperimentRule.fromJson(rule.toJson(), null).getName());

        // targetings holds one empty object, and the round trip must keep attribute, seed, buckets
        // and that targeting unchanged.
        JSONObject filter = new JSONObject("{\"attribute\":\"userId\",\"seed\":\"s1\",\"buckets\":100,\"targetings\":[{}]}");
        assertEquals(filter.toString(), BucketFilter.fromJson(filter, null).toJson().toString());
    }

    @Test
    public void rangeOfTheResolvedBucketSelectsTheTargeting() throws Exception {
        ExperimentTargeting low = targeting("[[0,50]]", null);
        ExperimentTargeting high = targeting("[[50,100]]", null);
        BucketFilter split = new BucketFilter("userId", "s1", 100, Arrays.asList(low, high));
        // resolveId gives alice's bucket for this filter's attribute and seed. The final assertion
        // is written in terms of that bucket, so it holds whatever value the hash produces.
        final Integer bucket = split.resolveId("userId", "alice");
        final List<Boolean> inRange = new ArrayList<Boolean>();
        // The one-element array lets the visitor below read a RangeFilter created after it; this
        // order is forced because the RangeFilter needs the rule and the rule needs the visitor.
        final RangeFilter[] range = new RangeFilter[1];
        AttributeRule rule = new AttributeRule("userId", "alice", new DefaultVisitor() {
            @Override
            public boolean visitExperimentTargeting(ExperimentTargeting t) {
                // Records, for each targeting in visiting order, whether the range filter reports
                // the resolved bucket inside that targeting's range.
                inRange.add(range[0].getValue());
                return true;
            }
        });
        range[0] = new RangeFilter(rule);
        rule.addExpression(range[0]);
        assertTrue(split.accept(rule));
        // The ranges split at 50. Bucket 49 must give [true, false] and bucket 50 must give
        // [false, true], so each range includes its start and excludes its end.
        assertEquals(Arrays.asList(bucket < 50, bucket >= 50), inRange);

        // the rule fails on a filter that splits by another attribute: nothing below it is visited
        inRange.clear();
        AttributeRule other = new AttributeRule("country", "FR", new DefaultVisitor() {
            @Override
            public boolean visitExperimentTargeting(ExperimentTargeting t) {
                inRange.add(true);
                return true;
            }
        });
        // The filter splits by userId while this rule names country, so accept returns false
        // before any targeting is visited.
        assertFalse(split.accept(other));
        assertTrue(inRange.isEmpty());
    }

    @Test
    public void collectorsAndMatchersPickTheVariant() throws Exception {
        // Trigger ids 11 and 12 are the values findAt looks up below.
        Trigger t11 = new Trigger(11), t12 = new Trigger(12);
        // Only targeting a carries options, and they set userId 7; that is the value the
        // SdkParametersCollector must find at the end of the test.
        ExperimentTargeting a = targeting("[]", ExperimentOptions.fromJson(new JSONObject("{\"userId\":7}")), t11);
        ExperimentTargeting b = targeting("[]", null, t12);
        BucketFilter split = new BucketFilter("userId", "s1", 100, Arrays.asList(a, b));
        Condition premium = new Condition(Collections.<RuleEntry>emptyList(), null, new Target("premium"));

        // Unchecked cast of the first declared constructor. It takes eleven arguments in the order
        // passed below, with the filter list eighth and the condition list tenth.
        Constructor<Segment> c = (Constructor<Segment>) Segment.class.getDeclaredConstructors()[0];
        c.setAccessible(true);
        Segment segment = c.newInstance(4, "onboarding", 2, Collections.emptyList(), Arrays.asList("k"), null, null,
                Arrays.asList(split), Collections.emptyList(), Arrays.asList(premium), Collections.emptyList());

        // findAt searches the triggers of every targeting under the segment's filters and returns
        // the same instance, hence assertSame; an unknown id such as 13 gives null.
        assertSame(t12, segment.findAt(12));
        assertSame(t11, segment.findAt(11));
        assertNull(segment.findAt(13));
        // Triggers come back in targeting order, a before b.
        assertEquals(Arrays.asList(t11, t12), segment.collectResults());
        assertEquals(Arrays.asList(new Target("premium")), segment.collectTargets());

        ConfigBuilder builder = ConfigBuilder.defaults();
        // RuleCollection carries the collector through the segment walk, which reaches targeting
        // a's options and writes their userId into builder.
        segment.accept(new RuleCollection(new SdkParametersCollector(null, builder)));
        // The JSON held the int 7, but the built value is the Long 7.
        assertEquals(Long.valueOf(7), builder.build().userId);
    }
}
