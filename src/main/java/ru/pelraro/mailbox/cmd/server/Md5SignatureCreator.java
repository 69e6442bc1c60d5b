/*
 * Builds a request signature from a Uri's query string. Every query value becomes a name/value
 * pair, the pairs are sorted by name and joined with '&', a fixed secret string is appended, and
 * the text is hex-digested through DigestHelper. PreferenceHostProvider.sign puts what create
 * returns into the md5_signature query parameter.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.device.DigestHelper;
import ru.pelraro.util.log.Log;

public class Md5SignatureCreator implements RequestParamsProvider.SignatureCreator {
    private static final Log LOG = ru.pelraro.util.log.Log.getLog(Md5SignatureCreator.class);
    /**
     * Appended by getSecretStr after the sorted parameters, so changing it changes every signature
     * this class produces unless a subclass overrides getSecretStr.
     */
    public static final String SECRET_STRING = "\"lefhl!YfcDst,kbD:jge!Vj;timgjvjxm&";
    private Uri mUri;

    public Md5SignatureCreator(Uri uri) {
        mUri = uri;
    }

    @Override
    public String create() {
        String str = getUnifiedParamsStr(mUri) + getSecretStr();
        try {
            return DigestHelper.digest_hex(str);
        } catch (NoSuchAlgorithmException e) {
            LOG.e(e.getMessage(), e);
            // If the digest algorithm is unavailable, null is returned instead of an exception, so
            // the caller receives no signature text.
            return null;
        }
    }

    protected String getUnifiedParamsStr(Uri uri) {
        List<NameValuePair> nvps = getParams(uri);
        // Sorts by name only. When two ParamNameValuePair instances share a name, the difference
        // of their indexes decides the order. Collections.sort is stable, so remaining ties keep
        // their list order.
        Collections.sort(nvps, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair nameValuePair, NameValuePair nameValuePair1) {
                int res = nameValuePair.getName().compareTo(nameValuePair1.getName());
                if (res == 0 &&
                        nameValuePair instanceof ParamNameValuePair &&
                        nameValuePair1 instanceof ParamNameValuePair)
                    return ((ParamNameValuePair) nameValuePair).getIndex() - ((ParamNameValuePair) nameValuePair1).getIndex();
                return res;
            }
        });
        // TextUtils.join uses each pair's toString, so the exact text that gets signed depends on
        // ParamNameValuePair.toString.
        return TextUtils.join("&", nvps);
    }

    protected List<NameValuePair> getParams(Uri uri) {
        // Each name's values are expanded in turn, so a repeated key such as tag=x&tag=y
        // contributes two pairs.
        List<String> keys = new ArrayList<String>(uri.getQueryParameterNames());
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for(String key : keys)
            for(String value : uri.getQueryParameters(key))
                nvps.add(new ParamNameValuePair(key, value));
        return nvps;
    }

    protected String getSecretStr() {
        return SECRET_STRING;
    }

}
