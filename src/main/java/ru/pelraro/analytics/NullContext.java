/*
 * ContextWrapper built with a null base Context, for places that require a Context object but have
 * none.
 */
package ru.pelraro.analytics;

import android.content.ContextWrapper;

public class NullContext extends ContextWrapper {

    public NullContext() {
        super(null);
    }

}
