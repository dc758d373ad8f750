/*
 * Gathers device and app facts for the SDK: stored identifiers in the preference store, the
 * current foreground activity, a signing-certificate check, the CPU ABI family, process names, and
 * a JSON device description, plus a config verification that blocks until a background check
 * finishes. Every literal key, message and comparison value comes from one string table, decoded
 * once when the class loads and then read by index. The signature result and the CPU ABI are
 * cached in static fields for the life of the process, while a successful config verification is
 * remembered as a flag in the preference store.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless utility apart from the decoded table and the two lazily filled caches, so every method
 * is static.
 */
public class DeviceInfo {
    public static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Decoded string table shared by all methods; entries are addressed only by index, so
     * reordering it changes the meaning of every lookup.
     */
    private static final String[] strings;
    static {
        // Holds 47 encoded entries, indexed 0 to 46 in the rest of the class.
        String[] _strings = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // each string is XOR-encoded with a repeating five-value key
        for (int n = 0; n < _strings.length; n++) {
            char[] chars = _strings[n].toCharArray();
            for (int _i = 0; _i < chars.length; _i++) {
                char c = chars[_i];
                // The key value is chosen by the character's position modulo 5. For example, the
                // character at position 7 gives 7 % 5 = 2, so it is XORed with the third value,
                // 0x71; applying the same XOR again restores the original character.
                if (_i % 5 == 0)     c ^= 0x3e; else     if (_i % 5 == 1)c ^= 0x2b; else     if (_i % 5 == 2)c ^= 0x71; else     if (_i % 5 == 3)c ^= 0x02; else     c ^= 0x06;
                chars[_i] = c;
            }
            // Interning lets decoded entries share instances with equal string constants elsewhere
            // in the process.
            _strings[n] = new String(chars).intern();
        }
        strings = _strings;
    }

    // set of all strings that have to be present in certificate
    private static final Set<String> requiredCertChars = new HashSet<>(Arrays.asList(strings[45], strings[44], strings[46]));
    /**
     * Null means not yet computed; isAppTrusted fills it on its first call and reuses it
     * afterwards.
     */
    private static Boolean signatureVerified = null;

    /**
     * Exposes the preference key that loadStoredString reads, so callers can use the same key.
     */
    static String storedStringKey() {
        return strings[43];
    }

    /**
     * Returns the stored value if one exists; otherwise it runs StoredStringLoader inside a
     * preference edit and returns whatever that loader put into the shared holder, which may still
     * be null.
     */
    public static String loadStoredString(final
                                          Context context,
                                    final ApptimizeConfig executionContext) {
        final Context applicationContext = context.getApplicationContext();

        final AtomicReference<String> ref = new AtomicReference<>(null);

        String id = PreferenceStore.getInstance().getString(applicationContext, strings[43], null);
        ref.set(id);

        if (ref.get() == null) {
            // The same holder object goes to the loader, so a value it sets becomes the return
            // value below.
            PreferenceStore.getInstance().edit(applicationContext, new StoredStringLoader(ref));
        }

        return ref.get();
    }

    /**
     * Reads a stored string from the preference store.
     */
    public static String getStoredString(Context context) {
        // Uses table entry 10 as its key, which is a different index from the one storedStringKey
        // returns.
        return PreferenceStore.getInstance().getString(context, strings[10], null);
    }

    public static void registerKey(Context context, String key) {
        PreferenceStore.getInstance().edit(context, new UserIdPrefsWriter(key));
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(Context context) {
        Activity activity = findCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Tries three sources in order: the context itself, the base context of one wrapper level (it
     * does not unwrap further), and then a reflective scan of the activity records kept by a
     * framework class. It returns null when none of these yields an activity.
     */
    public static Activity findCurrentActivity(Context originalContext) {
        if (originalContext instanceof Activity) {
            return (Activity)originalContext;
        }

        if (originalContext instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper)originalContext).getBaseContext();

            if (baseContext instanceof Activity) {
                return (Activity)baseContext;
            }
        }

        try {
            Class activityThreadClass = Class.forName(strings[19]);
            // The method named by entry 23 is invoked statically (null receiver) to obtain the
            // framework singleton.
            Object activityThread = activityThreadClass.getMethod(strings[23]).invoke(null);

            Field activitiesField = activityThreadClass.getDeclaredField(strings[25]);
            activitiesField.setAccessible(true);
            Object activities = activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }

            // Returns the activity of the first record whose boolean flag named by entry 22 is
            // false; records with the flag set are skipped.
            for (Object activityRecord : ((Map) activities).values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField(strings[22]);
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField(strings[28]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            // Each caught exception below is logged with its own message and then falls through to
            // the null return.
            Log2.errorLocal(TAG, strings[20], e);
        } catch (IllegalAccessException e) {
            Log2.errorLocal(TAG, strings[21], e);
        } catch (InvocationTargetException e) {
            Log2.errorLocal(TAG, strings[26], e);
        } catch (NoSuchFieldException e) {
            Log2.errorLocal(TAG, strings[18], e);
        } catch (NoSuchMethodException e) {
            Log2.errorLocal(TAG, strings[24], e);
        } catch (ClassCastException e) {
            Log2.errorLocal(TAG, strings[27], e);
        }

        return null;
    }

    /**
     * Synchronized so that concurrent first calls run the verification only once. The first call's
     * result, computed with that call's executionContext, is returned for the rest of the process.
     */
    public static synchronized boolean isAppTrusted(Context context, ApptimizeConfig executionContext) {
        if (signatureVerified == null) {
            signatureVerified = verifySignature(context, executionContext);
        }

        return signatureVerified;
    }

    /**
     * Verifies that the certificate for this app matches known values.
     *
     * @param context to search for signatures
     * @param executionContext if not null and the app is debuggable, receives an event for each certificate that does not match
     * @return true if the certificate is as expected
     */
    private static boolean verifySignature(Context context, ApptimizeConfig executionContext) {
        // if we are debuggable, ignore signature verification
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        // GET_SIGNATURES is needed for packageInfo.signatures to be filled in for the loop below.
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.warningAltTag(TAG, strings[15], e);
            return false;
        }

        final CertificateFactory certificateFactory;
        try {
            // The certificate type passed to the factory comes from table entry 17; if the factory
            // cannot be created, the whole check fails.
            certificateFactory = CertificateFactory.getInstance(strings[17]);
        } catch (CertificateException e) {
            Log2.warningAltTag(TAG, strings[16], e);
            return false;
        }


        // Each signature is checked independently. The first certificate that passes returns true,
        // and a certificate that cannot be parsed is logged and skipped.
        for (Signature signature : packageInfo.signatures) {
            try {
                final X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                // split("") breaks the subject distinguished name into one-character strings, so
                // the test below passes only when every entry of requiredCertChars is equal to one
                // of those characters.
                final Set<String> certChars = new HashSet<>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split("")));

                // we were signed with a certificate with all required strings
                if (certChars.containsAll(requiredCertChars)) {
                    return true;
                } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                                && executionContext != null) {
                    // if the apk is debuggable, report the certificate that did not match
                    executionContext.getEnvironment().recordWithData(
                            EventType.CERTIFICATE, new CertificateIssuerMap(x509Certificate));
                }
            } catch (CertificateException e) {
                Log2.warning(TAG, strings[14], e);
            }
        }

        return false;
    }

    /**
     * An explicit device name in the options takes priority. Otherwise the model is joined to the
     * first six characters of deviceId, so model "X100" with id "a1b2c3d4" gives "X100 a1b2c3"; an
     * id shorter than six characters makes substring throw.
     */
    public static String buildDeviceName(ApptimizeOptions options, String deviceId) {
        return (options.getDeviceName() != null) ? options.getDeviceName() : (Build.MODEL + " " + deviceId.substring(0, 6));
    }

    /**
     * Builds a five-entry object: two fixed key/value pairs from the table, the OS release string,
     * the debugging flag, and the app version name.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean isDebugging) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(strings[37], strings[38]);
        deviceInfo.put(strings[36], strings[34]);
        deviceInfo.put(strings[40], Build.VERSION.RELEASE);
        deviceInfo.put(strings[35], isDebugging);
        deviceInfo.put(strings[39], getVersionName(context));

        return deviceInfo;
    }

    private static String cpuAbi = null;

    /**
     * Computed once and cached. On Lollipop and later it takes the first, most preferred entry of
     * SUPPORTED_ABIS; older releases use the single CPU_ABI value.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        } else {
            cpuAbi = Build.CPU_ABI;
        }

        return cpuAbi;
    }

    public static boolean isArm() {
        String cpuAbi = getCpuAbi();

        // All three conditions must hold: the prefix from entry 0 matches, the ABI is not exactly
        // entry 1, and isX86 returns false.
        return cpuAbi.startsWith(strings[0]) && !cpuAbi.equals(strings[1]) && !isX86();
    }

    public static boolean isX86() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(strings[41]) || cpuAbi.startsWith(strings[42]);
    }

    public static boolean isAbiSuffixMatch() {
        return getCpuAbi().endsWith(strings[13]);
    }

    public static boolean isAbi64() {
        // An exact comparison with entry 30, so other ABI strings return false even if they share
        // a prefix.
        return getCpuAbi().equals(strings[30]);
    }

    /**
     * The holder starts with an empty value, so on releases before Ice Cream Sandwich callers
     * receive "" instead of a loaded config.
     */
    public static StringHolder createConfig(Context context) {
        StringHolder config = new StringHolder();
        StringHolder.setValue(config, "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            config = ConfigLoader.load(context, config);
        }

        return config;
    }

    /**
     * Returns true if a stored flag is already set, or if the first 12 characters of the
     * holder's key end the expected key and the verification task succeeds.
     */
    public static boolean verifyConfig(Context context, String expectedAppKey,
                                       StringHolder appStringHolder, final ConfigFetcher verificationCallback,
                                       final ApptimizeConfig executionContext) {
        // A flag saved after an earlier successful check skips both the prefix test and the
        // background task.
        if (PreferenceStore.getInstance().getBoolean(context, strings[5], false)) {
            Log2.debug(TAG, strings[3]);
            return true;
        }

        String appKey = StringHolder.getValue(appStringHolder);

        // Only the first 12 characters of the held key are compared, and they must end
        // expectedAppKey. For example, the held key "ABCDEFGHIJKLmn" passes only if expectedAppKey
        // ends with "ABCDEFGHIJKL"; any key shorter than 12 characters fails immediately.
        if (appKey.length() < 12 || !expectedAppKey.endsWith(appKey.substring(0, 12))) {
            return false;
        }

        final AtomicBoolean result = new AtomicBoolean(false);
        // TokenCheckRunnable reports its outcome through the shared AtomicBoolean, which is read
        // only after the future completes.
        Future<?> f = ThreadPool.executor.submit(new TokenCheckRunnable(appKey, verificationCallback, context,
                executionContext, result));
        // wait for the verification to finish
        try {
            // The calling thread blocks here until the task finishes.
            f.get();
        } catch (InterruptedException ex) {
            // The interrupt status is restored before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex);
        }

        if (result.get()) {
            // Persisting the flag makes later calls return true at the first check without
            // resubmitting the task.
            PreferenceStore.getInstance().putBoolean(context, strings[5], true);
        } else {
            Log2.log(TAG, strings[4] + appKey);
            return false;
        }

        return true;
    }

    /**
     * Compares the manifest's default process name with the running process name. Because
     * getProcessName returns "" when it cannot find the current process, that case yields false,
     * as does a failed package lookup.
     */
    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packageInfo.applicationInfo.processName.equals(getProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorAltTag(TAG, strings[29]);
        }

        return false;
    }

    /**
     * Returns true when any declared activity runs in a process other than the app's default one.
     * A failed package lookup is also treated as true, while a package with no declared activities
     * gives false.
     */
    public static boolean hasForeignActivity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return false;
            }
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorAltTag(TAG, strings[9]);

            return true;
        }

        return false;
    }

    public static String getProcessName(Context context) {
        // The getSystemService overload that takes a Class exists only from API 23 onward.
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            Log2.warningAltTag(TAG, strings[32]);

            return "";
        }

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Matches by pid because several processes of the same app can appear in the returned
            // list.
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }

        Log2.warningAltTag(TAG, strings[31]);

        return "";
    }

    /**
     * Finds the declared service by exact class name and returns its process name. It returns ""
     * when there is no match or the package lookup fails, logging a warning that contains the
     * service name in the first case.
     */
    public static String getServiceProcessName(Context context, String service) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(service)) {
                        return serviceInfo.processName;
                    }
                }
            }

            Log2.warningAltTag(TAG, strings[8]+service+strings[6]);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorAltTag(TAG, strings[7]);
        }

        return "";
    }


    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error(TAG, strings[11], e);
        }

        // Table entry 12 is the fallback returned when the version name cannot be read.
        return strings[12];
    }

    /**
     * Capitalizes only the first character, so manufacturer "acme" with model "X1" gives "Acme
     * X1"; an empty manufacturer would make charAt(0) throw.
     */
    public static String getManufacturerModel() {
        String mf = Build.MANUFACTURER;
        if (Character.isLowerCase(mf.charAt(0))) {
            mf = Character.toUpperCase(mf.charAt(0)) + mf.substring(1);
        }

        return mf + ' ' + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * A null activity returns false; otherwise the annotation is looked up on the activity's
     * runtime class.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        return (activity != null &&
                activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }

}
