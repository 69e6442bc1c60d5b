/*
 * Queries the database for every mask row whose cache status is DONE and returns a copy of that
 * list in an OK status. An SQLException becomes an ERROR status instead of being thrown. The
 * command's params are the entity class, which is also what the DAO lookup receives.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.zenteno.artisto.content.ArtistoEntityProvider;
import com.zenteno.artisto.content.entity.MaskStream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * The annotation places this command in the pool named DB_POOL.
 */
@ExecutionPool(pool = "DB_POOL")
public class LoadCachedMasksCommand extends Command<Class<MaskStream.Mask>, Object> {

    private final Context appContext;

    @Override
    protected Object onExecute() {
        return executeSafely();
    }

    protected CommandStatus<?> executeSafely()
    {
        try
        {
            return queryDoneMasks();
        }
        catch (SQLException e)
        {
            return new CommandStatus.ERROR<>(e);
        }
    }

    private CommandStatus<?> queryDoneMasks()
            throws SQLException
    {
        final Dao<MaskStream.Mask, Integer> maskDao = ArtistoEntityProvider.getDao(appContext, getParams());
        // Cache status is stored as the enum's ordinal, so this filter compares against the
        // integer DONE.ordinal(). Reordering the CacheStatus constants would change which rows
        // match.
        final List<MaskStream.Mask> masks = maskDao.queryBuilder().where().eq("cache_status", MaskStream.Mask.CacheStatus.DONE.ordinal()).query();
        // Wrapping the query result in a new ArrayList hands callers a list separate from the one
        // the query returned.
        return new CommandStatus.OK<>(new ArrayList<>(masks));
    }

    public LoadCachedMasksCommand(Context appContext)
    {
        super(MaskStream.Mask.class);
        this.appContext = appContext;
    }
}
