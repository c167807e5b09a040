/*
 * Builds a hex device identifier: it hashes text taken from the app's package data, install time
 * and a caller-supplied timestamp, then overwrites fixed positions with flag digits and timestamp
 * checks. buildDeviceId gathers one-digit flags into two binary strings, using class-presence
 * checks, the cache-path match, the package lookup and counter parity. It also composes
 * package-name variants, the formatted first-install time and the timestamp, runs them through
 * HashUtil, and finishes with insertChecksum. The nested DeviceParams map stores a single entry: a
 * short version key and a device value built from a raw parameter map, a sticky broadcast extra,
 * the native library directory and the sensor count. Most string literals are decoded at run time
 * from a character table, and most methods advance the shared static counters, whose parity can
 * pick a branch.
 */
package com.appsflyer.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;

import com.appsflyer.AFLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceIdBuilder {
    /**
     * Table read by hashString: output character i comes from entry startIndex + i.
     */
    private static char[] hashChars;
    /**
     * Multiplier mixed into each decoded character together with its index.
     */
    private static long hashLong;
    /**
     * stateCycle and stateCounter are advanced by fixed constants and reduced mod 128 across many
     * methods. Where a branch tests their parity, the branch taken depends on the order of earlier
     * calls.
     */
    private static int stateCycle;
    private static int stateCounter;

    static {
        stateCycle = 1;
        hashChars = new char[0];
        hashLong = -4535873418204453488L;
    }

    // Decodes a string from the character table.
    private static String hashString(final int length, final int startIndex, final char secretChar) {
        // The result always has exactly length characters and reads table entries startIndex to
        // startIndex + length - 1. For index 0 the multiplier term is 0, so with key '\0' the
        // first character is the table entry unchanged. The cast to char keeps only the low 16
        // bits of the long XOR.
        final char[] hashResult = new char[length];
        int cycleState = DeviceIdBuilder.stateCounter + 1;
        DeviceIdBuilder.stateCycle = cycleState % 128;
        cycleState %= 2;
        int charIndex = 0;
        boolean cond = charIndex < length;
        while (true) {
            if (!cond) {
                break;
            }
            hashResult[charIndex] = (char)(DeviceIdBuilder.hashChars[startIndex + charIndex] ^ charIndex * DeviceIdBuilder.hashLong ^ (long)secretChar);
            ++charIndex;
            cycleState = DeviceIdBuilder.stateCycle + 105;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            cycleState %= 2;
            cond = charIndex < length;
        }
        return new String(hashResult);
    }

    /**
     * Returns null unless a decoded key is present in the system properties. When it is, the
     * method strips a decoded substring from the cache directory path and returns capture group 1
     * of a decoded pattern. buildDeviceId only checks whether the result is null.
     */
    private static String getFingerprint(final Context context) {
        int cycleState = DeviceIdBuilder.stateCycle + 47;
        DeviceIdBuilder.stateCounter = cycleState % 128;
        cycleState %= 2;
        boolean cond = System.getProperties().containsKey(hashString(14, 172, '\0').intern());
        String result = null;
        if (cond) {
            cycleState = DeviceIdBuilder.stateCounter + 101;
            DeviceIdBuilder.stateCycle = cycleState % 128;
            cycleState %= 2;
            try {
                final String cachePath = context.getCacheDir().getPath();
                final String targetText = cachePath.replace(hashString(6, 186, '\0').intern(), "");
                final Matcher matcher = Pattern.compile(hashString(10, 192, '\u2882').intern()).matcher(targetText);
                // With no match, result stays null, the same as when the property is absent.
                if (matcher.find()) {
                    result = matcher.group(1);
                }
            }
            catch (Exception e) {
                // The ErrorReporter singleton is created on first use before reporting. The method
                // then returns null so the caller treats the failure like "not found".
                cond = (ErrorReporter.instance == null);
                if (cond) {
                    ErrorReporter.instance = new ErrorReporter();
                }
                final ErrorReporter errorReporter = ErrorReporter.instance;
                final String hashKey = hashString(17, 202, '\0').intern();
                final String hashMsg = hashString(41, 219, '\u0cde').intern();
                final String msg = hashMsg + e;
                errorReporter.report(null, hashKey, msg);
                return null;
            }
            cycleState = DeviceIdBuilder.stateCycle + 1;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            cycleState %= 2;
        }
        cycleState = DeviceIdBuilder.stateCycle + 13;
        DeviceIdBuilder.stateCounter = cycleState % 128;
        cycleState %= 2;
        return result;
    }

    public static String buildDeviceId(final Context context, final long timeStampIn) {
        // composedStringBuilder collects the text that gets hashed. binaryBuilder collects the
        // flag digits written at position 17, and crcBuilder collects the flag digits written at
        // position 27.
        final StringBuilder composedStringBuilder = new StringBuilder();
        final StringBuilder binaryBuilder = new StringBuilder();
        final StringBuilder crcBuilder = new StringBuilder();
        // Each flag appended here is a one-character decode. These decodes must be binary digits,
        // because both builders are later read with Integer.parseInt(..., 2).
        final boolean cond = DeviceIdBuilder.isClassPresent(hashString(34, 0, '\u7498').intern());
        final String str = cond ? hashString(1, 34, '\ufbb9') : hashString(1, 35, '\0');
        final String binaryString = str.intern();
        binaryBuilder.append(binaryString);
        final StringBuilder crcPkgName = new StringBuilder();
        final String packageName = context.getPackageName();
        final String abbrPkgName = abbreviatePackage(packageName);
        final String binaryStr = hashString(1, 34, '\ufbb9').intern();
        binaryBuilder.append(binaryStr);
        crcPkgName.append(abbrPkgName);
        // The third flag only records whether getFingerprint found a match, not its value.
        final String strFingerprint = (getFingerprint(context) == null) ? hashString(1, 35, '\0') : hashString(1, 34, '\ufbb9');
        binaryBuilder.append(strFingerprint.intern());
        // crcPkgName, despite its name, feeds the hashed text: the rearranged package name
        // followed by the plain package name.
        crcPkgName.append(packageName);
        final String packageNameInstaller = getInstalledPackageName(context);
        int cycleState;
        // Null means the package manager had no record of this app. In that case the counter
        // parity picks either a zero-length decode, which appends no flag digit, or a single
        // digit. So binaryBuilder ends with three or four digits.
        if (packageNameInstaller == null) {
            cycleState = DeviceIdBuilder.stateCounter + 7;
            DeviceIdBuilder.stateCycle = cycleState % 128;
            final String binaryStr2 = (cycleState % 2 == 0) ? hashString(0, 98, '\0') : hashString(1, 35, '\0');
            binaryBuilder.append(binaryStr2.intern());
            crcPkgName.append(packageName);
        }
        else {
            binaryBuilder.append(hashString(1, 34, '\ufbb9').intern());
            crcPkgName.append(packageNameInstaller);
        }
        // Appends the text "true" or "false" from Boolean.toString.
        final String strIsPackageInstalled = isPackageInstalled(context, packageName);
        crcPkgName.append(strIsPackageInstalled);
        // The hashed text so far is: rearranged name, package name, package name or looked-up
        // name, then "true"/"false".
        composedStringBuilder.append(crcPkgName.toString());
        try {
            final long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // Formatting uses Locale.US so the date text does not vary with the device's language
            // settings.
            final String datePattern = hashString(18, 36, '\u1e43').intern();
            composedStringBuilder.append(new SimpleDateFormat(datePattern, Locale.US).format(new Date(firstInstallTime)));
        }
        catch (PackageManager.NameNotFoundException e) {
            // Without this app's own package info, the method returns a fixed decoded 32-character
            // value instead of a computed one. insertChecksum falls back to the same value.
            return hashString(32, 54, '\u0703').intern();
        }
        // The caller's timestamp is appended in decimal. insertChecksum uses it again, so both
        // steps must receive the same value.
        composedStringBuilder.append(timeStampIn);
        // crcBuilder gets four flag digits from four class-presence checks. In two of them,
        // counter parity can swap in a different table entry, and that entry also has to parse as
        // a binary digit.
        crcBuilder.append((!DeviceIdBuilder.isClassPresent(hashString(25, 86, '\0').intern()) ? hashString(1, 35, '\0') : hashString(1, 34, '\ufbb9')).intern());
        String hashStr;
        if (DeviceIdBuilder.isClassPresent(hashString(23, 111, '\0').intern())) {
            cycleState = DeviceIdBuilder.stateCycle + 119;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            hashStr = (cycleState % 2 != 0) ? hashString(1, 45, '\ufbb9') : hashString(1, 34, '\ufbb9');
        }
        else {
            hashStr = hashString(1, 35, '\0');
        }
        crcBuilder.append(hashStr.intern());
        if (DeviceIdBuilder.isClassPresent(hashString(20, 134, '\u6e24').intern())) {
            hashStr = hashString(1, 34, '\ufbb9').intern();
            cycleState = DeviceIdBuilder.stateCycle + 79;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            cycleState %= 2;
        }
        else {
            hashStr = hashString(1, 35, '\0').intern();
        }
        crcBuilder.append(hashStr);
        if (DeviceIdBuilder.isClassPresent(hashString(15, 154, '\0').intern())) {
            cycleState = DeviceIdBuilder.stateCounter + 75;
            DeviceIdBuilder.stateCycle = cycleState % 128;
            hashStr = (cycleState % 2 == 0) ? hashString(1, 106, '\ufbb9') : hashString(1, 34, '\ufbb9');
        }
        else {
            hashStr = hashString(1, 35, '\0');
        }
        crcBuilder.append(hashStr.intern());
        final String composedStr = composedStringBuilder.toString();
        // HashUtil.digest is applied first, then digest32 to its output. The final string must
        // have at least 28 characters for the writes below, and exactly 32 or insertChecksum
        // returns its fallback.
        final String crcStr = HashUtil.digest(composedStr);
        String largeString = HashUtil.digest32(crcStr);
        final String binaryBits = binaryBuilder.toString();
        // With at most four binary digits the value is between 0 and 15, so the hex text is always
        // one character. For example, "1011" gives 11 and then "b".
        final int binaryValue = Integer.parseInt(binaryBits, 2);
        final String binaryHex = Integer.toString(binaryValue, 16);
        final char binaryHexChar = binaryHex.charAt(0);
        final StringBuilder binaryIdBuilder = new StringBuilder(largeString);
        // Position 17 of the hash is replaced by the binaryBuilder flag digit.
        binaryIdBuilder.setCharAt(17, binaryHexChar);
        largeString = binaryIdBuilder.toString();
        final String crcBits = crcBuilder.toString();
        final int crcValue = Integer.parseInt(crcBits, 2);
        final String crcHex = Integer.toString(crcValue, 16);
        final char crcHexChar = crcHex.charAt(0);
        final StringBuilder crcIdBuilder = new StringBuilder(largeString);
        // Position 27 is replaced the same way by the crcBuilder flag digit, so the two writes
        // never overlap.
        crcIdBuilder.setCharAt(27, crcHexChar);
        largeString = crcIdBuilder.toString();
        // insertChecksum keeps the first 23 characters in place and inserts two more, so a
        // successful result has 34 characters.
        largeString = insertChecksum(largeString, timeStampIn);
        return largeString;
    }

    /**
     * HashMap holding one entry, added by the constructor. The key is buildVersionPart and the
     * value is buildDevicePart, both computed from rawParams and the Context.
     */
    public static final class DeviceParams extends HashMap<String, Object> {
        /**
         * This class's own decode table, multiplier and counters, kept separate from the outer
         * class's.
         */
        private static char[] REPLACED_VALUES;
        private static long ANIMATOR_DURATION_SCALE;
        private static int stateCycle;
        private static int stateCounter;
        /**
         * Raw parameters are read by decoded keys, and their total count becomes part of the
         * device value.
         */
        private final Map<String, Object> params;
        private final Context context;

        static {
            stateCycle = 1;
            REPLACED_VALUES = new char[0];
            ANIMATOR_DURATION_SCALE = 8038112421158483162L;
        }

        // Decodes a string from the character table.
        private static String replacePlatformValue(final int length, final int startIndex, final char initialValue) {
            // Mirrors hashString but uses this class's table and multiplier. The result has length
            // characters.
            int cycleState = DeviceParams.stateCycle + 23;
            DeviceParams.stateCounter = cycleState % 128;
            cycleState %= 2;
            final char[] hashResult = new char[length];
            int charIndex = 0;
            boolean cond = charIndex < length;

            while (cond) {
                cycleState = DeviceParams.stateCounter + 43;
                DeviceParams.stateCycle = cycleState % 128;
                if (cycleState % 2 == 0) {
                    hashResult[charIndex] = (char)(REPLACED_VALUES[startIndex >> charIndex] / (charIndex % DeviceParams.ANIMATOR_DURATION_SCALE) | (long)initialValue);
                }
                else {
                    // Same XOR formula as hashString. Only this branch advances charIndex.
                    hashResult[charIndex] = (char)(REPLACED_VALUES[startIndex + charIndex] ^ charIndex * DeviceParams.ANIMATOR_DURATION_SCALE ^ (long)initialValue);
                    ++charIndex;
                }

                cycleState = DeviceParams.stateCycle + 63;
                DeviceParams.stateCounter = cycleState % 128;
                cycleState %= 2;
                cond = charIndex < length;
            }

            return new String(hashResult);
        }

        public DeviceParams(final Map<String, Object> rawParams, final Context context) {
            this.params = rawParams;
            this.context = context;
            // The key argument is evaluated before the value, so buildVersionPart advances the
            // shared counters before buildDevicePart reads them.
            this.put(this.buildVersionPart(), this.buildDevicePart());
        }

        // XORs the characters of the three strings position by position, up to the shortest length.
        private static StringBuilder join(final String... stringsList) {
            // Exactly three strings are read: fewer would throw ArrayIndexOutOfBoundsException,
            // and extra ones are ignored. Each position's XOR is appended as hex without padding.
            // For example, '3', '1', '0' give 0x33 ^ 0x31 ^ 0x30 = 0x32, which is appended as
            // "32".
            final List lengthList = new ArrayList();
            for (int i = 0; i < 3; ++i) {
                final String aStringsList = stringsList[i];
                final int aStringsListLength = aStringsList.length();
                final Integer aStringsListLength1 = aStringsListLength;
                lengthList.add(aStringsListLength1);
            }

            // After sorting, the first entry is the shortest length, which bounds the loop below.
            Collections.sort((List<Comparable>)lengthList);
            final int minLen = (Integer)lengthList.get(0);
            final StringBuilder fullstringList = new StringBuilder();

            for (int charCount = 0; charCount < minLen; ++charCount) {
                Integer currentChar = null;
                for (int li = 0; li < 3; ++li) {
                    int cycleCopy = stringsList[li].charAt(charCount);
                    if (currentChar != null) {
                        cycleCopy ^= currentChar;
                    }
                    else {
                        int cycleState = DeviceParams.stateCounter + 91;
                        DeviceParams.stateCycle = cycleState % 128;
                        if (cycleState % 2 == 0) {
                            int length = ((Object[])null).length;
                        }
                    }

                    currentChar = cycleCopy;
                }

                fullstringList.append(Integer.toHexString(currentChar));
            }

            int cycleState = DeviceParams.stateCounter + 103;
            DeviceParams.stateCycle = cycleState % 128;
            cycleState %= 2;
            return fullstringList;
        }

        /**
         * The value has two parts, each with its own fallback. First comes 16 hex characters of
         * HashUtil.digest over two parameter values and a decoded constant with a decoded regex
         * removed. If that fails, a decoded prefix is used instead. Then comes the hex of an
         * XOR-masked summary string, or, on failure, a decoded suffix.
         */
        private String buildDevicePart() {
            String completeResPart;
            try {
                // A missing key makes get return null, and toString then throws. The catch below
                // handles this with the fallback prefix.
                final String firstValue = this.params.get(replacePlatformValue(12, 0, '\uedb7').intern()).toString();
                final String secondValue = this.params.get(replacePlatformValue(15, 77, '\u0559').intern()).toString();
                String strippedValue = replacePlatformValue(6, 92, '\0').intern();
                strippedValue = strippedValue.replaceAll(replacePlatformValue(5, 98, '\u90bd').intern(), "");
                final StringBuilder stdStringBuilder = new StringBuilder();
                stdStringBuilder.append(firstValue);
                stdStringBuilder.append(secondValue);
                stdStringBuilder.append(strippedValue);
                final String tempStrScreenResPart = stdStringBuilder.toString();
                final String strScreenResPart = HashUtil.digest(tempStrScreenResPart);
                final StringBuilder sbScreenResPart = new StringBuilder();
                sbScreenResPart.append("");
                // Only the first 16 characters of the digest are kept, so the digest must have at
                // least 16.
                sbScreenResPart.append(strScreenResPart.substring(0, 16));
                completeResPart = sbScreenResPart.toString();
            }
            catch (Exception e) {
                final String errorPrefix = replacePlatformValue(44, 103, '\u84e0').intern();
                final String exceptionMsg = errorPrefix + e;
                AFLogger.log(exceptionMsg);
                final StringBuilder sbScreenResPart = new StringBuilder();
                sbScreenResPart.append("");
                final String fallbackPrefix = replacePlatformValue(18, 147, '\0').intern();
                sbScreenResPart.append(fallbackPrefix);
                completeResPart = sbScreenResPart.toString();
            }

            try {
                String afStringBuilder = replacePlatformValue(37, 165, '\0').intern();
                IntentFilter intentFilter = new IntentFilter(afStringBuilder);
                // Registering with a null receiver returns the current sticky broadcast for the
                // filter without registering anything. It returns null if there is none.
                Intent intent = this.context.registerReceiver(null, intentFilter);
                // -2700 marks "no broadcast" and is also the default when the extra is absent.
                int extraValue = -2700;
                if (intent != null) {
                    afStringBuilder = replacePlatformValue(11, 202, '\uab0e').intern();
                    extraValue = intent.getIntExtra(afStringBuilder, -2700);
                }

                ApplicationInfo appInfo = this.context.getApplicationInfo();
                String nativeLibraryDir = appInfo.nativeLibraryDir;
                int libDirMatch = 0;
                // libDirMatch is 1 only when the native library directory contains a decoded
                // marker. The parity branch picks which table range that marker is decoded from.
                if (nativeLibraryDir != null) {
                    int cycleState = DeviceParams.stateCycle + 83;
                    DeviceParams.stateCounter = cycleState % 128;
                    if (cycleState % 2 != 0) {
                        afStringBuilder = replacePlatformValue(4, 10246, '\u3bf9').intern();
                        if (nativeLibraryDir.contains(afStringBuilder)) {
                            libDirMatch = 1;
                        }
                    }
                    else {
                        afStringBuilder = replacePlatformValue(3, 213, '\u3bf9').intern();
                        if (nativeLibraryDir.contains(afStringBuilder)) {
                            libDirMatch = 1;
                        }
                    }
                }

                afStringBuilder = replacePlatformValue(6, 216, '\0').intern();
                Object sensorService = this.context.getSystemService(afStringBuilder);
                SensorManager sensorManager = (SensorManager)sensorService;
                int sensorType = -1;
                // Type -1 is Sensor.TYPE_ALL, so this counts every sensor the device reports.
                int sensorsCount = sensorManager.getSensorList(sensorType).size();
                StringBuilder stdStringBuilder = new StringBuilder();
                afStringBuilder = replacePlatformValue(1, 222, '\0').intern();
                stdStringBuilder.append(afStringBuilder);
                // The summary is built from decoded separators between the broadcast extra, the
                // 0/1 directory match, the sensor count and the raw parameter count.
                stdStringBuilder.append(extraValue);
                String hwStr = replacePlatformValue(2, 223, '\ufd3f').intern();
                stdStringBuilder.append(hwStr);
                stdStringBuilder.append(libDirMatch);
                afStringBuilder = replacePlatformValue(2, 225, '\u8e4b').intern();
                stdStringBuilder.append(afStringBuilder);
                stdStringBuilder.append(sensorsCount);
                hwStr = replacePlatformValue(2, 227, '\0').intern();
                stdStringBuilder.append(hwStr);
                int allParamsCount = this.params.size();
                stdStringBuilder.append(allParamsCount);
                hwStr = stdStringBuilder.toString();
                // getBytes uses the platform default charset. xorBytes then masks that array in
                // place before hex encoding.
                byte[] hwdataArray = hwStr.getBytes();
                byte[] tempHWStringArray = TimedValue.xorBytes(hwdataArray);

                StringBuilder hwInfo = new StringBuilder();
                afStringBuilder = TimedValue.toHex(tempHWStringArray);
                hwInfo.append(afStringBuilder);
                String hwAppended = hwInfo.toString();
                String temp = completeResPart + hwAppended;
                completeResPart = temp;
            }
            catch (Exception e) {
                // The same decoded error prefix as the first stage. Whatever part one produced is
                // kept and a fixed decoded suffix is appended.
                final String errorPrefix = replacePlatformValue(44, 103, '\u84e0').intern();
                final String exceptionMsg = errorPrefix + e;
                AFLogger.log(exceptionMsg);
                String appIdHash = completeResPart;
                String fallbackSuffix = replacePlatformValue(16, 229, '\u05b6').intern();
                String temp = appIdHash + fallbackSuffix;
                completeResPart = temp;
            }

            int cycleState = DeviceParams.stateCounter + 41;
            DeviceParams.stateCycle = cycleState % 128;
            cycleState %= 2;
            return completeResPart;
        }

        /**
         * Builds a short key from three inputs: the SDK level, one parameter value, and another
         * parameter value reversed. The three are XOR-mixed by join, cut or padded to four
         * characters, and given a decoded three-character prefix. Any exception yields a fixed
         * decoded seven-character string instead.
         */
        private String buildVersionPart() {
            int cycleState = DeviceParams.stateCounter + 15;
            DeviceParams.stateCycle = cycleState % 128;
            cycleState %= 2;
            StringBuilder versionPartTemp;

            try {
                final String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
                final String reversedSource = this.params.get(replacePlatformValue(12, 0, '\uedb7').intern()).toString();
                String middleValue = this.params.get(replacePlatformValue(5, 12, '\0').intern()).toString();
                if (middleValue == null) {
                    cycleState = DeviceParams.stateCycle + 1;
                    DeviceParams.stateCounter = cycleState % 128;
                    cycleState %= 2;
                    middleValue = replacePlatformValue(8, 17, '\0').intern();
                }

                StringBuilder sb = new StringBuilder(reversedSource);
                sb.reverse();
                String reversed = sb.toString();
                // join uses the shortest of the three strings. A two-digit SDK level such as "33"
                // therefore limits the mix to two positions, giving two to four hex characters.
                versionPartTemp = join(sdkVersion, middleValue, reversed);
                int devIdLen = versionPartTemp.length();
                if (devIdLen > 4) {
                    cycleState = DeviceParams.stateCounter + 45;
                    DeviceParams.stateCycle = cycleState % 128;
                    cycleState %= 2;
                    // Only the first four characters are kept.
                    versionPartTemp.delete(4, devIdLen);
                    cycleState = DeviceParams.stateCounter + 101;
                    DeviceParams.stateCycle = cycleState % 128;
                    cycleState %= 2;
                }
                else {
                    // Short results are padded until the counted length reaches four. When every
                    // step takes the '1' branch, "5" becomes "5111".
                    while (devIdLen < 4) {
                        cycleState = DeviceParams.stateCycle + 43;
                        DeviceParams.stateCounter = cycleState % 128;
                        if (cycleState % 2 != 0) {
                            devIdLen += 71;
                            versionPartTemp.append('\b');
                        }
                        else {
                            devIdLen++;
                            versionPartTemp.append('1');
                        }
                        cycleState = DeviceParams.stateCounter + 7;
                        DeviceParams.stateCycle = cycleState % 128;
                        cycleState %= 2;
                    }
                }

                String prefix = replacePlatformValue(3, 25, '\0').intern();
                // Inserting at index 0 gives prefix plus four characters, seven in total. That
                // matches the length of the fallback returned below.
                versionPartTemp.insert(0, prefix);
            }
            catch (Exception e) {
                final String errorPrefix = replacePlatformValue(42, 28, '\0').intern();
                final String exceptionMsg = errorPrefix + e;
                AFLogger.log(exceptionMsg);
                String afStringBuilder = replacePlatformValue(7, 70, '\0').intern();
                return afStringBuilder;
            }

            return versionPartTemp.toString();
        }

        /**
         * Holds a millisecond timestamp and a string. toString writes them as "timestamp,value"
         * and parse reads that form back.
         */
        public static final class TimedValue {
            private Object mutex;
            public long timestamp;
            public String value;

            /**
             * Leaves timestamp at 0 and value and mutex at null, unlike the other constructors.
             */
            TimedValue() {
            }

            public TimedValue(final long timestamp, final String value) {
                this.mutex = new Object();
                this.timestamp = 0L;
                this.value = "";
                this.timestamp = timestamp;
                this.value = value;
            }

            /**
             * Stamps the value with the current wall-clock time in milliseconds.
             */
            public TimedValue(final String value) {
                this(System.currentTimeMillis(), value);
            }

            // Parses the "timestamp,value" form written by toString().
            public static TimedValue parse(final String str) {
                // Null input, or fewer than two comma-separated parts, gives (0, ""). For example,
                // "1000," splits to one part because trailing empty strings are dropped.
                // "1000,abc" gives (1000, "abc"), and "1000,a,b" keeps only "a". A non-numeric
                // first part throws NumberFormatException.
                return (TimedValue)((str == null) ? new TimedValue(0L, "") : (((str.split(",")).length >= 2) ? new TimedValue(Long.parseLong((str.split(","))[0]), (str.split(","))[1]) : new TimedValue(0L, "")));
            }

            /**
             * Changes the array in place and returns the same array. Even indexes are XORed with
             * 42 and odd ones with 43, so 0x31 at index 0 becomes 0x1B.
             */
            static byte[] xorBytes(final byte[] data) {
                for (int i = 0; i < data.length; ++i) {
                    data[i] ^= 42 + i % 2;
                }

                return data;
            }

            /**
             * Each byte becomes its hex text, with single digits zero-padded. For example, 0x1B
             * gives "1b" and 0x05 gives "05".
             */
            static String toHex(final byte[] bytes) {
                final StringBuilder stdStringBuilder = new StringBuilder();

                for (int index = 0; index < bytes.length; ++index) {
                    int item = bytes[index];
                    String afHash = Integer.toHexString(item);
                    if (afHash.length() == 1) {
                        afHash = "0" + afHash;
                    }

                    stdStringBuilder.append(afHash);
                }

                return stdStringBuilder.toString();
            }

            @Override
            public final String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append(this.timestamp);
                builder.append(",");
                builder.append(this.value);
                return builder.toString();
            }
        }
    }

    /**
     * Reads this app's own PackageInfo and returns its packageName. It returns null only when the
     * package manager throws NameNotFoundException. Both branches of the parity test do the same
     * lookup.
     */
    private static String getInstalledPackageName(final Context context) {
        int cycleState = DeviceIdBuilder.stateCycle + 89;
        DeviceIdBuilder.stateCounter = cycleState % 128;
        final boolean cond = (cycleState % 2 == 0);

        final String installedName;
        try {
            PackageManager packageManager;
            String packageName;
            if (cond) {
                packageManager = context.getPackageManager();
                packageName = context.getPackageName();
            }
            else {
                packageManager = context.getPackageManager();
                packageName = context.getPackageName();
            }
            installedName = packageManager.getPackageInfo(packageName, 0).packageName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        cycleState = DeviceIdBuilder.stateCycle + 15;
        DeviceIdBuilder.stateCounter = cycleState % 128;
        if (cycleState % 2 != 0) {
            int length = ((Object[])null).length;
        }

        return installedName;
    }

    /**
     * True when Class.forName loads the named class, false on ClassNotFoundException. Other
     * linkage errors pass through. A class that is found is also initialized by this call.
     */
    private static boolean isClassPresent(final String className) {
        int cycleState = DeviceIdBuilder.stateCycle + 87;
        DeviceIdBuilder.stateCounter = cycleState % 128;
        boolean found;
        try {
            Class.forName(className);
            found = true;
        }
        catch (ClassNotFoundException e) {
            found = false;
        }

        return found;
    }

    // Rebuilds the name with its last segment first, then the middle segments, then the first one.
    private static String abbreviatePackage(String packageName) {
        int cycleState = DeviceIdBuilder.stateCycle + 27;
        DeviceIdBuilder.stateCounter = cycleState % 128;
        cycleState %= 2;
        boolean cond;

        // Names without the decoded separator are returned unchanged.
        cond = packageName.contains(hashString(1, 169, '\u7433').intern());
        String tempResult;
        if (cond) {
            final String splitPattern = hashString(2, 170, '\0').intern();
            // A two-character decoded regex is used for splitting, while the single-character
            // separator is used when rejoining.
            String[] segments = packageName.split(splitPattern);
            final int parts = segments.length;
            final StringBuilder abbreviatedPkgBuilder = new StringBuilder();
            // With segments a, b, c, d, the '1' path of the loop yields d, b, c, a joined by the
            // separator. A two-segment name a.b skips the loop and becomes b then a.
            String abbrSegment = segments[parts - 1];
            abbreviatedPkgBuilder.append(abbrSegment);
            final String separator = hashString(1, 169, '\u7433').intern();
            abbreviatedPkgBuilder.append(separator);

            int part = 1;
            while (part < parts - 1) {
                cycleState = DeviceIdBuilder.stateCounter + 53;
                DeviceIdBuilder.stateCycle = cycleState % 128;
                if (cycleState % 2 == 0) {
                    abbrSegment = segments[part];
                    abbreviatedPkgBuilder.append(abbrSegment);
                    final String emptySeparator = hashString(0, 10070, '\u7433').intern();
                    abbreviatedPkgBuilder.append(emptySeparator);
                    part += 71;
                }
                else {
                    abbrSegment = segments[part];
                    abbreviatedPkgBuilder.append(abbrSegment);
                    final String segmentSeparator = hashString(1, 169, '\u7433').intern();
                    abbreviatedPkgBuilder.append(segmentSeparator);
                    ++part;
                }
            }

            abbrSegment = segments[0];
            abbreviatedPkgBuilder.append(abbrSegment);
            tempResult = abbreviatedPkgBuilder.toString();
            cycleState = DeviceIdBuilder.stateCycle + 85;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            cycleState %= 2;
            cond = (cycleState != 0);
            if (cond) {
                int length = ((Object[])null).length;
            }
        }
        else {
            cycleState = DeviceIdBuilder.stateCycle + 83;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            cycleState %= 2;
            tempResult = packageName;
        }

        return tempResult;
    }

    /**
     * Finds a PackageManager method by a decoded name taking one int through reflection and calls
     * it with 0. It then scans the returned ApplicationInfo list for the given package name. The
     * result is the text "true" when the name is found, otherwise "false".
     */
    private static String isPackageInstalled(final Context context, final String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        int cycleState;
        boolean cond;
        String mErrorTag;
        String mErrorMsg;
        String exceptionMsg;
        String[] varArgs;
        ErrorReporter errorReporter;

        try {
            // getDeclaredMethod only finds methods declared on PackageManager itself. invoke then
            // dispatches to the Context's concrete implementation.
            final Method listMethod = PackageManager.class.getDeclaredMethod(hashString(24, 260, '\0').intern(), int.class);
            final List<ApplicationInfo> listApps = (List)listMethod.invoke(packageManager, 0);
            final Iterator<ApplicationInfo> appIterator = listApps.iterator();
            cycleState = DeviceIdBuilder.stateCycle + 1;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            cycleState %= 2;

            while (appIterator.hasNext()) {
                if (appIterator.next().packageName.equals(packageName)) {
                    return Boolean.TRUE.toString();
                }
            }
        }
        catch (IllegalAccessException ex) {
            // Each of the three reflection failures is reported through the ErrorReporter
            // singleton with the same decoded tag and message. Execution then falls through to
            // return "false".
            cond = (ErrorReporter.instance == null);
            if (cond) {
                ErrorReporter.instance = new ErrorReporter();
            }

            errorReporter = ErrorReporter.instance;
            mErrorTag = hashString(24, 284, '\uf757').intern();
            mErrorMsg = hashString(47, 308, '\ubafd').intern();
            exceptionMsg = mErrorMsg + ex;
            varArgs = new String[]{exceptionMsg};
            errorReporter.report(null, mErrorTag, varArgs);
        }
        catch (NoSuchMethodException ex) {
            cond = (ErrorReporter.instance == null);
            if (cond) {
                ErrorReporter.instance = new ErrorReporter();
            }

            errorReporter = ErrorReporter.instance;
            mErrorTag = hashString(24, 284, '\uf757').intern();
            mErrorMsg = hashString(47, 308, '\ubafd').intern();
            exceptionMsg = mErrorMsg + ex;
            varArgs = new String[]{exceptionMsg};
            errorReporter.report(null, mErrorTag, varArgs);
        }
        catch (InvocationTargetException ex) {
            cond = (ErrorReporter.instance == null);
            if (cond) {
                ErrorReporter.instance = new ErrorReporter();
            }

            errorReporter = ErrorReporter.instance;
            mErrorTag = hashString(24, 284, '\uf757').intern();
            mErrorMsg = hashString(47, 308, '\ubafd').intern();
            exceptionMsg = mErrorMsg + ex;
            errorReporter.report(null, mErrorTag, exceptionMsg);
            cycleState = stateCycle + 31;
            stateCounter = cycleState % 128;
            cycleState %= 2;
        }

        final String isInstalled = Boolean.FALSE.toString();
        cycleState = DeviceIdBuilder.stateCounter + 13;
        DeviceIdBuilder.stateCycle = cycleState % 128;
        cycleState %= 2;
        return isInstalled;
    }

    // Writes the timestamp's digit sum in hex at position 7 and a two-digit checksum at position 23.
    private static String insertChecksum(final String deviceId, final Long timestamp) {
        int cycleState = DeviceIdBuilder.stateCycle + 117;
        DeviceIdBuilder.stateCounter = cycleState % 128;
        cycleState %= 2;
        // Any input that is not a 32-character id with a timestamp gets the same fixed decoded
        // value as the missing-package case. The long passed from buildDeviceId is autoboxed, so
        // it is never null there.
        if (deviceId == null || timestamp == null || deviceId.length() != 32) {
            return hashString(32, 54, '\u0703').intern();
        }

        final StringBuilder finalDeviceId = new StringBuilder(deviceId);
        final String timeStampStr = timestamp.toString();
        long crcVal = 0L;
        int charValue = 0;

        for (int index = 0; index < timeStampStr.length(); ++index) {
            cycleState = DeviceIdBuilder.stateCycle + 5;
            DeviceIdBuilder.stateCounter = cycleState % 128;
            cycleState %= 2;
            // Sums the decimal digits. For example, 12345 sums to 15, which is written as "f".
            charValue += Character.getNumericValue(timeStampStr.charAt(index));
        }

        final String controlString = Integer.toHexString(charValue);
        // The hex sum overwrites exactly as many characters as it has, starting at index 7, so the
        // length stays 32. A 13-digit timestamp sums to at most 117, which is "75", two
        // characters.
        finalDeviceId.replace(7, controlString.length() + 7, controlString);
        cycleState = DeviceIdBuilder.stateCounter + 113;
        DeviceIdBuilder.stateCycle = cycleState % 128;
        cycleState %= 2;

        for (int index = 0; index < finalDeviceId.length(); ++index) {
            // getNumericValue maps hex letters a to f to 10 to 15, so letters count toward the sum
            // as well as digits.
            crcVal += (long)Character.getNumericValue(finalDeviceId.charAt(index));
        }

        // The checksum is reduced below 100. For example, a sum of 245 becomes 45.
        while (crcVal >= 100L) {
            cycleState = DeviceIdBuilder.stateCounter + 91;
            DeviceIdBuilder.stateCycle = cycleState % 128;
            cycleState %= 2;
            crcVal %= 100L;
        }

        // The checksum is inserted in decimal, pushing the rest of the id right.
        finalDeviceId.insert(23, (int)crcVal);
        // A one-digit checksum gets a single decoded character inserted in front of it, so the
        // insert is always two characters wide.
        if (crcVal < 10L) {
            cycleState = DeviceIdBuilder.stateCounter + 77;
            DeviceIdBuilder.stateCycle = cycleState % 128;
            cycleState %= 2;
            String controlChar = hashString(1, 35, '\0').intern();
            finalDeviceId.insert(23, controlChar);
            cycleState = DeviceIdBuilder.stateCounter + 51;
            DeviceIdBuilder.stateCycle = cycleState % 128;
            cycleState %= 2;
        }

        return finalDeviceId.toString();
    }
}
