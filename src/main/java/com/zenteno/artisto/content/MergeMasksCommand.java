/*
 * Reconciles the masks stored in the database with a fetched MaskStream. It deletes stored rows
 * whose name is not among the server's names or whose cache status is not DONE. Then, for each
 * server mask in the list built by makeMasksCopy, it takes the id of a remaining row with the same
 * name and calls createOrUpdate. The OK status holds that built list, and an SQLException from any
 * step becomes an ERROR status.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zenteno.artisto.content.entity.MaskStream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MergeMasksCommand")
public class MergeMasksCommand extends Command<MaskStream, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(MergeMasksCommand.class);

    private final Context context;

    public MergeMasksCommand(Context context, MaskStream params) {
        super(params);
        this.context = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        return executeMerge();
    }

    protected CommandStatus<?> executeMerge() {
        try {
            return mergeMasks();
        } catch (SQLException e) {
            return new CommandStatus.ERROR<>(e);
        }
    }

    @Nullable
    private CommandStatus<?> mergeMasks() throws SQLException {
        Dao<MaskStream.Mask, String> dao = ArtistoEntityProvider.getDao(context, MaskStream.Mask.class);
        // Server names feed the NOT IN condition of the delete.
        List<String> serverSideIds = new ArrayList<>();
        List<MaskStream.Mask> masks = getParams().getMasks();
        for (MaskStream.Mask mask : masks) {
            serverSideIds.add(mask.getName());
        }
        LOG.d("server ids = " + Arrays.toString(serverSideIds.toArray()));
        DeleteBuilder<MaskStream.Mask, String> delete = dao.deleteBuilder();
        // A row survives only if its name_id is on the server list and its cache_status equals
        // DONE's ordinal. For example, a stored DONE mask the server no longer lists is deleted,
        // and so is a listed mask with any other status.
        delete.where().notIn("name_id", serverSideIds)
                .or().ne("cache_status", MaskStream.Mask.CacheStatus.DONE.ordinal());
        int deleteCount = delete.delete();
        LOG.d("delete count = " + deleteCount);
        List<MaskStream.Mask> fromCache = dao.queryForAll();
        ArrayList<MaskStream.Mask> forMerge = new ArrayList<>(MaskStream.makeMasksCopy(masks));
        for (MaskStream.Mask fromServerItem : forMerge) {
            for (MaskStream.Mask fromCacheItem : fromCache) {
                if (fromCacheItem.getName().equals(fromServerItem.getName())) {
                    // Reusing the surviving row's id makes createOrUpdate update that row instead
                    // of inserting a second one. With no match, the server item keeps its own id.
                    fromServerItem.setId(fromCacheItem.getId());
                    LOG.d("fromCacheItem : " + fromCacheItem);
                    LOG.d("fromServerItem : " + fromServerItem);
                }
            }
            Dao.CreateOrUpdateStatus cos = dao.createOrUpdate(fromServerItem);
            LOG.d("getNumLinesChanged count = " + cos.getNumLinesChanged());
            LOG.d("isCreated count = " + cos.isCreated());
            LOG.d("isUpdated count = " + cos.isUpdated());
        }
        LOG.d("forMerge : " + Arrays.toString(forMerge.toArray()));
        return new CommandStatus.OK<>(forMerge);
    }

}
