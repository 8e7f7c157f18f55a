/*
 * Keeps typed settings (int, long, boolean, String) in four in-memory maps and mirrors each write
 * into one SQLite table with key, type and value text columns. After construction, init creates
 * the table if it is missing and loads every row into the map for its type. Getters then read only
 * the maps, and each put updates the map and writes the row either at once or on a single worker
 * thread. Writes from all instances share one static lock. After awaitShutdown the worker stops
 * and any get or put throws, so the object must be replaced.
 */
package ag.shape.groupvox.storage_service.database;

import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NamedThreadFactory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Typed key-value storage backed by an SQLite table, saved either synchronously or asynchronously.
 * Each instance should use its own table in the SQLite db and no other instances should use the same table.
 */
public class SqlLitePersistentDictionary
{
    /**
     * These simple names ("int", "boolean", "String", "long") are written into the type column and
     * matched on load, so renaming one makes rows saved under the old name load into no map.
     */
    private static final String INT_TYPE = int.class.getSimpleName();
    private static final String BOOLEAN_TYPE = boolean.class.getSimpleName();
    private static final String STRING_TYPE = String.class.getSimpleName();
    private static final String LONG_TYPE = long.class.getSimpleName();

    private static final String CLMN_KEY = "key";
    private static final String CLMN_TYPE = "type";
    private static final String CLMN_VALUE = "value";


    private final SQLiteDatabase mDatabase;
    private final String mTableName;
    private final boolean asynchSave;

    /**
     * Static, so writes from every instance and thread are serialized, and the update-then-insert
     * in storeValueInBase cannot interleave with another write.
     */
    private static final Object databaseWriteLocker = new Object();
    /**
     * One worker thread runs queued writes in submission order, which reInitCaches relies on when
     * it waits for an empty task.
     */
    private final ScheduledExecutorService mAsyncExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("settings"));


    /**
     * Converts between a typed value and the text in the value column. serialize uses toString and
     * maps null to null, so a null value is stored as SQL NULL; for example, true is stored as
     * "true".
     */
    private abstract class Serializer<T>
    {
        public abstract T parse(String strVal) throws NumberFormatException;

        public String serialize(T value)
        {
            return value == null ? null : value.toString();
        }
    }


    private SingleTypeStorage<Integer> intStorage;
    private SingleTypeStorage<Long> longStorage;
    private SingleTypeStorage<Boolean> booleanStorage;
    private SingleTypeStorage<String> stringStorage;


    public SqlLitePersistentDictionary(SQLiteDatabase database, String tableName, boolean asynchSave)
    {
        // Only validates arguments and builds the four stores; nothing touches the database until
        // init.
        if (database == null)
        {
            throw new InvalidParameterException("database is null");
        }
        if (StringUtils.isEmpty(tableName))
        {
            throw new InvalidParameterException("tableName is null or empty");
        }
        mDatabase = database;
        mTableName = tableName;
        this.asynchSave = asynchSave;


        intStorage = new SingleTypeStorage<Integer>(
                new Serializer<Integer>()
                {
                    @Override
                    public Integer parse(String strVal) throws NumberFormatException
                    {
                        // Throws NumberFormatException for text such as "4.2", which the loaders
                        // catch and log before skipping that row.
                        return Integer.parseInt(strVal);
                    }
                }, INT_TYPE);
        
        longStorage = new SingleTypeStorage<Long>(
                new Serializer<Long>()
                {
                    @Override
                    public Long parse(String strVal) throws NumberFormatException
                    {
                        return Long.parseLong(strVal);
                    }
                }, LONG_TYPE);

        booleanStorage = new SingleTypeStorage<Boolean>(
                new Serializer<Boolean>()
                {
                    @Override
                    public Boolean parse(String strVal)
                    {
                        // Boolean.parseBoolean never throws: "true" in any letter case gives true,
                        // and any other text, including null, gives false.
                        return Boolean.parseBoolean(strVal);
                    }
                }, BOOLEAN_TYPE);

        stringStorage = new SingleTypeStorage<String>(
                new Serializer<String>()
                {
                    @Override
                    public String parse(String strVal)
                    {
                        // Strings are kept as stored, so no parse error is possible for this type.
                        return strVal;
                    }
                }, STRING_TYPE);

    }


    /**
     * Must run before reads return stored values; until then every getter returns its default.
     */
    public synchronized void init()
    {
        if (!SQLUtils.isTableExist(mDatabase, mTableName))
        {
            createTable(mTableName);
        }

        reInitCaches();
    }

    /**
     * Logs the in-memory maps, not the table contents.
     */
    public void printAllDataToLog()
    {
        Logger.i("Printing all loaded (cached) values of Settings");
        intStorage.logAllValues();
        longStorage.logAllValues();
        booleanStorage.logAllValues();
        stringStorage.logAllValues();
    }

    /**
     * Replaces all cached values with the table's rows. If reading fails partway, the maps stay
     * partly filled, since fillStorages clears them before the loop.
     */
    public synchronized void reInitCaches()
    {
        Logger.d("Loading Storage.Settings values");

        if (asynchSave && !mAsyncExecutor.isShutdown())
        {
            // The worker runs tasks in order, so the empty task completes only after every earlier
            // write. Queued tasks take only the static write lock, not this object's monitor, so
            // waiting here while synchronized does not stall them.
            try
            {
                // Let queued writes reach the table before it is read back.
                mAsyncExecutor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                }).get();
            } catch (InterruptedException e)
            {
                // Restores the interrupt flag and goes on to read the table without waiting
                // further.
                Thread.currentThread().interrupt();
            } catch (Exception e)
            {
                Logger.w("Error waiting for queued settings writes", e);
            }
        }

        Cursor c = null;
        try
        {
            // The table name is concatenated into the SQL; the constructor only checks that it is
            // not empty.
            String query = "SELECT * FROM " + mTableName;
            c = mDatabase.rawQuery(query, null);
            if (c != null)
            {
                fillStorages(c);
            } else
            {
                Logger.e("Unable to read settings from database");
            }

        } catch (Exception e)
        {
            Logger.w("Error getting settings from database", e);
        } finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Copies only rows whose key is in keysToImport, writing each through putValue, so imported
     * values are also saved to this table. Unlike reInitCaches, existing entries are kept, rows of
     * an unknown type are skipped, and the cursor is left open for the caller.
     */
    public synchronized void reInitCaches(Cursor c, HashSet<String> keysToImport)
    {
        if (c != null)
        {
            int keyInd = c.getColumnIndex(CLMN_KEY);
            int typeInd = c.getColumnIndex(CLMN_TYPE);
            int valueInd = c.getColumnIndex(CLMN_VALUE);

            while (c.moveToNext())
            {
                String key = c.getString(keyInd);
                String type = c.getString(typeInd);
                String value = c.getString(valueInd);

                if (keysToImport.contains(key))
                {
                    Logger.d("Import settings. key: " + key + ", value: " + value);
                    try
                    {
                        // A row whose int or long text fails to parse is logged and skipped; the
                        // remaining rows still import.
                        if (type.equals(INT_TYPE))
                        {
                            intStorage.putValue(key, intStorage.serializer.parse(value));
                        } else if (type.equals(BOOLEAN_TYPE))
                        {
                            booleanStorage.putValue(key, booleanStorage.serializer.parse(value));
                        } else if (type.equals(LONG_TYPE))
                        {
                            longStorage.putValue(key, longStorage.serializer.parse(value));
                        } else if (type.equals(STRING_TYPE))
                        {
                            stringStorage.putValue(key, value);
                        }
                    } catch (NumberFormatException e)
                    {
                        Logger.w("Stored bad values: key=" + key + " type=" + type + " value=" + value, e);
                    }
                }
            }
        } else
        {
            Logger.e("Unable to read settings from cursor: " + c);
        }
    }

    private void fillStorages(Cursor c)
    {
        // Clearing first makes the maps match the table, dropping keys that are no longer in it.
        intStorage.clear();
        booleanStorage.clear();
        stringStorage.clear();
        longStorage.clear();

        int keyInd = c.getColumnIndex(CLMN_KEY);
        int typeInd = c.getColumnIndex(CLMN_TYPE);
        int valueInd = c.getColumnIndex(CLMN_VALUE);
        while (c.moveToNext())
        {
            String key = c.getString(keyInd);
            String type = c.getString(typeInd);
            String value = c.getString(valueInd);
            try
            {
                // Each row is offered to all four stores, but only the store whose type name
                // equals the row's type keeps it, so a row of unknown type is dropped and a later
                // row with the same key and type overwrites an earlier one. An empty key or type
                // throws IllegalArgumentException, which leaves this loop and is logged by
                // reInitCaches.
                intStorage.checkTypeAndAdd(key, type, value);
                booleanStorage.checkTypeAndAdd(key, type, value);
                stringStorage.checkTypeAndAdd(key, type, value);
                longStorage.checkTypeAndAdd(key, type, value);
            } catch (NumberFormatException e)
            {
                Logger.w("Stored bad values: key=" + key + " type=" + type + " value=" + value, e);
            }
        }

    }


    /**
     * Returns the cached value, or defaultValue when the key is absent. A key stored under another
     * type counts as absent: putLong("n", 5) then getInt("n", 0) gives 0.
     */
    public synchronized int getInt(String key, int defaultValue)
    {
        Integer ret = intStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    public synchronized long getLong(String key, long defaultValue)
    {
        Long ret = longStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue)
    {
        Boolean ret = booleanStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    /**
     * A key put with a null string returns defaultValue, because getValue returns null both for
     * that key and for a missing one.
     */
    public synchronized String getString(String key, String defaultValue)
    {
        String ret = stringStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    /**
     * Returns whether the given key exists in the settings or not. It search in all maps of all types of settings
     * @param key - not empty
     * @return true if key exists, false otherwise
     */
    public boolean containsKey(String key)
    {
        // Checks only the caches, not the table, and a key holding a null string counts as
        // present.
        return intStorage.containsKey(key)
                || longStorage.containsKey(key)
                || booleanStorage.containsKey(key)
                || stringStorage.containsKey(key);
    }


    /**
     * Each put caches the value first; the database row follows now or later depending on
     * asynchSave, and write errors are only logged.
     */
    public synchronized void putInt(String key, int value)
    {
        intStorage.putValue(key, value);
    }


    public synchronized void putLong(String key, long value)
    {
        longStorage.putValue(key, value);
    }


    public synchronized void putBoolean(String key, boolean value)
    {
        booleanStorage.putValue(key, value);
    }


    public synchronized void putString(String key, String value)
    {
        stringStorage.putValue(key, value);
    }


    /**
     * Storage for single type attribute.
     * only these single primitive types are allowed: int.class, boolean.class, String.class, long.class
     *
     * All put and get operations will store/retrieve to/from memory cache HashMap;
     * the serializer parses/serializes the string representation of each value.
     *
     * Each put is also written to the SQLite DB, either directly or, when asynchronous saving is enabled,
     * through the single-threaded executor.
     */
    private class SingleTypeStorage<T>
    {
        /**
         * Holds the values of this type only. The table keeps one row per key, so writing a key
         * under another type replaces the row's type, and after a reload only the last type's
         * store has it.
         */
        private final Serializer<T> serializer;
        private final Map<String, T> cache = new HashMap<String, T>();

        private final String typeName;

        public SingleTypeStorage(Serializer<T> serializer, String strType)
        {
            if (serializer == null)
            {
                throw new IllegalArgumentException("parser");
            }
            if (StringUtils.isEmpty(strType))
            {
                throw new IllegalArgumentException("strType");
            }
            // Limits the type name to the four that fillStorages and the import loop recognise.
            if (!INT_TYPE.equals(strType)
                    && !BOOLEAN_TYPE.equals(strType)
                    && !STRING_TYPE.equals(strType)
                    && !LONG_TYPE.equals(strType))
            {
                throw new IllegalArgumentException("strType should be one of defined in SqlLitePersistentDictionary types");
            }
            this.serializer = serializer;
            this.typeName = strType;
        }

        public void clear()
        {
            cache.clear();
        }

        /**
         * Parses only when strType matches this store, so offering the same row to every store
         * fills exactly one.
         */
        public void checkTypeAndAdd(String key, String strType, String value) throws NumberFormatException
        {
            if (StringUtils.isEmpty(key))
            {
                throw new IllegalArgumentException(key);
            }
            if (StringUtils.isEmpty(strType))
            {
                throw new IllegalArgumentException(key);
            }
            if (typeName.equals(strType))
            {
                cache.put(key, serializer.parse(value));
            }
        }

        public T getValue(String key)
        {
            // Throws IllegalStateException after awaitShutdown, even though the read is served
            // from memory.
            checkIsValidState();

            if (StringUtils.isEmpty(key))
            {
                throw new IllegalArgumentException("empty key");
            }
            return !cache.containsKey(key) ? null : cache.get(key);
        }

        public void putValue(String key, T value)
        {
            checkIsValidState();

            if (StringUtils.isEmpty(key))
            {
                throw new IllegalArgumentException("empty key for value: " + value);
            }
            // Caches before writing, so a read right after put sees the new value even while the
            // asynchronous write is still queued.
            cache.put(key, value);

            if (asynchSave)
            {
                // The value is serialized here on the calling thread, so the queued task carries
                // only strings.
                storeValueInBaseAsynch(key, typeName, serializer.serialize(value));
            }
            else
            {
                storeValueInBase(key, typeName, serializer.serialize(value));
            }
        }

        public boolean containsKey(String key)
        {
            return cache.containsKey(key);
        }

        public void logAllValues()
        {
            Iterator<Map.Entry<String, T>> it = cache.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, T> pairs = it.next();
                Logger.i("t: " + typeName + ", key: " + pairs.getKey() + ", val: " + pairs.getValue());
            }
        }
    }

    /**
     * Stops accepting tasks and waits up to 4 seconds for queued writes; writes still pending
     * after that may not reach the table. The instance is unusable afterwards, since
     * checkIsValidState throws.
     */
    public void awaitShutdown()
    {
        mAsyncExecutor.shutdown();
        try
        {
            Logger.v("Awaiting termination of all scheduled tasks in " + this.getClass().getSimpleName());
            boolean isTimedOut = !mAsyncExecutor.awaitTermination(4L, TimeUnit.SECONDS);
            if (isTimedOut)
            {
                Logger.w(this.getClass().getSimpleName() + " was timed out while awaiting termination of all scheduled tasks! Some DB data may be lost");
            }
            else
            {
                Logger.v(this.getClass().getSimpleName() + " has successfully finished all scheduled tasks");
            }
        }
        catch (InterruptedException e)
        {
            Logger.e("Awaiting termination of " + this.getClass().getSimpleName() + " is interrupted. Some DB data may be lost", e);
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }



    private void storeValueInBaseAsynch(final String key, final String type, final String value)
    {
        // Captures the already serialized strings and queues the write behind any earlier ones.
        mAsyncExecutor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                storeValueInBase(key, type, value);
            }
        });
    }

    private void checkIsValidState()
    {
        if (mAsyncExecutor.isShutdown())
        {
            throw new IllegalStateException("database executor is already shutdown, you should create new instance of this object");
        }
    }

    private void storeValueInBase(String key, String type, String value)
    {
        // An empty key or type throws, while a null or empty value is allowed and stored as given.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(type))
        {
            throw new IllegalArgumentException("unable to store empty values key=" + key + " type=" + type + " value=" + value);
        }

        ContentValues values = new ContentValues();
        values.put(CLMN_TYPE, type);
        values.put(CLMN_VALUE, value);
        try
        {
            synchronized (databaseWriteLocker)
            {
                // Updates by key first. The table has no unique key, so rows can be duplicated:
                // with two rows for a key cnt is 2, both rows are deleted and one fresh row is
                // inserted. With none, the row is inserted with the key added.
                int cnt = mDatabase.update(mTableName, values, CLMN_KEY + "=?", new String[]{key});
                if (cnt > 1)
                {
                    Logger.w("more then 1 record with key " + key);
                    mDatabase.delete(mTableName, CLMN_KEY + "=?", new String[]{key});
                    cnt = 0;
                }
                if (cnt == 0)
                {
                    values.put(CLMN_KEY, key);
                    mDatabase.insert(mTableName, null, values);
                }
            }
        } catch (Exception e)
        {
            // Database errors are logged, not rethrown, so the cache may hold a value the table
            // lacks.
            Logger.w("storing values error", e);
        }
    }

    private void createTable(String name)
    {
        try
        {
            // No primary or unique constraint is put on key, which is why storeValueInBase handles
            // several rows per key; IF NOT EXISTS leaves an existing table unchanged.
            final String cmd = "CREATE TABLE IF NOT EXISTS "
                    + name + "(key VARCHAR, type VARCHAR, value VARCHAR)";

            Logger.i("Creating sqlite table: " + name);
            mDatabase.execSQL(cmd);
        } catch (Exception e)
        {
            // A failure is only logged; later reads and writes against the missing table also fail
            // and are logged by their own handlers.
            Logger.w("Create SqlLitePersistentDictionary table error: " + name, e);
        }
    }
}
