/*
 * Gathers a snapshot of device, locale and app details once, in the constructor, into final string
 * fields, and exposes it through getters, as a JSON string (getJson) or as URI query parameters
 * (appendQueryParameters). The SIM operator never leaves the class raw: getSimOperator passes it
 * through calcMD5. Both output forms skip the SIM operator and the Play services version when they
 * are empty. Static helpers for time zone, language and device name work without an instance.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.device.DigestHelper;
import ru.pelraro.resources.Resources2;
import ru.pelraro.util.log.Log;

public class DeviceInfo implements Serializable {

    /**
     * Fixed explicitly so that serialized instances stay readable across builds as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = -116906673341019693L;
    private static final Log LOG = Log.getLog(DeviceInfo.class);

    public static final String PLAY_SERVICE_PARAM_KEY = "playservices";
    public static final String SIM_OPERATOR_PARAM_KEY = "connectid";

    private final String mVendor;
    private final String mModel;
    private final String mOs;
    private final String mOsVersion;
    private final String mAppVersion;
    private final String mType;
    private final String mCountry;
    private final String mLanguage;
    private final String mTimezone;
    private final String mDeviceName;
    private final String mId;
    /**
     * Holds the Play services client library version constant compiled into the app, not a value
     * read from the device at run time.
     */
    private final String mPlayServicesVersion;
    /**
     * Raw operator code from TelephonyManager; only its digest is exposed through getSimOperator,
     * while equals and hashCode work on this raw value.
     */
    private final String mSimOperator;

    /**
     * Diagonal threshold in inches; a screen must exceed it strictly to be typed "tablet", so
     * exactly 6.0 still gives "Smartphone".
     */
    private static final double MIN_TABLETS_INCHES = 6;

    /**
     * Converts pixel width and height to physical inches with the per-axis densities, then takes
     * the hypotenuse. Example: 1080x1920 px at 480 dpi on both axes gives 2.25 and 4.0 inches, so
     * sqrt(5.0625 + 16) is about 4.59, which is below the tablet threshold.
     */
    private static double calcDiagonalSizeInInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        double wi = (double) metrics.widthPixels / (double) metrics.xdpi;
        double hi = (double) metrics.heightPixels / (double) metrics.ydpi;

        return Math.sqrt((hi * hi) + (wi * wi));
    }

    public DeviceInfo(Context context) {
        // os
        mOs = "Android";
        mOsVersion = Build.VERSION.RELEASE;
        mVendor = Build.MANUFACTURER;
        // The package name and the app_version string are joined with no separator between them.
        mAppVersion = context.getPackageName() + context.getResources().getString(Resources2.StringIds.app_version);
        mModel = Build.MODEL;
        // tablet or not
        double sizeInInches = calcDiagonalSizeInInches(context);
        mType = sizeInInches > MIN_TABLETS_INCHES ? "tablet" : "Smartphone";
        //language
        Locale locale = context.getResources().getConfiguration().locale;
        // Yields values like "en_US"; if the locale has no country, the string ends with a bare
        // underscore.
        mLanguage = locale.getLanguage() + "_" + locale.getCountry();
        mCountry = locale.getCountry();
        mTimezone = getTimeZone();  // should not be GMT but like GMT+03:00

        mDeviceName = getDeviceName();
        mId = new DeviceIdReader().getDeviceId(context);
        mPlayServicesVersion = String.valueOf(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty value here makes getSimOperator return null, so the operator is left out of
        // both output forms.
        mSimOperator = telephonyManager.getSimOperator();
    }

    public String getId() {
        return mId;
    }

    /**
     * The calendar's GMT zone has no effect on the result, because getTime yields a plain instant.
     * The formatter uses the default time zone, so the output is the device's offset at this
     * moment, including any daylight saving now in effect.
     */
    public static String getTimeZone() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        SimpleDateFormat date = new SimpleDateFormat("ZZZZ");
        return date.format(currentLocalTime);
    }

    public static final String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Avoids repeating the vendor when the model already starts with it: vendor "Vnd" with model
     * "Vnd X1" gives "Vnd X1", and with model "X1" also gives "Vnd X1". The prefix check is case
     * sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        } else {
            return model;
        }
    }

    /**
     * Puts the eleven fixed keys first, then adds playservices and connectid only when they are
     * non-empty. A JSONException is printed and the partly filled object is still returned. The
     * result is also written to the debug log.
     */
    public String getJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("os", mOs);
            object.put("os_version", mOsVersion);
            object.put("ver", mAppVersion);
            object.put("vendor", mVendor);
            object.put("model", mModel);
            object.put("device_type", mType);
            object.put("country", mCountry);
            object.put("language", mLanguage);
            object.put("timezone", mTimezone);
            object.put("device_name", mDeviceName);
            object.put("id", mId);
            putIfExist(object, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
            putIfExist(object, SIM_OPERATOR_PARAM_KEY, getSimOperator());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.d(object.toString());
        return object.toString();
    }

    public String getOs() {
        return mOs;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getModel() {
        return mModel;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getType() {
        return mType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getPlayServicesVersion() {
        return mPlayServicesVersion;
    }

    /**
     * Returns the hex digest of the raw operator code, or null when the code is empty, so callers
     * never see the code itself.
     */
    public String getSimOperator() {
        return calcMD5(mSimOperator);
    }

    /**
     * Null or empty input yields null without calling the digest. Otherwise the result is
     * DigestHelper's hex string, or null when the algorithm is unavailable.
     */
    public static String calcMD5(String deviceInfo) {
        if (TextUtils.isEmpty(deviceInfo)) {
            return null;
        }
        return calcMD5Internal(deviceInfo);
    }

    /**
     * NoSuchAlgorithmException is printed and swallowed, which leaves sign null for the caller.
     */
    private static String calcMD5Internal(String deviceInfo) {
        String sign = null;
        try {
            sign = DigestHelper.digest_hex(deviceInfo);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * The optional parameters go first, each only when non-empty. The chain then continues on the
     * builder that appendIfExist returns, which is the one passed in, and the ten fixed keys
     * follow.
     */
    public void appendQueryParameters(Uri.Builder builder) {
        appendIfExist(builder, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
        appendIfExist(builder, SIM_OPERATOR_PARAM_KEY, getSimOperator())
        .appendQueryParameter("os", mOs)
                .appendQueryParameter("os_version", mOsVersion)
                .appendQueryParameter("ver", mAppVersion)
                .appendQueryParameter("vendor", mVendor)
                .appendQueryParameter("model", mModel)
                .appendQueryParameter("device_type", mType)
                .appendQueryParameter("country", mCountry)
                .appendQueryParameter("language", mLanguage)
                .appendQueryParameter("timezone", mTimezone)
                .appendQueryParameter("device_name", mDeviceName);
    }

    /**
     * Null and empty values are skipped, so the key is absent rather than present with an empty
     * string.
     */
    protected void putIfExist(JSONObject object, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            object.put(key, value);
        }
    }

    /**
     * Returns the same builder in both branches so calls can be chained.
     */
    protected Uri.Builder appendIfExist(Uri.Builder builder, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
        return builder;
    }

    /**
     * Equality requires all 13 fields to match by String.equals; the SIM operator is compared in
     * its raw form, not as a digest.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (!mAppVersion.equals(that.mAppVersion)) return false;
        if (!mCountry.equals(that.mCountry)) return false;
        if (!mDeviceName.equals(that.mDeviceName)) return false;
        if (!mId.equals(that.mId)) return false;
        if (!mLanguage.equals(that.mLanguage)) return false;
        if (!mModel.equals(that.mModel)) return false;
        if (!mOs.equals(that.mOs)) return false;
        if (!mOsVersion.equals(that.mOsVersion)) return false;
        if (!mPlayServicesVersion.equals(that.mPlayServicesVersion)) return false;
        if (!mSimOperator.equals(that.mSimOperator)) return false;
        if (!mTimezone.equals(that.mTimezone)) return false;
        if (!mType.equals(that.mType)) return false;
        if (!mVendor.equals(that.mVendor)) return false;

        return true;
    }

    /**
     * Combines the same 13 fields as equals in a fixed order with the usual 31 multiplier; int
     * overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int result = mOs.hashCode();
        result = 31 * result + mOsVersion.hashCode();
        result = 31 * result + mModel.hashCode();
        result = 31 * result + mCountry.hashCode();
        result = 31 * result + mVendor.hashCode();
        result = 31 * result + mAppVersion.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + mLanguage.hashCode();
        result = 31 * result + mTimezone.hashCode();
        result = 31 * result + mDeviceName.hashCode();
        result = 31 * result + mId.hashCode();
        result = 31 * result + mPlayServicesVersion.hashCode();
        result = 31 * result + mSimOperator.hashCode();
        return result;
    }
}
