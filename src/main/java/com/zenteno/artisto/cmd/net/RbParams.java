/*
 * Holds the slot that the @Param annotation sends in the request URL under the name "slot", which
 * fills the "{slot}" path segment of RbNetworkCommand; equality, hash and text form depend on the
 * slot alone.
 */
package com.zenteno.artisto.cmd.net;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;

public class RbParams {

    static final String SLOT = "slot";

    @Param(method = HttpMethod.URL, name = SLOT)
    private final String mSlot;

    public RbParams(String slot) {
        mSlot = slot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RbParams)) return false;

        RbParams rbParams = (RbParams) o;

        // The slot must be non-null: equals and hashCode dereference it without a check.
        return mSlot.equals(rbParams.mSlot);

    }

    @Override
    public int hashCode() {
        return mSlot.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RbParams{");
        sb.append("mSlot='").append(mSlot).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
