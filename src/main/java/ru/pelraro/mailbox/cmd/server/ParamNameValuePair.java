/*
 * Represents a request parameter as a name/value pair with an integer index, so repeated names can
 * be told apart and ordered. Equality, hashing and ordering use the name and index, never the
 * value.
 */
package ru.pelraro.mailbox.cmd.server;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ParamNameValuePair extends BasicNameValuePair implements Comparable<NameValuePair> {
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int mIndex;

    public ParamNameValuePair(String name, String value, int index) {
        this(name, value);
        mIndex = index;
    }

    public ParamNameValuePair(String name, String value) {
        super(name, value);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (this == other) return true;
        if (!(other instanceof NameValuePair)) {
            return false;
        } else {
            NameValuePair that = (NameValuePair) other;
            if (getName().equals(that.getName())) {
                if (that instanceof ParamNameValuePair) {
                    // The value is ignored, and a plain NameValuePair with the same name is never
                    // equal to this one.
                    return mIndex == ((ParamNameValuePair) that).getIndex();
                }
                return false;
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same name and index that equals compares.
        return getName().hashCode() * 31 + mIndex;
    }

    @Override
    public String toString() {
        return getName() + "=" + getValue();
    }

    @Override
    public int compareTo(NameValuePair another) {
        int cmpName = getName().compareTo(another.getName());
        // Equal names order by index. For example, indices 2 and 5 give -3. A same-named pair of
        // another type compares as 0.
        if (cmpName == 0 && another instanceof ParamNameValuePair) {
            return mIndex - ((ParamNameValuePair) another).getIndex();
        }
        return cmpName;
    }

    public int getIndex() {
        return mIndex;
    }
}
