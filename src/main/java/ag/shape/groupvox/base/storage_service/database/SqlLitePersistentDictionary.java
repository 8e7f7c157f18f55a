/*
 * Stores key-value settings in an SQLite table with key, type and value columns, and mirrors them
 * in four in-memory maps, one each for int, long, boolean and String. init creates the table if
 * needed and loads every row into the map whose type tag matches. Getters read only from memory.
 * Putters update memory first and then write the row, either on the calling thread or on a single
 * background thread. After awaitShutdown, or once the database is closed, every get and put throws
 * IllegalStateException.
 */
package ag.shape.groupvox.base.storage_service.database;

import ag.shape.groupvox.base.core.exceptions.ExceptionsHandlingRunnable;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NamedThreadFactory;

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
 * Stores int, long, boolean and string values in a database table
 * and keeps them cached in memory.
 */
public class SqlLitePersistentDictionary {

    private final String mTableName;
    private final SQLiteDatabase mDatabase;
    /**
     * A single thread runs asynchronous writes in the order they were submitted, so the last put
     * for a key is the one left in the table.
     */
    private final ScheduledExecutorService mAsyncExecutor =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("settings"));

    private static final String CLMN_KEY = "key";
    private static final String CLMN_TYPE = "type";
    private static final String CLMN_VALUE = "value";

    /**
     * The type column holds these simple names ("int", "boolean", "String", "long"); rows are
     * matched by exact string, so changing a tag stops older rows from loading.
     */
    private static final String INT_TYPE = int.class.getSimpleName();
    private static final String BOOLEAN_TYPE = boolean.class.getSimpleName();
    private static final String STRING_TYPE = String.class.getSimpleName();
    private static final String LONG_TYPE = long.class.getSimpleName();

    /**
     * The lock is static, so writes from every instance are serialized, even across different
     * tables.
     */
    private static final Object databaseWriteLocker = new Object();

    private SingleTypeStorage<Integer> intStorage;
    private SingleTypeStorage<Long> longStorage;
    private SingleTypeStorage<Boolean> booleanStorage;
    private SingleTypeStorage<String> stringStorage;
    private final boolean asynchSave;

    public SqlLitePersistentDictionary(SQLiteDatabase database, String tableName,
                                       boolean asynchSave){
        if(database == null)
            throw new InvalidParameterException("database is null");
        if(StringUtils.isEmpty(tableName))
            throw new InvalidParameterException("tableName is null or empty");

        mDatabase = database;
        mTableName = tableName;
        this.asynchSave = asynchSave;

        // Values are written with Serializer.serialize (toString), so 5 is stored as "5" and read
        // back here with Integer.parseInt.
        intStorage = new SingleTypeStorage<Integer>(new Serializer<Integer>(){

            @Override
            public Integer parse(String value) throws NumberFormatException{
                return Integer.parseInt(value);
            }
        }, INT_TYPE);

        longStorage = new SingleTypeStorage<Long>(new Serializer<Long>(){

            @Override
            public Long parse(String value) throws NumberFormatException{
                return Long.parseLong(value);
            }
        }, LONG_TYPE);

        booleanStorage = new SingleTypeStorage<Boolean>(new Serializer<Boolean>(){

            @Override
            public Boolean parse(String value){
                // Boolean.parseBoolean never throws; any text other than "true" (case-insensitive)
                // loads as false.
                return Boolean.parseBoolean(value);
            }
        }, BOOLEAN_TYPE);

        stringStorage = new SingleTypeStorage<String>(new Serializer<String>(){

            @Override
            public String parse(String value){
                return value;
            }
        }, STRING_TYPE);
    }

    /**
     * This must run before the getters are used; until then the caches are empty and every getter
     * returns its default.
     */
    public synchronized void init()
    {
        boolean isExist = SQLUtils.isTableExist(mDatabase, mTableName);
        if(!isExist)
            createTable(mTableName);

        reInitCaches();
    }

    public void printAllDataToLog(){
        Logger.i("Printing all loaded (cached) values of Settings");

        intStorage.logAllValues();
        longStorage.logAllValues();
        booleanStorage.logAllValues();
        stringStorage.logAllValues();
    }

    /**
     * Replaces all four caches with the whole table. fillStorages clears the caches before
     * reading, so an error partway through leaves them partly filled, while a failed query leaves
     * them unchanged.
     */
    public synchronized void reInitCaches()
    {
        Logger.d("Loading Storage.Settings values");

        Cursor c = null;
        try
        {
            String query = "SELECT * FROM " + mTableName;
            c = mDatabase.rawQuery(query, null);
            if (c != null)
                fillStorages(c);
            else
                Logger.e("Unable to read settings from database");
        }
        catch (Exception e)
        {
            Logger.w("Error getting settings from database", e);
        }
        finally
        {
            // very important to close it to prevent resources leak
            if (c != null)
                c.close();
        }
    }

    /**
     * Imports only the listed keys from a cursor that has the same three columns. Unlike the other
     * reInitCaches, it does not clear the caches, and it goes through putValue, so each imported
     * value is also written to this dictionary's table. The cursor is not closed here, and
     * keysToImport must be non-null.
     */
    public synchronized void reInitCaches(Cursor c, HashSet<String> keysToImport)
    {
        if (c != null)
        {
            final int keyInd = c.getColumnIndex(CLMN_KEY);
            final int typeInd = c.getColumnIndex(CLMN_TYPE);
            final int valueind = c.getColumnIndex(CLMN_VALUE);

            while (c.moveToNext())
            {
                final String key = c.getString(keyInd);
                final String type = c.getString(typeInd);
                final String value = c.getString(valueind);
                // Rows whose type tag matches none of the four are skipped without logging.
                if(keysToImport.contains(key))
                {
                    Logger.d("Import settings. key: " + key + ", value: " + value);

                    try
                    {
                        if (type.equals(INT_TYPE))
                            intStorage.putValue(key, intStorage.serializer.parse(value));
                        else if (type.equals(BOOLEAN_TYPE))
                            booleanStorage.putValue(key, booleanStorage.serializer.parse(value));
                        else if(type.equals(LONG_TYPE))
                            longStorage.putValue(key, longStorage.serializer.parse(value));
                        else if (type.equals(STRING_TYPE))
                            stringStorage.putValue(key, value);
                    }
                    catch (NumberFormatException e)
                    {
                        // Only int and long parsing can throw; the bad row is skipped and the loop
                        // goes on.
                        Logger.w("Stored bad values: key="+key+" type="+type+" value="+value, e);
                    }
                }
            }
        }
        else
            Logger.e("Unable to read settings from cursor: " + c);
    }

    /**
     * Each row reaches all four storages, but only the storage whose tag matches keeps it. A key
     * stored under two types ends up in both maps, and a repeated key of the same type keeps the
     * later row. An empty key or type throws IllegalArgumentException, which is not caught here
     * and ends the load in reInitCaches.
     */
    private void fillStorages(Cursor c) {
        intStorage.clear();
        booleanStorage.clear();
        stringStorage.clear();
        longStorage.clear();

        final int keyInd = c.getColumnIndex(CLMN_KEY);
        final int typeInd = c.getColumnIndex(CLMN_TYPE);
        final int valueind = c.getColumnIndex(CLMN_VALUE);

        while (c.moveToNext())
        {
            final String key = c.getString(keyInd);
            final String type = c.getString(typeInd);
            final String value = c.getString(valueind);

            try
            {
                // For a row ("volume", "int", "7"), only intStorage caches 7; the other three
                // ignore it.
                intStorage.checkTypeAndAdd(key, type, value);
                booleanStorage.checkTypeAndAdd(key, type, value);
                stringStorage.checkTypeAndAdd(key, type, value);
                longStorage.checkTypeAndAdd(key, type, value);

            }
            catch (NumberFormatException e)
            {
                Logger.w("Stored bad values: key="+key+" type="+type+" value="+value, e);
            }
        }
    }

    /**
     * A key saved under a different type falls back to the default; e.g. putString("x", "5") then
     * getInt("x", 0) returns 0.
     */
    public synchronized int getInt(String key, int defaultValue)
    {
        final Integer ret = intStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    public synchronized long getLong(String key, long defaultValue)
    {
        final Long ret = longStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue)
    {
        final Boolean ret = booleanStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    public synchronized String getString(String key, String defaultValue)
    {
        // A stored null string also yields the default, since getValue returns null for it.
        final String ret = stringStorage.getValue(key);
        return ret != null ? ret : defaultValue;
    }

    /**
     * Unlike the getters, this check does not call checkIsValidState, so it still works after
     * shutdown.
     */
    public synchronized boolean containsKey(String key) {
        return intStorage.containsKey(key) || longStorage.containsKey(key) ||
                booleanStorage.containsKey(key) || stringStorage.containsKey(key);
    }

    /**
     * With asynchSave set, this returns once the cache is updated, while the database write may
     * still be queued.
     */
    public synchronized void putInt(String key, int value)
    {
        intStorage.putValue(key, value);
    }

    public synchronized void putLong(String key, long value) {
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
     * Stops the executor from taking new writes and waits up to 4 seconds for queued ones;
     * afterwards isValidState is false, so any later get or put throws.
     */
    public void awaitShutdown(){
        mAsyncExecutor.shutdown();

        try {
            Logger.v("Awaiting termination of all scheduled tasks in " + this.getClass().getSimpleName());
            boolean isTimedOut = !mAsyncExecutor.awaitTermination(4, TimeUnit.SECONDS);

            if(isTimedOut){
                Logger.w(this.getClass().getSimpleName() + " was timed out while awaiting termination " +
                        "of all scheduled tasks! Some DB data may be lost");
            }
            else{
                Logger.v(this.getClass().getSimpleName() + " has successfully finished all scheduled tasks");
            }
        } catch (InterruptedException e) {
            Logger.e("Awaiting termination of " + this.getClass().getSimpleName() + " is interrupted. " +
                    "Some DB data may be lost", e);
        }
    }

    public boolean isValidState(){
        return !mAsyncExecutor.isShutdown() && mDatabase.isOpen();
    }

    /**
     * The write runs on the single executor thread after every write submitted before it.
     */
    private void storeValueInBaseAsynch(final String key, final String type, final String value) {
        mAsyncExecutor.submit(new ExceptionsHandlingRunnable(new Runnable() {
            @Override
            public void run() {
                storeValueInBase(key, type, value);
            }
        }));
    }

    private void checkIsValidState() {
        if(!isValidState()){
            throw new IllegalStateException("database executor is already shutdown or database is closed, " +
                    "you should create new instance of this object");
        }
    }

    /**
     * The method works as an upsert. It first updates by key. If more than one row matched, it
     * deletes them all and inserts one; if none matched, it inserts. E.g. two "volume" rows give
     * cnt 2, then a delete and one insert, leaving one row. Database errors are only logged, while
     * an empty key or type throws; on the async path that throw happens on the executor thread.
     */
    private void storeValueInBase(final String key, final String type, final String value) {
        if(StringUtils.isEmpty(key) || StringUtils.isEmpty(type))
            throw new IllegalArgumentException("unable to store empty values key=" + key + " type=" + type + " value=" + value);

        ContentValues values = new ContentValues();
        values.put(CLMN_TYPE, type);
        values.put(CLMN_VALUE, value);

        try {
            // Holding the lock across update, delete and insert stops two writers from both seeing
            // zero rows and inserting the key twice.
            synchronized (databaseWriteLocker) {
                int cnt = mDatabase.update(mTableName, values, CLMN_KEY+"=?", new String[]{key});
                if (cnt > 1) {
                    Logger.w("more then 1 record with key " + key);
                    mDatabase.delete(mTableName, CLMN_KEY + "=?", new String[]{key});
                    cnt = 0;
                }
                if (cnt == 0) {
                    values.put(CLMN_KEY, key);
                    mDatabase.insert(mTableName, null, values);
                }
            }
        } catch (Exception e){
            Logger.w("storing values error", e);
        }
    }

    private void createTable(String name)
    {
        try {
            // The key column has no uniqueness constraint, so duplicate rows can exist;
            // storeValueInBase merges them on the next write of that key.
            String cmd = "CREATE TABLE IF NOT EXISTS " + name + "(" +
                    CLMN_KEY + " VARCHAR, " +
                    CLMN_TYPE + " VARCHAR, " +
                    CLMN_VALUE + " VARCHAR" +
                    ")";

            Logger.i("Creating sqlite table: " + name);
            mDatabase.execSQL(cmd);
        } catch (Exception e) {
            Logger.w("Create SqlLitePersistentDictionary table error: " + name, e);
        }
    }

    /**
     * serialize turns null into null, so a null value is stored as SQL NULL.
     */
    private abstract class Serializer<T>{
        public String serialize(final T value){
            return value == null ? null : value.toString();
        }

        public abstract T parse(final String value) throws NumberFormatException;
    }

    /**
     * Each storage pairs one type tag with its parser and a key-to-value map; the constructor
     * accepts only the four tags defined above.
     */
    private class SingleTypeStorage<T>
    {
        private final Serializer<T> serializer;
        private final String typeName;
        private final Map<String, T> cache;

        public SingleTypeStorage(Serializer<T> serializer, String strType) {
            cache = new HashMap<>();
            if(serializer == null)
                throw new IllegalArgumentException("parser");
            if(StringUtils.isEmpty(strType))
                throw new IllegalArgumentException("strType");
            if(!INT_TYPE.equals(strType) && !BOOLEAN_TYPE.equals(strType) &&
                    !STRING_TYPE.equals(strType) && !LONG_TYPE.equals(strType)){
                throw new IllegalArgumentException("strType should be one of defined in SqlLitePersistentDictionary types");
            }
            this.serializer = serializer;
            typeName = strType;
        }

        public void clear(){
            cache.clear();
        }

        /**
         * Rows of other types are ignored, and a NumberFormatException from parse passes up to
         * fillStorages.
         */
        public void checkTypeAndAdd(String key, String strType, String value) throws NumberFormatException {
            if(StringUtils.isEmpty(key))
                throw new IllegalArgumentException(key);
            if(StringUtils.isEmpty(strType))
                throw new IllegalArgumentException(key);

            if(typeName.equals(strType)) {
                cache.put(key, serializer.parse(value));
            }
        }

        public T getValue(String key) {
            checkIsValidState();
            if(StringUtils.isEmpty(key))
                throw new IllegalArgumentException("empty key");

            // null is returned both for a missing key and for a key stored with a null value.
            return cache.containsKey(key) ? cache.get(key) : null;
        }

        public void putValue(String key, T value)
        {
            checkIsValidState();
            if(StringUtils.isEmpty(key))
                throw new IllegalArgumentException("empty key for value: " + value);

            // The cache is updated before the write, so reads see the new value even if the
            // database write fails later.
            cache.put(key, value);
            if(asynchSave)
                storeValueInBaseAsynch(key, typeName, serializer.serialize(value));
            else
                storeValueInBase(key, typeName, serializer.serialize(value));
        }

        public boolean containsKey(String key) {
            return cache.containsKey(key);
        }

        public void logAllValues() {
            Iterator<Map.Entry<String, T>> it = cache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, T> pairs = it.next();
                Logger.i("t: " + typeName + ", key: " + pairs.getKey() + ", val: " + pairs.getValue());
            }
        }
    }


}
