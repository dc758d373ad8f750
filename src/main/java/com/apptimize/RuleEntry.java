/*
 * RuleEntry turns one JSON rule into a value source, an operator, a value type and an expected
 * value, then evaluates it against a FilterState to a three-valued Boolean in which null means the
 * rule could not be decided. fromJson picks the source from whichever source key is present, maps
 * the operator to a ValueType through OPERATOR_TYPES, and reads the expected value in the shape
 * that type needs. evaluate dispatches on that type to scalar comparison, list membership, set
 * intersection, map matching, compound logic over nested rules, or attribute-store checks. toJson
 * and the batch helpers write rules back out or filter lists of them. Every JSON key and log
 * fragment comes from the STRINGS table built in the static initializer, and the static debugMode
 * flag is read inside most loops.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleEntry {
    /**
     * Log tag passed to every Log2 call in this class.
     */
    static final String TAG;
    /**
     * Decides how fromJson reads the expected value and which branch evaluate takes; operators
     * missing from this map get ValueType.UNKNOWN from typeForOperator.
     */
    private static final Map<Operator, ValueType> OPERATOR_TYPES;
    /**
     * Shared by every compareVersions call, which creates its own Matcher objects from it; each
     * match is parsed with Integer.parseInt, so a match that is not an int raises
     * NumberFormatException, which compareStrings catches.
     */
    private static final Pattern NUMBER_PATTERN;
    /**
     * Configuration given to fromJson; EnvironmentSource receives the same object.
     */
    private ApptimizeConfig environment;
    /**
     * Fixed at parse time from the operator, never from the JSON directly; the evaluate and toJson
     * methods cast expected according to it.
     */
    private ValueType valueType;
    /**
     * Null when the JSON had no source key; evaluate then returns null for value-style types and
     * toJson writes no source keys.
     */
    private ValueSource source;
    private Operator operator;
    /**
     * Shape depends on valueType. COMPOUND holds a list of RuleEntry that may contain nulls. LIST
     * holds a list of String, Number or null. SET holds a set of String or null. MAP holds a map.
     * VALUE and STORE hold a String, a Number or null. All collections are unmodifiable.
     */
    private Object expected;
    /**
     * Public and mutable; loops copy it at their start or read it after each element.
     */
    public static boolean debugMode;
    /**
     * Indexed table of JSON keys and log text; entry i is decode(encoded[i]), so methods depend on
     * each index keeping its meaning.
     */
    static final String[] STRINGS;

    static {
        // Each entry is passed through decode below; the position of an entry is the index callers
        // use into STRINGS.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // The table is filled first because the NUMBER_PATTERN line at the end of this initializer
        // calls decode again, and every method reads STRINGS.
        String[] strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        STRINGS = strings;
        TAG = RuleEntry.class.getSimpleName();
        // Every operator this class handles is listed here; IS_UNDEFINED and IS_DEFINED are
        // COMPOUND, so they take nested rules rather than a value.
        OPERATOR_TYPES = new HashMap<>();
        OPERATOR_TYPES.put(Operator.EQUALS, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.NOT_EQUALS, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.MATCHES_REGEX, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.NOT_MATCHES_REGEX, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.GREATER_THAN, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.GREATER_OR_EQUAL, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.LESS_THAN, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.LESS_OR_EQUAL, ValueType.VALUE);
        OPERATOR_TYPES.put(Operator.IS_TRUE, ValueType.VALUE);
        // ANY_MAP_MATCHES is the only MAP operator and INTERSECTS the only SET operator, which is
        // why fromJson and toJson also test the operator in those branches.
        OPERATOR_TYPES.put(Operator.ANY_MAP_MATCHES, ValueType.MAP);
        OPERATOR_TYPES.put(Operator.IN_LIST, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.NOT_IN_LIST, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.INTERSECTS, ValueType.SET);
        OPERATOR_TYPES.put(Operator.AND, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.OR, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.NOT, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.IS_UNDEFINED, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.IS_DEFINED, ValueType.COMPOUND);
        // STORE operators carry an attribute key or an operator name as their expected String
        // instead of a comparison value.
        OPERATOR_TYPES.put(Operator.VALUE_IS_NULL, ValueType.STORE);
        OPERATOR_TYPES.put(Operator.VALUE_IS_NOT_NULL, ValueType.STORE);
        OPERATOR_TYPES.put(Operator.KEY_EXISTS, ValueType.STORE);
        OPERATOR_TYPES.put(Operator.KEY_NOT_EXISTS, ValueType.STORE);
        OPERATOR_TYPES.put(Operator.OPERATOR_SUPPORTED, ValueType.STORE);
        OPERATOR_TYPES.put(Operator.OPERATOR_UNSUPPORTED, ValueType.STORE);
        // Compiled once at class initialization, after STRINGS is ready.
        NUMBER_PATTERN = Pattern.compile(decode(""));
    }

    /**
     * XORs each character with one of five keys picked by position modulo 5, so index 7 gives 7 %
     * 5 = 2 and key 16, and index 5 wraps back to key 94. XOR is its own inverse, so applying
     * decode to its output returns the input. The result is interned so equal strings share one
     * instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Stores its arguments without checks; fromJson is the only caller, so the invariants between
     * valueType and expected are kept there.
     */
    private RuleEntry(ValueType valueType, ValueSource source, Operator operator, Object expected, ApptimizeConfig environment) {
        this.valueType = valueType;
        this.source = source;
        this.operator = operator;
        this.expected = expected;
        this.environment = environment;
    }

    /**
     * Builds a rule and, for COMPOUND operators, recursively builds each nested rule. optString
     * with a null default returns null for a missing key, so each source check below only fires
     * when its key is present.
     */
    public static RuleEntry fromJson(JSONObject ruleJson, ApptimizeConfig forEnvironment) throws JSONException {
        ValueSource valueSource = null;
        // The source checks run in sequence and each one found replaces the previous, so the
        // precedence from lowest to highest is literal, template, lookup, environment, key.
        String literal = ruleJson.optString(STRINGS[36], null);
        if (literal != null) {
            valueSource = new LiteralSource(literal);
        }
        String template = ruleJson.optString(STRINGS[29], null);
        if (template != null) {
            valueSource = new TemplateSource(template);
        }
        String lookupKey = ruleJson.optString(STRINGS[38], null);
        if (lookupKey != null) {
            valueSource = new LookupSource(lookupKey);
        }
        String environment = ruleJson.optString(STRINGS[33], null);
        if (environment != null) {
            valueSource = new EnvironmentSource(environment, forEnvironment);
        }
        String key = ruleJson.optString(STRINGS[28], null);
        if (key != null) {
            valueSource = new KeySource(key);
        }
        // The operator is read before the expected value because the operator alone picks the
        // value type and therefore which JSON key and shape are read next.
        Operator operator = parseOperator(ruleJson.optString(STRINGS[40]));
        // An operator absent from OPERATOR_TYPES yields UNKNOWN and falls through to the last
        // branch below.
        ValueType valueType = typeForOperator(operator);
        Object expected;
        if (valueType == ValueType.COMPOUND) {
            // A nested rule that fails to parse becomes a null entry, keeping positions and size,
            // so NOT and IS_DEFINED still see exactly one entry, and evaluateCompound can treat
            // the null as undetermined.
            JSONArray jsonArray = ruleJson.optJSONArray(STRINGS[34]);
            if (jsonArray == null) {
                expected = null;
            } else {
                List arrayOfRules = new ArrayList();
                int i = 0;
                while (i != jsonArray.length()) {
                    try {
                        arrayOfRules.add(fromJson(jsonArray.getJSONObject(i), forEnvironment));
                    } catch (Exception e) {
                        // an unreadable sub-rule is kept as a null entry
                        arrayOfRules.add(null);
                    }
                    i++;
                    if (debugMode) {
                        break;
                    }
                }
                // Wrapped unmodifiable so later evaluation cannot change the parsed rules.
                expected = Collections.unmodifiableList(arrayOfRules);
            }
        } else if (valueType == ValueType.LIST) {
            // Strings and numbers are kept as they are; JSON null, booleans and nested objects
            // become null entries. For example ["a", 3, true] becomes ["a", 3, null].
            JSONArray jsonArray = ruleJson.optJSONArray(STRINGS[31]);
            if (jsonArray == null) {
                expected = null;
            } else {
                List arrayOfLiterals = new ArrayList();
                int i = 0;
                while (i != jsonArray.length()) {
                    if (jsonArray.isNull(i)) {
                        arrayOfLiterals.add(null);
                    } else {
                        Object element = jsonArray.get(i);
                        if ((element instanceof String) || (element instanceof Number)) {
                            arrayOfLiterals.add(jsonArray.get(i));
                        } else {
                            arrayOfLiterals.add(null);
                        }
                    }
                    i++;
                    if (debugMode) {
                        break;
                    }
                }
                expected = Collections.unmodifiableList(arrayOfLiterals);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            // Numbers are stored through toString so the set holds only strings; [1, "x", 1]
            // becomes {"1", "x"} because the HashSet merges duplicates, and every unsupported
            // element collapses into a single null.
            JSONArray jsonArray = ruleJson.optJSONArray(STRINGS[30]);
            if (jsonArray == null) {
                expected = null;
            } else {
                Set setOfLiterals = new HashSet();
                int i = 0;
                while (i != jsonArray.length()) {
                    if (jsonArray.isNull(i)) {
                        setOfLiterals.add(null);
                    } else {
                        Object element = jsonArray.get(i);
                        if (element instanceof String) {
                            setOfLiterals.add((String) jsonArray.get(i));
                        } else if ((element instanceof Integer) || (element instanceof Number)) {
                            setOfLiterals.add(jsonArray.get(i).toString());
                        } else {
                            setOfLiterals.add(null);
                        }
                    }
                    i++;
                    if (debugMode) {
                        break;
                    }
                }
                expected = Collections.unmodifiableSet(setOfLiterals);
            }
        } else if (valueType == ValueType.MAP && operator == Operator.ANY_MAP_MATCHES) {
            // The JSON object is turned into a Map through the JsonUtils and CommonUtils helpers
            // and wrapped unmodifiable; a missing or non-object value leaves expected null.
            JSONObject mapOfLiterals = ruleJson.optJSONObject(STRINGS[32]);
            if (mapOfLiterals == null) {
                expected = null;
            } else {
                expected = Collections.unmodifiableMap(CommonUtils.filterMapByKeyType(JsonUtils.toMap(mapOfLiterals), String.class));
            }
        } else if (valueType == ValueType.VALUE || valueType == ValueType.STORE) {
            // Only a String or a Number survives; a boolean, array or object becomes null, which
            // later makes comparisons return null or, for STORE, selects the no-key branch of
            // evaluateWithStore.
            if (ruleJson.isNull(STRINGS[37])) {
                expected = null;
            } else {
                expected = ruleJson.get(STRINGS[35]);
                if (!(expected instanceof String) && !(expected instanceof Number)) {
                    expected = null;
                }
            }
        } else {
            // For an unrecognised operator the raw value, or null when absent, is kept only so
            // toJson can write it back; evaluate returns null for this type.
            Log2.info(TAG, STRINGS[39]);
            expected = ruleJson.opt(STRINGS[26]);
        }
        // Runs after all nested rules are parsed, so that work is discarded when it throws; the
        // throw happens when more than one of the literal, template and environment keys was
        // present, and the key and lookup sources are not counted.
        if (CommonUtils.countNonNull(literal, template, environment, null) > 1) {
            throw new JSONException(STRINGS[27]);
        }
        return new RuleEntry(valueType, valueSource, operator, expected, forEnvironment);
    }

    /**
     * Writes the source's own keys, the operator name, and the expected value under a key chosen
     * by value type; a null expected value writes no expected key at all.
     */
    public JSONObject toJson() throws JSONException {
        boolean z = debugMode;
        JSONObject result = new JSONObject();
        if (this.source != null) {
            this.source.writeJson(result);
        }
        result.put(STRINGS[56], operatorName(this.operator));
        if (this.expected != null) {
            JSONArray jsonArray;
            Iterator it;
            if (this.valueType == ValueType.COMPOUND) {
                // The cast relies on fromJson storing a list of RuleEntry for COMPOUND; null
                // entries are written as JSONObject.NULL so positions survive a round trip.
                List<RuleEntry> arrayOfRules = (List) this.expected;
                jsonArray = new JSONArray();
                it = arrayOfRules.iterator();
                while (it.hasNext()) {
                    RuleEntry ruleEntry = (RuleEntry) it.next();
                    if (ruleEntry == null) {
                        jsonArray.put(JSONObject.NULL);
                    } else {
                        jsonArray.put(ruleEntry.toJson());
                    }
                    if (z) {
                        break;
                    }
                }
                result.put(STRINGS[53], jsonArray);
            } else if (this.valueType == ValueType.LIST) {
                List arrayOfLiterals = (List) this.expected;
                jsonArray = new JSONArray();
                it = arrayOfLiterals.iterator();
                while (it.hasNext()) {
                    jsonArray.put(it.next());
                    if (z) {
                        break;
                    }
                }
                result.put(STRINGS[54], jsonArray);
            } else if (this.valueType == ValueType.SET) {
                // Iteration follows HashSet order, so the array order can differ between runs.
                Set setOfLiterals = (Set) this.expected;
                jsonArray = new JSONArray();
                it = setOfLiterals.iterator();
                while (it.hasNext()) {
                    jsonArray.put(it.next());
                    if (z) {
                        break;
                    }
                }
                result.put(STRINGS[55], jsonArray);
            } else if (this.valueType == ValueType.MAP && this.operator == Operator.ANY_MAP_MATCHES) {
                // The expected map is passed into a new JSONObject for output.
                result.put(STRINGS[58], new JSONObject((Map) this.expected));
            } else {
                // VALUE, STORE and UNKNOWN rules write their scalar or raw value here.
                result.put(STRINGS[57], this.expected);
            }
        }
        return result;
    }

    /**
     * Produces one object per rule in list order; a null element in the list raises
     * NullPointerException.
     */
    public static JSONArray toJsonArray(List<RuleEntry> rules) throws JSONException {
        JSONArray result = new JSONArray();
        for (RuleEntry ruleEntry : rules) {
            result.put(ruleEntry.toJson());
            if (debugMode) {
                break;
            }
        }
        return result;
    }

    /**
     * Only VALUE and LIST rules produce output, with the resolved actual value added under an
     * extra key; other types return null, which toJsonArrayWithState skips. org.json's put with a
     * null value removes the key, so an unresolved value leaves no entry.
     */
    public JSONObject toJsonWithState(FilterState options) throws IllegalStateException, JSONException {
        if (this.valueType == ValueType.VALUE || this.valueType == ValueType.LIST) {
            JSONObject result = toJson();
            result.put(STRINGS[59], resolveValue(options));
            return result;
        }
        return null;
    }

    /**
     * Keeps rules whose evaluation is exactly TRUE; FALSE and undetermined (null) results are both
     * left out.
     */
    public static Set<RuleEntry> filterMatching(List<RuleEntry> rules, FilterState options) throws IllegalStateException {
        boolean z = debugMode;
        Set<RuleEntry> matchingRules = new HashSet();
        for (RuleEntry ruleEntry : rules) {
            Boolean evaluate = ruleEntry.evaluate(options);
            if (evaluate != null && evaluate.booleanValue()) {
                matchingRules.add(ruleEntry);
            }
            if (z) {
                break;
            }
        }
        return matchingRules;
    }

    /**
     * The complement of filterMatching, so it contains rules that evaluated FALSE as well as those
     * that were undetermined; duplicates in the input list collapse into one entry.
     */
    public static Set<RuleEntry> filterNotMatching(List<RuleEntry> rules, FilterState options) throws IllegalStateException {
        Set<RuleEntry> notMatchingRules = new HashSet(rules);
        notMatchingRules.removeAll(filterMatching(rules, options));
        return notMatchingRules;
    }

    /**
     * Order follows the collection's iteration order; rules whose toJsonWithState returns null are
     * omitted rather than written as null.
     */
    public static JSONArray toJsonArrayWithState(Collection<RuleEntry> rules, FilterState options) throws IllegalStateException, JSONException {
        boolean z = debugMode;
        JSONArray result = new JSONArray();
        for (RuleEntry ruleEntry : rules) {
            JSONObject actionAsJSONObject = ruleEntry.toJsonWithState(options);
            if (actionAsJSONObject != null) {
                result.put(actionAsJSONObject);
            }
            if (z) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns TRUE, FALSE, or null when the rule cannot be decided, for example when there is no
     * source, the value does not resolve, or the types do not match; callers such as
     * filterMatching treat null as not matching.
     */
    public Boolean evaluate(FilterState options) throws IllegalStateException {
        if (this.valueType == ValueType.UNKNOWN) {
            Log2.info(TAG, STRINGS[72]);
            return null;
        } else if (this.valueType == ValueType.VALUE || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            if (this.source != null) {
                // Asked before resolving the value; the flag makes compareStrings compare numeric
                // components instead of text, and it is passed through to list elements too.
                boolean asVersion = this.source.comparesAsVersion(options);
                Object actualValue = resolveValue(options);
                // An unresolved value gives null rather than FALSE, so NOT_IN_LIST on a missing
                // value is undetermined instead of true.
                if (actualValue == null) {
                    return null;
                }
                if (this.valueType == ValueType.VALUE) {
                    return evaluateAgainstValue(actualValue, asVersion);
                }
                if (this.valueType == ValueType.LIST) {
                    return evaluateAnyOf(actualValue, asVersion);
                }
                if (this.valueType == ValueType.SET) {
                    return evaluateIntersects(actualValue);
                }
                // Only MAP is left at this point.
                return evaluateAnyMapMatches(actualValue);
            }
            Log2.warningAltTag(TAG, STRINGS[71]);
            return null;
        } else if (this.valueType == ValueType.COMPOUND) {
            return evaluateCompound(options);
        } else if (this.valueType == ValueType.STORE) {
            // STORE rules read from the app attribute store, not from the value source.
            return evaluateWithStore(options.getAppInfo());
        } else {
            Log2.error(TAG, STRINGS[73] + this.valueType);
            return null;
        }
    }

    /**
     * Throws if called for any type but VALUE; evaluate only calls it for VALUE rules.
     */
    private Boolean evaluateAgainstValue(Object actualValue, boolean asVersion) throws IllegalStateException {
        if (this.valueType != ValueType.VALUE) {
            throw new IllegalStateException();
        } else if (actualValue == null) {
            Log2.info(TAG, STRINGS[13]);
            return null;
        } else {
            return compareValues(actualValue, this.operator, this.expected, asVersion);
        }
    }

    /**
     * Numeric strings are first coerced to Double so numbers and strings can meet. Actual 3 with
     * expected "3.0" becomes 3.0 against 3.0 and EQUALS gives TRUE. Actual "10" with expected 9
     * becomes 10.0 > 9.0. A non-numeric string is left as text, then fails the type check below
     * and gives null.
     */
    private static Boolean compareValues(Object actualValue, Operator operator, Object expectedValue, boolean asVersion) {
        if (actualValue == null) {
            return null;
        }
        if ((actualValue instanceof Number) && (expectedValue instanceof String)) {
            try {
                expectedValue = Double.valueOf((String) expectedValue);
            } catch (NumberFormatException e) {
                // not numeric: keep the string
            }
        }
        if ((actualValue instanceof String) && (expectedValue instanceof Number)) {
            try {
                actualValue = Double.valueOf((String) actualValue);
            } catch (NumberFormatException e) {
                // not numeric: keep the string
            }
        }
        // After coercion both sides must be strings, or both numbers; any mix is logged and yields
        // null.
        if (actualValue instanceof String) {
            if (expectedValue == null) {
                Log2.warning(TAG, STRINGS[12]);
                return null;
            }
            if (!(expectedValue instanceof String)) {
                Log2.warning(TAG, STRINGS[11] + expectedValue + STRINGS[6] + expectedValue.getClass() + STRINGS[3]);
                return null;
            }
            return compareStrings((String) actualValue, operator, (String) expectedValue, asVersion);
        }
        if (actualValue instanceof Number) {
            if (expectedValue == null) {
                Log2.warning(TAG, STRINGS[7]);
                return null;
            }
            if (!(expectedValue instanceof Number)) {
                Log2.warning(TAG, STRINGS[8] + expectedValue + STRINGS[4] + expectedValue.getClass() + STRINGS[10]);
                return null;
            }
            return compareDoubles(((Number) actualValue).doubleValue(), operator, ((Number) expectedValue).doubleValue());
        }
        // IS_TRUE with no expected value returns the boolean itself.
        if ((actualValue instanceof Boolean) && expectedValue == null && operator == Operator.IS_TRUE) {
            return (Boolean) actualValue;
        }
        if (!(actualValue instanceof Boolean)) {
            return null;
        }
        if (!(expectedValue instanceof String)) {
            return null;
        }
        // Otherwise the expected string must equal one of two table entries, mapped to TRUE and
        // FALSE respectively; any other string yields null.
        if (expectedValue.equals(STRINGS[2])) {
            expectedValue = Boolean.TRUE;
        } else if (expectedValue.equals(STRINGS[5])) {
            expectedValue = Boolean.FALSE;
        } else {
            Log2.warning(TAG, STRINGS[9] + expectedValue);
            return null;
        }
        return compareBooleans(((Boolean) actualValue).booleanValue(), operator, ((Boolean) expectedValue).booleanValue());
    }

    /**
     * Only EQUALS is supported for booleans; every other operator, NOT_EQUALS included, is logged
     * and yields null.
     */
    private static Boolean compareBooleans(boolean actualValue, Operator operator, boolean expectedValue) throws IllegalStateException {
        Log2.verboseAltTag(TAG, STRINGS[18] + operatorName(operator) + STRINGS[16] + actualValue + STRINGS[19] + expectedValue);
        if (operator == Operator.EQUALS) {
            return actualValue == expectedValue;
        } else {
            Log2.warning(TAG, STRINGS[17] + operator);
            return null;
        }
    }

    /**
     * Differences smaller than 1e-8 count as equal. 0.1 + 0.2 against 0.3 differs by about
     * 5.6e-17, so EQUALS is TRUE. 5.000000001 against 5 differs by 1e-9, so GREATER_THAN is FALSE
     * while GREATER_OR_EQUAL is TRUE. An operator outside the six comparisons yields null.
     */
    private static Boolean compareDoubles(double actualValue, Operator operator, double expectedValue) {
        Log2.verboseAltTag(TAG, STRINGS[45] + operatorName(operator) + STRINGS[46] + actualValue + STRINGS[44] + expectedValue);
        double epsilon = 1.0E-8d;
        if (operator == Operator.EQUALS) {
            return Math.abs(actualValue - expectedValue) < epsilon;
        } else {
            if (operator == Operator.NOT_EQUALS) {
                return Math.abs(actualValue - expectedValue) > epsilon;
            } else {
                if (operator == Operator.GREATER_THAN) {
                    return actualValue - expectedValue > epsilon;
                } else {
                    if (operator == Operator.GREATER_OR_EQUAL) {
                        return actualValue - expectedValue > -epsilon;
                    } else {
                        if (operator == Operator.LESS_THAN) {
                            return actualValue - expectedValue < -epsilon;
                        } else {
                            if (operator == Operator.LESS_OR_EQUAL) {
                                return actualValue - expectedValue < epsilon;
                            } else {
                                return null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The regex operators are checked first and ignore asVersion; the other operators then use
     * either case-insensitive text equality or component-wise version comparison.
     */
    private static Boolean compareStrings(String actualValue, Operator operator, String expectedValue, boolean asVersion) {
        Log2.verboseAltTag(TAG, STRINGS[89] + operatorName(operator) + STRINGS[88] + actualValue + STRINGS[87] + expectedValue);
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(actualValue, expectedValue);
        }
        if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean matchesRegex = matchesRegex(actualValue, expectedValue);
            if (matchesRegex == null) {
                return null;
            }
            return Boolean.valueOf(!matchesRegex.booleanValue());
        }
        // Without version semantics only case-insensitive (in)equality is supported
        if (!asVersion) {
            if (operator == Operator.EQUALS) {
                return Boolean.valueOf(actualValue.toLowerCase().equals(expectedValue.toLowerCase()));
            }
            if (operator != Operator.NOT_EQUALS) {
                return null;
            }
            return Boolean.valueOf(!actualValue.toLowerCase().equals(expectedValue.toLowerCase()));
        }
        try {
            if (operator == Operator.EQUALS) {
                return Boolean.valueOf(compareVersions(actualValue, expectedValue) == 0);
            } else if (operator == Operator.NOT_EQUALS) {
                return Boolean.valueOf(compareVersions(actualValue, expectedValue) != 0);
            } else if (operator == Operator.GREATER_THAN) {
                return Boolean.valueOf(compareVersions(actualValue, expectedValue) > 0);
            } else if (operator == Operator.GREATER_OR_EQUAL) {
                return Boolean.valueOf(compareVersions(actualValue, expectedValue) >= 0);
            } else if (operator == Operator.LESS_THAN) {
                return Boolean.valueOf(compareVersions(actualValue, expectedValue) < 0);
            } else {
                // Any operator other than the six comparisons yields null here.
                return operator == Operator.LESS_OR_EQUAL ? Boolean.valueOf(compareVersions(actualValue, expectedValue) <= 0) : null;
            }
        } catch (NumberFormatException e) {
            Log2.error(TAG, STRINGS[86], e);
            return null;
        }
    }

    /**
     * Compiles the pattern on every call, case-insensitively, and requires the whole input to
     * match. Pattern "ab" against "xaby" is FALSE, and "a.*" against "ABC" is TRUE. An invalid
     * pattern is logged and yields null.
     */
    private static Boolean matchesRegex(String inputString, String pattern) {
        try {
            return Boolean.valueOf(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(inputString).matches());
        } catch (PatternSyntaxException e) {
            Log2.errorAltTag(TAG, STRINGS[70] + pattern);
            return null;
        }
    }

    /**
     * Only a KeySource yields a string: its key selects a template from the seed info, and
     * buildUrl fills it in. A key with no template throws EvaluationException. Every other source
     * type returns null.
     */
    private String resolveSourceString(FilterState options) throws MalformedURLException, UnsupportedEncodingException {
        if (this.source instanceof KeySource) {
            String template = null;
            String key = ((KeySource) this.source).key;
            if (key != null) {
                template = (String) options.getSeedInfo().getTemplates().get(key);
            }
            if (template != null) {
                return buildUrl(template, options.getObjectAttributes(), options.getLevel());
            }
            throw new EvaluationException(STRINGS[50]);
        }
        return null;
    }

    /**
     * Returns null when any placeholder has no attribute value; otherwise it appends the level as
     * a query parameter to the filled-in URL.
     */
    public static String buildUrl(String template, Map<String, Object> objectAttributes, int level) throws MalformedURLException, UnsupportedEncodingException {
        String workingCopy = substitutePlaceholders(template, objectAttributes);
        if (workingCopy == null) {
            return null;
        }
        return appendQueryParams(new URL(workingCopy), STRINGS[47], Integer.toString(level)).toString();
    }

    /**
     * Each match's group 1 names an attribute whose value is URL-encoded and inserted. The matcher
     * is rebuilt on the new string with its region starting after the inserted text, so inserted
     * values are not scanned again. A template with no placeholders comes back unchanged.
     */
    static String substitutePlaceholders(String workingCopy, Map<String, Object> objectAttributes) throws UnsupportedEncodingException {
        Pattern symbolPattern = Pattern.compile(STRINGS[49]);
        Matcher symbolMatcher = symbolPattern.matcher(workingCopy);
        while (symbolMatcher.find()) {
            Object realValue = objectAttributes.get(symbolMatcher.group(1));
            if (realValue == null) {
                return null;
            }
            // URLEncoder escapes '$' and '\', so the encoded value cannot be misread as a group
            // reference by replaceFirst.
            String encodedValue = URLEncoder.encode(realValue.toString(), STRINGS[48]);
            workingCopy = symbolMatcher.replaceFirst(encodedValue);
            // continue searching after the inserted value
            int offsetToSearchFrom = symbolMatcher.start(0) + encodedValue.length();
            symbolMatcher = symbolPattern.matcher(workingCopy);
            symbolMatcher.region(offsetToSearchFrom, workingCopy.length());
            if (debugMode) {
                break;
            }
        }
        return workingCopy;
    }

    /**
     * The first branch is taken when the URL already has a non-empty query; key and value are
     * URL-encoded with their charset names from the table before being appended to the URL text.
     */
    static URL appendQueryParams(URL oldUrl, String key, String value) throws MalformedURLException, UnsupportedEncodingException {
        StringBuilder paramBuilder = new StringBuilder();
        String oldQuery = oldUrl.getQuery();
        if (oldQuery != null && oldQuery.length() != 0) {
            paramBuilder.append("");
        } else {
            paramBuilder.append("");
        }
        paramBuilder.append(URLEncoder.encode(key.toString(), STRINGS[1]));
        paramBuilder.append("");
        paramBuilder.append(URLEncoder.encode(value.toString(), STRINGS[0]));
        return new URL(oldUrl.toString() + paramBuilder.toString());
    }

    /**
     * Yields zero or one element: a null or empty resolved string gives an empty set.
     */
    public Set<String> resolveAsSet(FilterState options) throws MalformedURLException, UnsupportedEncodingException {
        Set<String> resultSet = new HashSet();
        String urlString = resolveSourceString(options);
        if (!(urlString == null || "".compareTo(urlString) == 0)) {
            resultSet.add(urlString);
        }
        return resultSet;
    }

    /**
     * Walks both strings one matched component at a time and returns -1, 0 or 1 at the first
     * differing pair. A side with no match left counts as 0, so components 1,2 against 1,2,0
     * compare equal, and 1,10 against 1,9 gives 1. The loop ends once neither side finds a match.
     */
    static int compareVersions(String lhs, String rhs) {
        boolean z = debugMode;
        Matcher lhsMatcher = NUMBER_PATTERN.matcher(lhs);
        Matcher rhsMatcher = NUMBER_PATTERN.matcher(rhs);
        boolean gotLhs = true;
        boolean gotRhs = true;
        while (gotLhs || gotRhs) {
            int lhsNumber = 0;
            gotLhs = lhsMatcher.find();
            if (gotLhs) {
                lhsNumber = Integer.parseInt(lhsMatcher.group());
            }
            int rhsNumber = 0;
            gotRhs = rhsMatcher.find();
            if (gotRhs) {
                rhsNumber = Integer.parseInt(rhsMatcher.group());
            }
            if (lhsNumber < rhsNumber) {
                return -1;
            }
            if (lhsNumber > rhsNumber) {
                return 1;
            }
            if (z) {
                break;
            }
        }
        return 0;
    }

    /**
     * The result becomes TRUE on any element equal to the actual value, by equals or by
     * compareValues with EQUALS. A null element or an undetermined comparison sets the running
     * result to null but scanning continues, so ["x", "a"] with null then TRUE ends TRUE, while
     * ["a", null] against "b" ends null. NOT_IN_LIST inverts a decided result, and null stays
     * null.
     */
    private Boolean evaluateAnyOf(Object actualValue, boolean asVersion) throws IllegalStateException {
        boolean z = debugMode;
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        } else if (this.expected == null) {
            return null;
        } else {
            List<Object> rhsValues = (List) this.expected;
            if (actualValue == null) {
                Log2.info(TAG, STRINGS[78]);
                return null;
            }
            Log2.verboseAltTag(TAG, STRINGS[76] + operatorName(this.operator) + STRINGS[77] + actualValue + STRINGS[79] + rhsValues);
            Boolean anyOfResult = Boolean.FALSE;
            for (Object element : rhsValues) {
                if (element == null) {
                    anyOfResult = null;
                    Log2.verboseAltTag(TAG, STRINGS[74] + actualValue + STRINGS[81]);
                } else {
                    Boolean comparisonResult;
                    if (actualValue.equals(element)) {
                        anyOfResult = Boolean.TRUE;
                        Log2.verboseAltTag(TAG, STRINGS[80] + actualValue + STRINGS[75] + element);
                        if (!z) {
                            break;
                        }
                    }
                    comparisonResult = compareValues(actualValue, Operator.EQUALS, element, asVersion);
                    if (comparisonResult == null) {
                        anyOfResult = null;
                        continue;
                    }
                    if (comparisonResult.booleanValue()) {
                        anyOfResult = Boolean.TRUE;
                        if (!z) {
                            break;
                        }
                    }
                    if (z) {
                        break;
                    }
                }
            }
            if (anyOfResult == null) {
                return null;
            }
            if (this.operator == Operator.NOT_IN_LIST) {
                return Boolean.valueOf(!anyOfResult.booleanValue());
            }
            if (this.operator == Operator.IN_LIST) {
                return anyOfResult;
            }
            return null;
        }
    }

    /**
     * Copies the expected set, keeps only members also in the actual set, and returns TRUE when
     * anything remains; expected {"1", "x"} against actual {"x"} is TRUE, and an empty actual set
     * is FALSE.
     */
    private Boolean evaluateIntersects(Object actualValue) throws IllegalStateException {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        } else if (this.expected == null) {
            return null;
        } else {
            Set<String> rhsSet = (Set) this.expected;
            if (actualValue == null) {
                Log2.info(TAG, STRINGS[66]);
                return null;
            }
            Log2.verboseAltTag(TAG, STRINGS[67] + operatorName(this.operator) + STRINGS[68] + actualValue + STRINGS[69] + rhsSet);
            Set<String> lhsSet = (Set) actualValue;
            Set<String> overlap = new HashSet(rhsSet);
            overlap.retainAll(lhsSet);
            return new Boolean(!overlap.isEmpty());
        }
    }

    /**
     * The actual value is treated as a list of maps; the rule is TRUE as soon as comparing the
     * expected node with an element's node returns a value of zero or more, and FALSE when no
     * element does, including for an empty list.
     */
    private Boolean evaluateAnyMapMatches(Object actualValue) throws IllegalStateException {
        boolean z = debugMode;
        if (this.valueType != ValueType.MAP) {
            throw new IllegalStateException();
        } else if (this.operator != Operator.ANY_MAP_MATCHES) {
            Log2.warningAltTag(TAG, STRINGS[21] + this.operator);
            return null;
        } else if (this.expected == null) {
            return null;
        } else {
            Map<String, Object> expectedMap = (Map) this.expected;
            List<Map<String, Object>> actualList = (List) actualValue;
            if (actualValue == null) {
                Log2.info(TAG, STRINGS[24]);
                return null;
            }
            Log2.verboseAltTag(TAG, STRINGS[23] + operatorName(this.operator) + STRINGS[20] + actualValue + STRINGS[22] + expectedMap);
            ComponentNode expectedNode = new ComponentNode(expectedMap);
            for (Map<String, Object> element : actualList) {
                if (expectedNode.compare(new ComponentNode(element), new ComparisonOptions()) >= 0) {
                    return true;
                }
                if (z) {
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Nested results combine in three-valued logic, and rules after a deciding result are not
     * evaluated. AND: [TRUE, null, FALSE] gives FALSE, [TRUE, null] gives null. OR: [null, TRUE]
     * gives TRUE, [FALSE, null] gives null. An empty list gives null.
     */
    private Boolean evaluateCompound(FilterState options) throws IllegalStateException {
        boolean z = debugMode;
        if (this.valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        } else if (this.expected == null) {
            return null;
        } else {
            List<RuleEntry> subRules = (List) this.expected;
            if (subRules.size() < 1) {
                Log2.traceLocal(TAG, STRINGS[83]);
                return null;
            } else if (this.operator == Operator.AND) {
                Boolean andResult = Boolean.TRUE;
                for (RuleEntry subRule : subRules) {
                    if (subRule == null) {
                        andResult = null;
                    } else {
                        Boolean subResult = subRule.evaluate(options);
                        if (subResult == null) {
                            andResult = null;
                        } else {
                            if (!subResult.booleanValue()) {
                                andResult = Boolean.FALSE;
                                if (!z) {
                                    break;
                                }
                            }
                            if (z) {
                                break;
                            }
                        }
                    }
                }
                return andResult;
            } else if (this.operator == Operator.OR) {
                Boolean orResult = Boolean.FALSE;
                for (RuleEntry subRule2 : subRules) {
                    if (subRule2 == null) {
                        orResult = null;
                    } else {
                        Boolean subResult2 = subRule2.evaluate(options);
                        if (subResult2 == null) {
                            orResult = null;
                        } else {
                            if (subResult2.booleanValue()) {
                                orResult = Boolean.TRUE;
                                if (!z) {
                                    break;
                                }
                            }
                            if (z) {
                                break;
                            }
                        }
                    }
                }
                return orResult;
            } else if (this.operator == Operator.NOT) {
                // NOT needs exactly one nested rule and inverts it; a null entry or an
                // undetermined result stays null.
                if (subRules.size() != 1) {
                    Log2.error(TAG, STRINGS[85]);
                    return null;
                }
                RuleEntry subRule3 = (RuleEntry) subRules.get(0);
                if (subRule3 == null) {
                    return null;
                }
                Boolean subResult3 = subRule3.evaluate(options);
                if (subResult3 == null) {
                    return null;
                }
                return Boolean.valueOf(!subResult3.booleanValue());
            } else if (this.operator != Operator.IS_UNDEFINED && this.operator != Operator.IS_DEFINED) {
                return null;
            } else {
                // IS_DEFINED asks whether the nested rule could be decided, not whether it is
                // true: a nested rule that returns FALSE makes IS_DEFINED TRUE, while a null entry
                // or a null result makes IS_UNDEFINED TRUE.
                if (subRules.size() != 1) {
                    Log2.error(TAG, STRINGS[82] + operatorName(this.operator) + STRINGS[84]);
                    return null;
                }
                RuleEntry subRule4 = (RuleEntry) subRules.get(0);
                if (subRule4 == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNDEFINED);
                }
                Boolean subResult4 = subRule4.evaluate(options);
                if (subResult4 == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNDEFINED);
                } else {
                    return Boolean.valueOf(this.operator != Operator.IS_UNDEFINED);
                }
            }
        }
    }

    /**
     * The expected String is an attribute key for the value and key checks, and an operator name
     * for the two operator checks. VALUE_IS_NULL is TRUE both for an absent key and for a present
     * key whose value is null, whereas KEY_EXISTS only consults hasKey.
     */
    private Boolean evaluateWithStore(UserAttributeSource options) throws IllegalStateException {
        if (this.expected == null || !(this.expected instanceof String)) {
            // without a key, "absent" style operators hold and "present" style operators fail
            if (this.operator == Operator.VALUE_IS_NULL || this.operator == Operator.KEY_NOT_EXISTS || this.operator == Operator.OPERATOR_UNSUPPORTED) {
                return Boolean.TRUE;
            }
            if (this.operator == Operator.VALUE_IS_NOT_NULL || this.operator == Operator.KEY_EXISTS || this.operator == Operator.OPERATOR_SUPPORTED) {
                return Boolean.FALSE;
            }
            Log2.warning(TAG, STRINGS[15] + operatorName(this.operator));
            return null;
        }
        if (this.operator == Operator.VALUE_IS_NULL) {
            return Boolean.valueOf(lookupValue((String) this.expected, options) == null);
        } else if (this.operator == Operator.VALUE_IS_NOT_NULL) {
            return Boolean.valueOf(lookupValue((String) this.expected, options) != null);
        } else if (this.operator == Operator.KEY_EXISTS) {
            return Boolean.valueOf(checkKeyExists((String) this.expected, options));
        } else if (this.operator == Operator.KEY_NOT_EXISTS) {
            return Boolean.valueOf(!checkKeyExists((String) this.expected, options));
        } else if (this.operator == Operator.OPERATOR_SUPPORTED) {
            // Asks whether this class recognises the named operator, so rules can test what the
            // evaluator supports.
            return Boolean.valueOf(parseOperator((String) this.expected) != Operator.UNKNOWN);
        } else if (this.operator == Operator.OPERATOR_UNSUPPORTED) {
            return Boolean.valueOf(parseOperator((String) this.expected) == Operator.UNKNOWN);
        }
        Log2.warning(TAG, STRINGS[14] + operatorName(this.operator));
        return null;
    }

    /**
     * Delegates to the source. When the source resolves to null it is told to clear itself before
     * the null is returned. Any type without a value source throws IllegalStateException.
     */
    private Object resolveValue(FilterState options) throws IllegalStateException {
        if (this.valueType == ValueType.VALUE || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            Object value = this.source.resolve(options);
            if (value == null) {
                this.source.clear();
            }
            return value;
        }
        throw new IllegalStateException(STRINGS[25]);
    }

    /**
     * Checks hasKey before reading, so a missing key returns null without calling getValue; a
     * RuntimeException from getValue is logged and also becomes null, which VALUE_IS_NULL then
     * reports as TRUE.
     */
    static Object lookupValue(String key, UserAttributeSource options) {
        if (!checkKeyExists(key, options)) {
            return null;
        }
        try {
            Object value = options.getValue(key);
            if (value == null) {
                Log2.traceLocal(TAG, STRINGS[42] + key);
            }
            return value;
        } catch (RuntimeException e) {
            Log2.error(TAG, STRINGS[43] + key, e);
            Log2.traceLocal(TAG, STRINGS[41] + key);
            return null;
        }
    }

    /**
     * Misses are logged at trace level; the result comes straight from hasKey.
     */
    private static boolean checkKeyExists(String key, UserAttributeSource options) throws IllegalStateException {
        boolean hasKey = options.hasKey(key);
        if (!hasKey) {
            Log2.traceLocal(TAG, STRINGS[64] + key + STRINGS[65]);
        }
        return hasKey;
    }

    /**
     * An unrecognised name is logged and returned as UNKNOWN rather than thrown, so parsing
     * continues and the rule later evaluates to null.
     */
    static Operator parseOperator(String name) {
        Operator operator = Operator.fromString(name);
        if (operator == Operator.UNKNOWN) {
            Log2.warningAltTag(TAG, STRINGS[52] + name + STRINGS[51]);
        }
        return operator;
    }

    /**
     * UNKNOWN is logged but its toString is still returned, so output still carries a name.
     */
    static String operatorName(Operator operator) throws IllegalStateException {
        if (operator == Operator.UNKNOWN) {
            Log2.warning(TAG, STRINGS[61] + operator + STRINGS[60]);
        }
        return operator.toString();
    }

    /**
     * Operators missing from OPERATOR_TYPES are logged and mapped to UNKNOWN, which evaluate
     * answers with null.
     */
    static ValueType typeForOperator(Operator operator) {
        if (OPERATOR_TYPES.containsKey(operator)) {
            return OPERATOR_TYPES.get(operator);
        }
        Log2.warning(TAG, STRINGS[63] + operator + STRINGS[62]);
        return ValueType.UNKNOWN;
    }
}
