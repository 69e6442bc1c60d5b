/*
 * Supplies the scheme, host, user agent and shared query parameters for requests. Scheme and host
 * are read from the default SharedPreferences under keys built from a caller prefix, and fall back
 * to string resources. getUrlBuilder starts a Uri from those two values. getPlatformSpecificParams
 * appends fixed client tags, the device id, device info, an optional advertising id and optional
 * entries from the request-options Bundle. sign appends whatever the SignatureCreator returns as
 * md5_signature. resetDefaults deletes both stored keys, so later reads return the resource
 * defaults again.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.pelraro.device.DeviceUtils;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.DeviceProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "PreferenceHostProvider", logLevel = Level.V)
public class PreferenceHostProvider implements RequestParamsProvider {

    /**
     * A stored key is the prefix constant plus the caller's prefix, so prefix api gives
     * ru.pelraro.preference_host_api. resetDefaults must build its keys the same way.
     */
    public final static String HOST_PREFIX = "ru.pelraro.preference_host_";
    public final static String SCHEME_PREFIX = "ru.pelraro.preference_scheme_";

    private static final ru.pelraro.util.log.Log LOG = ru.pelraro.util.log.Log.getLog(PreferenceHostProvider.class);

    private final SharedPreferences mPreferences;
    private final String mHostKey;
    private final String mSchemeKey;

    private final String mDefScheme;
    private final String mDefHost;
    private final Context mApplicationContext;
    /**
     * May be null. Every read of it below is guarded by a null check.
     */
    private Bundle mRequestOptions;

    public PreferenceHostProvider(Context context, String prefPrefix, int defScheme, int defHost) {
        this(context, prefPrefix, defScheme, defHost, null);
    }

    /**
     * defScheme and defHost are string resource ids, resolved once here through context.getString.
     * The Context is stored exactly as passed and used later for package and device lookups.
     */
    public PreferenceHostProvider(Context context, String prefPrefix, int defScheme, int defHost, Bundle requestOptions) {
        mApplicationContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSchemeKey = SCHEME_PREFIX + prefPrefix;
        mHostKey = HOST_PREFIX + prefPrefix;
        mDefScheme = context.getString(defScheme);
        mDefHost = context.getString(defHost);
        mRequestOptions = requestOptions;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public String getHostKey() {
        return mHostKey;
    }

    public String getSchemeKey() {
        return mSchemeKey;
    }

    public String getScheme() {
        return mPreferences.getString(mSchemeKey, mDefScheme);
    }

    public String getHost() {
        return mPreferences.getString(mHostKey, mDefHost);
    }

    @Override
    public Uri.Builder getUrlBuilder() {
        // encodedAuthority puts the stored host text into the Uri without encoding it again.
        return new Uri.Builder().scheme(getScheme())
                .encodedAuthority(getHost());
    }

    @Override
    public String getUserAgent() {
        // The version name and package name are appended only if the package lookup succeeds;
        // otherwise just the fixed prefix is returned.
        String userAgent = "mobmail android ";
        try {
            final PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
            userAgent += packageInfo.versionName + " " + packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("error while retrieving app version info", e);
        }
        return userAgent;
    }

    @Override
    public void getPlatformSpecificParams(final Uri.Builder builder) {
        // A new DeviceProfile is created on each call and supplies both the DeviceID value and the
        // default device info.
        DeviceProfile deviceProfile = DeviceProfile.newInstance(mApplicationContext);
        builder.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail")
                .appendQueryParameter("DeviceID", deviceProfile.getDeviceId())
                .appendQueryParameter("client", "mobile");
        getDeviceInfo(deviceProfile)
                .appendQueryParameters(builder);
        // The idfa parameter is left out when no advertising id is available.
        final String adId = getAdvertisingId();
        if (adId != null) {
            builder.appendQueryParameter("idfa", adId);
        }
        if (mRequestOptions != null) {
            // The extenid, authCurrent and authFirst Bundle entries are sent under different query
            // names. An absent entry adds nothing.
            appendExtraIfExists(builder, "appsflyerid", "extenid");
            appendExtraIfExists(builder, "current", "authCurrent");
            appendExtraIfExists(builder, "first", "authFirst");
        }
    }

    private void appendExtraIfExists(Uri.Builder builder, String queryName, String extraKey) {
        final String extra = mRequestOptions.getString(extraKey);
        if (extra != null) {
            builder.appendQueryParameter(queryName, extra);
        }
    }

    @Override
    public void sign(Uri.Builder builder, SignatureCreator signatureCreator) {
        builder.appendQueryParameter("md5_signature", signatureCreator.create());
    }

    protected DeviceInfo getDeviceInfo(DeviceProfile deviceProfile) {
        // A DeviceInfo serialized into the options under deviceInfo overrides the one read from
        // the device profile.
        return mRequestOptions != null && mRequestOptions.containsKey("deviceInfo")  ? (DeviceInfo) mRequestOptions.getSerializable("deviceInfo") : deviceProfile.getDeviceInfo();
    }

    protected String getAdvertisingId() {
        return DeviceUtils.getAdvertisingId(mApplicationContext);
    }

    /**
     * Removes both keys with apply, which commits asynchronously. After that, getScheme and
     * getHost for this prefix return the resource defaults.
     */
    public static void resetDefaults(final Context context, final String prefPrefix) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String schemeKey = SCHEME_PREFIX + prefPrefix;
        final String hostKey = HOST_PREFIX + prefPrefix;
        prefs.edit()
                .remove(schemeKey)
                .remove(hostKey)
            .apply();
    }
}
