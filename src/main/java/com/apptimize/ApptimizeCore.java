/*
 * Provides one object through which an app drives an experiment runtime. It keeps the experiment
 * manager, event uploader, configuration, context and app info it is given, and forwards tracking,
 * attribute, user-id and listener calls to the experiment manager. Running a test reads a variant
 * spec keyed by the test name, resolves a public no-argument method on the test object by
 * reflection, enrolls the user, then invokes that method, running baseline() instead when
 * resolution fails. Static helpers validate and read a Properties configuration, mapping some
 * values through fixed lookup tables and raising intervals to at least 3000. Every string constant
 * is stored XOR-masked and unmasked when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
    private final static String TAG = ApptimizeCore.class.getSimpleName();
    /**
     * Public and not final, so any caller can reassign it; its initial value is produced by the
     * same unmasking path as every other constant.
     */
    public static String defaultName = decodeString(toXorChars(""));

    /**
     * Holds the only property names validateProperties accepts; a property under any other name
     * makes it throw ConfigException.
     */
    final static Set<String> validKeys;

    static {
        // Filled in a mutable set and then wrapped unmodifiable, so later code can read but not
        // add keys; two entries that unmask to the same text collapse into one.
        Set<String> vKeys = new HashSet<String>();

        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));
        vKeys.add(decodeString(toXorChars("")));

        validKeys = Collections.unmodifiableSet(vKeys);
    }

    /**
     * Maps the value found under one property key to the environment that getEnvironment returns;
     * a value missing from this table makes lookupMapped throw rather than return null.
     */
    final static Map<String,String> defaultEnvironments;

    static {
        Map<String,String> env = new HashMap<String,String>();

        env.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        env.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        env.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        env.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        defaultEnvironments = Collections.unmodifiableMap(env);
    }

    /**
     * Serves getServiceKey the same way defaultEnvironments serves getEnvironment: a configured
     * value must be one of these keys or configuration fails.
     */
    final static Map<String,String> environmentAliases;

    static {
        Map<String,String> alias = new HashMap<String,String>();

        alias.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        alias.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        alias.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        alias.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        environmentAliases = Collections.unmodifiableMap(alias);
    }

    /**
     * All collaborators are final and set once in the constructor with no null checks, so a null
     * argument only fails when a method first uses it.
     */
    private final EventUploader eventUploader;
    private final ExperimentManager experimentManager;
    private final ApptimizeConfig config;
    private final Context context;
    private final String appKey;
    private final AppInfo appInfo;
    private final AppInfo secondaryAppInfo;
    private final ApptimizeOptions options;
    private final Properties properties;

    public ApptimizeCore(ExperimentManager experimentManager, EventUploader eventUploader, ApptimizeConfig config,
                         Context context, String appKey, AppInfo appInfo, AppInfo secondaryAppInfo, ApptimizeOptions options,
                         Properties properties) {
        this.experimentManager = experimentManager;
        this.eventUploader = eventUploader;
        this.config = config;
        this.context = context;
        this.appKey = appKey;
        this.appInfo = appInfo;
        this.secondaryAppInfo = secondaryAppInfo;
        this.options = options;
        this.properties = properties;

        // In strict mode every construction bumps the shared debug counter, so building two
        // instances raises it by two.
        if (ApptimizeConfig.strictMode) {
            Log2.debugFlag++;
        }
    }

    public ExperimentManager getExperimentManager() {
        return this.experimentManager;
    }

    public EventUploader getEventSink() {
        return this.eventUploader;
    }

    /**
     * Hands back the tracker held by the configuration, not the configuration itself; getScheduler
     * and getEnvironment likewise return the session and environment it holds.
     */
    public Config getConfig() {
        return this.config.getTracker();
    }

    public SessionStore getScheduler() {
        return this.config.getSession();
    }

    public Environment getEnvironment() {
        return this.config.getEnvironment();
    }

    // Stops the running parts and wipes the stored data
    public void tearDown() {
        // Calling run() directly executes the shutdown work on the calling thread and finishes it
        // before initialize() stops storage and deletes the stored files.
        new ShutdownTask().run();
        this.initialize();
    }

    /**
     * Reports failure by returning, not throwing, a RuntimeException; null means the chosen method
     * ran normally or the test fell back to baseline(). A null spec selects the default method
     * name and skips enrollment.
     */
    public static RuntimeException runTestMethod(ApptimizeTest test, TestSpec spec, String testName,
                                                 ExperimentManager manager) {
        boolean strictMode = ApptimizeConfig.strictMode;
        String methodName = strings[7];

        try {
            if (spec != null) {
                methodName = spec.getMethodName();
            }

            Method method;

            try {
                // getMethod with no parameter types finds only public methods that take no
                // arguments, inherited ones included.
                method = test.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e) {
                method = null;
                String alternativeName = null;
                String reportedName = methodName;
                // When the name is not found and contains one of two marker substrings, a
                // rewritten name is tried once; in the second branch the rewritten name is also
                // the one printed if it too is missing.
                if (methodName.contains(strings[0])) {
                    alternativeName = methodName.replace(strings[10], strings[30]);
                }
                else if (methodName.contains(strings[12])) {
                    alternativeName = methodName.replace(strings[19], strings[2]);
                    reportedName = alternativeName;
                }

                if (alternativeName != null) {
                    try {
                        method = test.getClass().getMethod(alternativeName);
                        methodName = alternativeName;
                    }
                    catch (NoSuchMethodException e1) {
                        method = null;
                    }
                }

                // When no candidate resolves, the error is logged and baseline() runs instead; an
                // exception thrown by baseline() reaches the outer catch and is returned.
                if (method == null) {
                    Log2.errorAltTag(TAG, strings[23] + reportedName + strings[22] + testName + strings[20]);
                    methodName = strings[16];
                    test.baseline();
                    return null;
                }
            }

            if (spec != null) {
                Log2.infoAltTag(TAG, strings[26] + testName + strings[14] + methodName + strings[17]);
            }

            // Only methods that declare unchecked exceptions may be run
            Class<?>[] exceptionTypes = method.getExceptionTypes();
            // Rejects a method whose throws clause names anything outside RuntimeException:
            // declaring IllegalStateException passes, while IOException or AssertionError sends
            // the test to baseline().
            int length = exceptionTypes.length;
            int index = 0;
            while (index < length) {
                Class<?> exceptionType = exceptionTypes[index];
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Log2.errorAltTag(TAG, strings[9] + methodName + strings[24] + testName + strings[29]);
                    methodName = strings[1];
                    test.baseline();
                    return null;
                }

                ++index;
                if (strictMode) {
                    break;
                }
            }

            // Enrollment is recorded only for spec-driven runs with a manager, and before the
            // invoke, so it stays recorded even if the test method then throws.
            if (spec != null && manager != null) {
                manager.enrollByName(ActionItem.buildKey(strings[11], null, testName));
            }

            try {
                method.invoke(test);
                return null;
            }
            catch (IllegalAccessException e) {
                Log2.errorAltTag(TAG, strings[28] + methodName + strings[21] + testName + strings[5], e);
                methodName = strings[15];
                test.baseline();
                return null;
            }
            catch (InvocationTargetException e) {
                // A RuntimeException from inside the test method is unwrapped and returned without
                // running baseline(); any other cause, such as an Error, is logged and swallowed,
                // giving null.
                if (e.getCause() instanceof RuntimeException) {
                    Log2.errorAltTag(TAG, strings[25] + methodName + strings[8] + testName + strings[31], e);
                    return (RuntimeException) e.getCause();
                }

                Log2.errorAltTag(TAG, strings[27] + methodName + strings[3] + testName + strings[6], e);
                return null;
            }
        }
        catch (RuntimeException e) {
            // Catches runtime failures from spec access, logging, enrollment or baseline() so this
            // method never throws them itself.
            Log2.errorAltTag(TAG, strings[13] + methodName + strings[18] + testName + strings[4], e);
            return e;
        }
    }

    /**
     * Only a TestSpec variant drives which method runs; a missing value or one of another type
     * leaves spec null, so the default method runs without enrollment.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test) {
        TestSpec spec = null;
        try {
            String key = ActionItem.buildKey(strings[59], null, testName);
            VariantValue value = this.experimentManager.getExperimentValue(key);
            if (value != null) {
                if (value instanceof TestSpec) {
                    spec = (TestSpec) value;
                }
                else {
                    Log2.infoAltTag(TAG, strings[62] + testName + strings[64]);
                }
            }
            else {
                Log2.debugAltTag(TAG, strings[63] + testName + strings[61]);
                if (ApptimizeConfig.strictMode) {
                    Log2.infoAltTag(TAG, strings[62] + testName + strings[64]);
                }
            }
        }
        catch (Exception e) {
            // If the lookup throws anything, baseline() runs directly and reflection is skipped; a
            // RuntimeException from baseline() is returned like the ones runTestMethod returns.
            Log2.warning(TAG, strings[60], e);

            try {
                test.baseline();
                return null;
            }
            catch (RuntimeException e1) {
                return e1;
            }
        }

        return ApptimizeCore.runTestMethod(test, spec, testName, this.experimentManager);
    }

    public void trackIncrement(String name) {
        this.experimentManager.trackIncrement(name);
    }

    public void setMetric(String name, double value) {
        this.experimentManager.setMetric(name, value);
    }

    public void trackMetric(String name, double value) {
        this.experimentManager.trackMetric(name, value);
    }

    public void trackEvent(String name, EventType type, Map<String,Object> attributes) {
        // Copies the attributes into a new map, so later changes by the caller do not reach the
        // tracked event; a null map makes the HashMap constructor throw NullPointerException.
        this.experimentManager.trackEventWithType(name, type, new HashMap<>(attributes));
    }

    /**
     * Returns the variable's coded default unless the variant passes every check in order: it
     * exists, its type matches, and for a variable with a nested type it is a StringVariant whose
     * nested type matches.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariable(ApptimizeVar<T> variable) {
        Object defaultValue = VariableAccessor.getDefaultValue(variable);
        String name = VariableAccessor.getName(variable);
        VariantValue value = this.experimentManager.getExperimentValue(name);
        if (value == null) {
            Log2.debugAltTag(TAG, strings[44] + ActionItem.describe(name) + strings[42]);
            return (T) defaultValue;
        }

        // Each mismatch branch records a TYPE_MISMATCH event on the environment before returning
        // the default, so bad variants stay visible without an exception reaching the caller.
        if (!value.getType().equals(VariableAccessor.getType(variable))) {
            Log2.errorAltTag(TAG, strings[43] + ActionItem.describe(name) + strings[41] + value.getType() + strings[49]);
            this.config.getEnvironment().recordEvent(EventType.TYPE_MISMATCH);
            return (T) defaultValue;
        }

        String nestedType = VariableAccessor.getNestedType(variable);
        // A null nested type skips both nested checks; for example a variable expecting nested
        // type X against a string variant reporting Y is logged and answered with the default.
        if (nestedType != null) {
            if (!(value instanceof StringVariant)) {
                Log2.errorAltTag(TAG, strings[45] + ActionItem.describe(name) + strings[38]);
                this.config.getEnvironment().recordEvent(EventType.TYPE_MISMATCH);
                return (T) defaultValue;
            }

            String actualNestedType = ((StringVariant) value).getNestedType();
            if (!nestedType.equals(actualNestedType)) {
                Log2.errorAltTag(TAG, strings[47] + ActionItem.describe(name) + strings[46] + actualNestedType + strings[48]);
                this.config.getEnvironment().recordEvent(EventType.TYPE_MISMATCH);
                return (T) defaultValue;
            }
        }

        // Enrollment happens only after every check has passed, so a mismatched or missing variant
        // never enrolls the user.
        this.experimentManager.enrollByName(name);

        Object result;
        // A variant can ask for the coded default; the user is still enrolled and the logged
        // result is that default.
        if (value.useDefaultValue()) {
            result = defaultValue;
            if (ApptimizeConfig.strictMode) {
                result = value.getValue();
            }
        }
        else {
            result = value.getValue();
        }

        Log2.infoAltTag(TAG, strings[40] + ActionItem.describe(name) + strings[39] + result + "");
        return (T) result;
    }

    public void setAttribute(String name, Object value) {
        this.experimentManager.setAttribute(name, value);
        EventUploader uploader = this.getEventSink();
        // Each attribute change is followed by sendKeys on the uploader, and the null check lets
        // these calls work when no uploader was supplied.
        if (uploader != null) {
            uploader.sendKeys();
        }
    }

    public void setAttributeInScope(AttributeScope scope, String name, Object value) {
        this.experimentManager.setAttributeInScope(scope, name, value);
        EventUploader uploader = this.getEventSink();
        if (uploader != null) {
            uploader.sendKeys();
        }
    }

    public void setScopeAttributes(AttributeScope scope, Map<String,Object> attributes) {
        this.experimentManager.setScopeAttributes(scope, attributes);
        EventUploader uploader = this.getEventSink();
        if (uploader != null) {
            uploader.sendKeys();
        }
    }

    public void refreshScope(AttributeScope scope) {
        this.experimentManager.refreshScope(scope);
        EventUploader uploader = this.getEventSink();
        if (uploader != null) {
            uploader.sendKeys();
        }
    }

    public Map<String, Object> getScopeValues(AttributeScope scope) {
        return this.experimentManager.getScopeValues(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return this.experimentManager.getTestInfoMap();
    }

    public Map<Long, Map<String, Object>> getExperimentsData() {
        return this.experimentManager.getExperimentsData();
    }

    public void setUserId(String userId) {
        // The id is saved through UserIdStore with the context first and only then handed to the
        // experiment manager.
        UserIdStore.save(this.context, userId);
        this.experimentManager.setUserId(userId);
    }

    public String getUserId() {
        return this.experimentManager.getUserId();
    }

    public String getDeviceId() {
        return this.experimentManager.getDeviceId();
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.experimentManager.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentManager.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentManager.removeProcessedListener(listener);
    }

    /**
     * Every property needs a String value (getProperty returns null otherwise) and a name in
     * validKeys, or ConfigException names the offending key; accepted values are trimmed in place,
     * changing the caller's Properties.
     */
    public static void validateProperties(Properties props) {
        Enumeration<?> names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = props.getProperty(name);
            if (value == null || !ApptimizeCore.validKeys.contains(name)) {
                throw new ConfigException(strings[54] + name);
            }

            props.setProperty(name, value.trim());
            if (ApptimizeConfig.strictMode) {
                break;
            }
        }
    }

    public static String getEnvironment(Properties props) {
        // An explicit value under the first key wins as is; otherwise the second key's value is
        // translated through defaultEnvironments, and with neither key present the result is null.
        return !props.containsKey(strings[68]) ? ApptimizeCore.lookupMapped(props, strings[70], ApptimizeCore.defaultEnvironments) : props.getProperty(strings[68]);
    }

    public static String getServiceKey(Properties props) {
        // Resolves the same way as getEnvironment, but the translated value comes from
        // environmentAliases.
        return !props.containsKey(strings[37]) ? ApptimizeCore.lookupMapped(props, strings[36], ApptimizeCore.environmentAliases) : props.getProperty(strings[37]);
    }

    public static String getTrackingId(Properties props) {
        return !props.containsKey(strings[57]) ? null : props.getProperty(strings[57]);
    }

    /**
     * An absent key yields null, while a present key whose value is not in the mapping throws
     * ConfigException carrying both the key and the value.
     */
    private static String lookupMapped(Properties props, String key, Map<String,String> mapping) {
        String result = null;
        if (props.containsKey(key)) {
            String value = props.getProperty(key);
            if (!mapping.containsKey(value)) {
                throw new ConfigException(strings[33] + key + strings[32] + value);
            }

            result = mapping.get(value);
        }

        return result;
    }

    public static Long getRefreshInterval(Properties props) {
        // No interval is returned unless a service key resolves, and that lookup can itself throw
        // ConfigException for an unmapped value.
        if (ApptimizeCore.getServiceKey(props) == null) {
            return null;
        }

        String value = props.getProperty(strings[53]);
        Long interval = null;
        if (value != null) {
            try {
                // Long.parseLong does not trim, so a value with surrounding spaces throws unless
                // validateProperties has already trimmed it.
                interval = Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                throw new ConfigException(strings[52]);
            }

            if (interval != null) {
                // Values below 3000 are raised to 3000 with a warning: "500" becomes 3000, "10000"
                // stays 10000, and an absent property gives null.
                if (interval < 3000) {
                    interval = 3000L;
                    Log2.warningAltTag(TAG, strings[51]);
                }

                return interval;
            }
        }

        return null;
    }

    public static Long getPollInterval(Properties props) {
        // Follows the same rules as getRefreshInterval (service key needed, parse failure throws,
        // floor of 3000) but reads a different key and logs its own messages.
        if (ApptimizeCore.getServiceKey(props) == null) {
            return null;
        }

        String value = props.getProperty(strings[67]);
        Long interval = null;
        if (value != null) {
            try {
                interval = Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                throw new ConfigException(strings[66]);
            }

            if (interval != null) {
                if (interval < 3000) {
                    interval = 3000L;
                    Log2.warningAltTag(TAG, strings[65]);
                }

                return interval;
            }
        }

        return null;
    }

    public static Boolean getOptionalBoolean(Properties props) {
        String value = props.getProperty(strings[55]);
        // Yields three states: null when absent, true only for "true" in any letter case, and
        // false for every other text.
        return value == null ? null : Boolean.valueOf(value);
    }

    public static String getOptionValue(Properties props) {
        return props.getProperty(strings[56]);
    }

    public static boolean isTrueOption(Properties props) {
        String value = props.getProperty(strings[50]);
        // Unlike getOptionalBoolean, an absent property counts as false here and in
        // isEnabledOption.
        return value == null ? false : Boolean.valueOf(value);
    }

    public static boolean isEnabledOption(Properties props) {
        String value = props.getProperty(strings[34]);
        return value == null ? false : Boolean.valueOf(value);
    }

    public void initialize() {
        ApptimizeCore.initializeServices(this.appInfo, this.secondaryAppInfo, this.context, this.config);
    }

    /**
     * Stops both storages before clearing preferences, purging remote config files and deleting
     * the image cache directory; neither AppInfo may be null, because stopServices dereferences
     * both.
     */
    public static void initializeServices(AppInfo first, AppInfo second, Context context, ApptimizeConfig config) {
        ApptimizeCore.stopServices(first, second);
        PreferenceStore.getInstance().clear(context);
        RemoteConfigManager.purgeStaleFiles(context, config);
        CommonUtils.deleteRecursively(ImageCache.cacheDir(context));
    }

    public static void stopServices(AppInfo first, AppInfo second) {
        first.getStorage().stop();
        second.getStorage().stop();
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public RuntimeException runTestWithName(ApptimizeTest test, String testName, String methodName) {
        // Builds a TestSpec on the spot so the named method runs and enrollment happens without
        // asking the experiment manager for a variant.
        return ApptimizeCore.runTestMethod(test, new TestSpec(testName, methodName, false, null, null), testName, this.experimentManager);
    }

    /**
     * Java runs static initializers in textual order, so this table is filled after the static
     * blocks above, which cannot read it and unmask their constants inline. Methods use entries by
     * index, so inserting or reordering entries changes which message or key each index yields.
     */
    private static final String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    // Single-character constants get their first character unmasked here; longer ones pass through
    private static char[] toXorChars(String value) {
        // Empty and multi-character input is returned unchanged; a single character is XORed with
        // 0x57 here and then with 1 by decodeString, a net XOR of 0x56.
        char[] chars = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);

        chars[0] ^= 0x57;
        return chars;
    }

    // Unmasks an encoded constant with a repeating five-value XOR key
    private static String decodeString(char[] chars) {
        // Position i is XORed with the key chosen by i % 5, so index 7 uses 78 and index 10 uses 1
        // again; since XOR undoes itself, applying the same keys to masked text yields plain text,
        // in place on the array it receives.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            char key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 87;
                    break;
            }

            chars[index] = (char) (chars[index] ^ key);
            index++;
        }

        // Interning makes equal unmasked constants share one pooled String instance.
        return new String(chars).intern();
    }
}
