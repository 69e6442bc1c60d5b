/*
 * Writes one new cache status onto a list of masks in the database and returns the updated list.
 * The abstract base does the work in updateMaskCacheStatus. Its two nested subclasses only fix the
 * target status, DIRTY or DONE, through a MaskCacheParams. The loop works on the list returned by
 * MaskStream.makeMasksCopy rather than the given list. An SQLException from any update ends the
 * loop and becomes an ERROR status; this code does not roll back updates already issued.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.zenteno.artisto.content.ArtistoEntityProvider;
import com.zenteno.artisto.content.entity.MaskStream;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

@ExecutionPool(pool = "DB_POOL")
public abstract class MaskCacheStatusCommand extends Command<MaskCacheStatusCommand.MaskCacheParams, Object> {

    private final Context appContext;

    @Override
    protected Object onExecute() {
        return executeSafely();
    }

    public MaskCacheStatusCommand(Context appContext, MaskCacheParams params)
    {
        super(params);
        this.appContext = appContext;
    }

    protected CommandStatus<?> executeSafely()
    {
        try
        {
            return updateMaskCacheStatus();
        }
        catch (SQLException e)
        {
            return new CommandStatus.ERROR<>(e);
        }
    }

    private CommandStatus<?> updateMaskCacheStatus()
            throws SQLException
    {
        final Dao<MaskStream.Mask, Integer> maskDao = ArtistoEntityProvider.getDao(appContext, MaskStream.Mask.class);
        // Both the masks and the target status are read from the params on every iteration; an
        // empty list issues no updates and returns OK with an empty list.
        final List<MaskStream.Mask> masks = MaskStream.makeMasksCopy(getParams().masks);
        for (MaskStream.Mask mask : masks)
        {
            // Like the query in LoadCachedMasksCommand, the status is written as the enum ordinal.
            mask.setCacheStatus(getParams().newStatus.ordinal());
            // Updates are issued one per mask. If the third of five updates throws, the first two
            // are already written and the method returns ERROR.
            maskDao.update(mask);
        }
        return new CommandStatus.OK<>(masks);
    }

    /**
     * Preset that marks the given masks DIRTY. Its onExecute goes through the same executeSafely
     * path as the base class.
     */
    public static class SetMasksDirtyCommand extends MaskCacheStatusCommand
    {

        @Override
        protected Object onExecute()
        {
            return super.executeSafely();
        }

        public SetMasksDirtyCommand(Context appContext, List<MaskStream.Mask> masks)
        {
            super(appContext, new MaskCacheParams(masks, MaskStream.Mask.CacheStatus.DIRTY));
        }
    }

    /**
     * Preset that marks the given masks DONE, the status LoadCachedMasksCommand selects.
     */
    public static class SetMasksDoneCommand extends MaskCacheStatusCommand
    {

        @Override
        protected Object onExecute()
        {
            return super.executeSafely();
        }

        public SetMasksDoneCommand(Context appContext, List<MaskStream.Mask> masks)
        {
            super(appContext, new MaskCacheParams(masks, MaskStream.Mask.CacheStatus.DONE));
        }
    }

    /**
     * Holds the masks and the target status in final fields. equals and hashCode cover both fields
     * with null allowed, so two commands built from equal lists and the same status have equal
     * params.
     */
    public static final class MaskCacheParams
    {
        private final List<MaskStream.Mask> masks;
        private final MaskStream.Mask.CacheStatus newStatus;

        public MaskCacheParams(List<MaskStream.Mask> masks, MaskStream.Mask.CacheStatus newStatus)
        {
            this.masks = masks;
            this.newStatus = newStatus;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mMasks=").append(masks);
            sb.append(", mNewStatus=").append(newStatus);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof MaskCacheParams))
            {
                return false;
            }

            final MaskCacheParams params = (MaskCacheParams) o;

            if (masks != null ? !masks.equals(params.masks) : params.masks != null)
            {
                return false;
            }
            if (newStatus != params.newStatus)
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = masks != null ? masks.hashCode() : 0;
            // Null fields count as 0, so params with a null list and DONE hash to DONE.hashCode().
            result = 31 * result + (newStatus != null ? newStatus.hashCode() : 0);
            return result;
        }
    }
}
