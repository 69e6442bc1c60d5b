/*
 * Opens an ORMLite-backed SQLite database, by default under a fixed name at schema version 1, and
 * keeps tables for the entity classes listed in ENTITY_CLASSES, which holds only the mask entity.
 * Creation creates each listed table if it is missing. An upgrade drops every listed table and
 * creates them again. A downgrade, or an upgrade that throws, falls back to dropAndRecreateTables
 * through a fresh connection source, and that pass only logs its checked SQLExceptions. Every path
 * iterates ENTITY_CLASSES, so a class added to the static block is created and dropped everywhere.
 */
package com.zenteno.artisto.content;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenteno.artisto.content.entity.MaskStream;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SqliteHelper")
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final Log LOG = Log.getLog(DatabaseHelper.class);
    /**
     * Insertion-ordered, so tables are created and dropped in the order classes are added in the
     * static block below.
     */
    private static final Set<Class<?>> ENTITY_CLASSES = new LinkedHashSet<>();

    static {
        ENTITY_CLASSES.add(MaskStream.Mask.class);
    }

    private final Application application;

    public DatabaseHelper(Context context) {
        this(context, "com.smaper.artisto_db");
    }

    public DatabaseHelper(Context context, String databaseName) {
        // The null cursor factory selects the default. Version 1 is what SQLiteOpenHelper compares
        // with the stored version to choose between onCreate, onUpgrade and onDowngrade.
        super(context, databaseName, null, 1);
        application = (Application) context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase database, final ConnectionSource connectionSource) {
        LOG.d("onCreate(com.smaper.artisto_db, 1)");
        forEachTable(new TableAction() {
            @Override
            public void applyToTable(Class<?> aClass) {
                try {
                    // The IfNotExists form lets onCreate run again over a table that survived a
                    // drop, such as one whose drop failed and was ignored in
                    // dropAndRecreateTables.
                    TableUtils.createTableIfNotExists(connectionSource, aClass);
                } catch (SQLException e) {
                    //Rethrown so the open fails and creation is retried; ORMLite turns Android's
                    //SQLException into the SQLException its callers handle
                    e.printStackTrace();
                    throw new android.database.SQLException(e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class entityClass : ENTITY_CLASSES) {
                // The final true ignores errors such as a missing table, so a partly created
                // schema can still be dropped.
                TableUtils.dropTable(connectionSource, entityClass, true);
            }
            // Recreates the tables just dropped, so any rows stored in them are lost on every
            // version increase.
            onCreate(database, connectionSource);
        } catch (Exception e) {
            LOG.e("onUpgrade", e);
            e.printStackTrace();
            // If a drop or create throws, a second drop-and-create pass runs.
            recreateTablesQuietly(database);
        }
    }

    /**
     * Catches the checked SQLException from the drop-and-create pass, so upgrade and downgrade
     * callers only see it in the log.
     */
    private void recreateTablesQuietly(SQLiteDatabase database) {
        try {
            dropAndRecreateTables(database);
        } catch (SQLException e) {
            LOG.e("onUpgrade", e);
            //Ignored
            e.printStackTrace();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on a downgrade by default. Overriding it lets a lower version
        // open the file by discarding and recreating the tables.
        LOG.w("onDowngrade from " + oldVersion + " to " + newVersion);
        recreateTablesQuietly(database);
    }

    /**
     * Builds its own AndroidConnectionSource over db so it can be called with only a
     * SQLiteDatabase, as onDowngrade and recreateTablesQuietly do.
     */
    public void dropAndRecreateTables(SQLiteDatabase db) throws SQLException {
        final AndroidConnectionSource connectionSource = new AndroidConnectionSource(db);
        forEachTable(new TableAction() {
            @Override
            public void applyToTable(Class<?> aClass) {
                try {
                    // A failed drop is ignored per table, so the remaining tables are still
                    // dropped and onCreate still runs.
                    TableUtils.dropTable(connectionSource, aClass, true);
                } catch (SQLException e) {
                    //Ignored
                    e.printStackTrace();
                }
            }
        });
        // onCreate ignores its SQLiteDatabase argument and uses only this connection source.
        onCreate(db, connectionSource);
    }

    private void forEachTable(TableAction tableAction) {
        forEachTableIn(tableAction, ENTITY_CLASSES);
    }

    private void forEachTableIn(TableAction tableAction, Collection<Class<?>> entityClasses) {
        for (Class<?> entityClass : entityClasses) {
            tableAction.applyToTable(entityClass);
        }
    }

    /**
     * Callback used by forEachTable, so the create and drop passes share one loop over
     * ENTITY_CLASSES.
     */
    private interface TableAction {
        void applyToTable(Class<?> aClass);
    }

}
