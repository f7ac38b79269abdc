/*
 * Generic row model: each instance holds its column values, and static finders map a model class
 * to its table and database. Every query, count and save first goes through database(). That
 * method picks the database from DBContext and creates the table from propertyNamesAndTypes() once
 * per open database. Finders build a new instance for each cursor row and copy every column with
 * its stored type. Saves insert, or replace by the unique oid.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.table.DatabaseTable;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A row of a model's table: values keyed by column. The table is named by the model's
 * {@link DatabaseTable}, lives in the database its {@link DBContext} names (the event's when none)
 * and is created from {@link #propertyNamesAndTypes()} when missing.
 */
public class SyncObject {

    /**
     * The tables already made sure of, per open database: a replaced database file opens as a new
     * instance and is checked again.
     */
    private static final Map<SQLiteDatabase, Set<String>> CHECKED_TABLES = new WeakHashMap<>();

    /**
     * Keyed by column name. A column never put or read is absent and reads as null.
     */
    private final ContentValues values = new ContentValues();

    public String getOid() {
        return getAsString("oid");
    }

    public void setOid(String oid) {
        put("oid", oid);
    }

    /**
     * Non-text values read from the database come back in string form. For example, an INTEGER 5
     * gives "5".
     */
    public String getAsString(String column) {
        return values.getAsString(column);
    }

    public void put(String column, String value) {
        values.put(column, value);
    }

    /**
     * Columns and their value types; subclasses add theirs after these base columns.
     */
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Insertion order is kept, so CREATE TABLE lists oid and updated_at first, then the
        // subclass's columns.
        LinkedHashMap<String, Class<?>> properties = new LinkedHashMap<>();
        properties.put("oid", String.class);
        properties.put("updated_at", String.class);
        return properties;
    }

    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Null for a name that is not a column. Each call builds the map anew.
     */
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Puts the text of each key of {@code json} that is a column ("oid" included).
     */
    public void putAll(JSONObject json) throws JSONException {
        // Keys that are not columns are skipped. A JSON null is stored as null, and any other
        // value as its text, e.g. 42 as "42".
        Set<String> columns = propertyNames();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (columns.contains(key)) {
                put(key, json.isNull(key) ? null : json.getString(key));
            }
        }
    }

    /**
     * Inserts the row, or replaces the row with the same oid, with updated_at set to
     * {@code updatedAt}.
     *
     * @return the row id, -1 on failure
     */
    public long saveWithUpdatedAt(Date updatedAt) {
        // Any updated_at already set is overwritten with this save's time.
        put("updated_at", DateUtility.formatDatetimeForRESTURL(updatedAt));
        // CONFLICT_REPLACE acts on the UNIQUE oid. A second save with the same oid deletes the old
        // row and inserts this one, so columns absent from values end up null.
        return database(this).insertWithOnConflict(tableName(getClass()), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Each column is copied with its SQLite type, so numbers and blobs keep their kind. Text falls
     * to the default branch.
     */
    private void readRow(Cursor cursor) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(column);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                default:
                    values.put(column, cursor.getString(i));
            }
        }
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> cls, String selection, String... selectionArgs) {
        // Limit "1" returns at most one row. With no match the result is null.
        List<T> found = findByCriteria(false, cls, selection, selectionArgs, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> cls, String column, String value) {
        // The value is bound as a query argument, while the column name goes into the SQL text as
        // given.
        return findFirstByCriteria(cls, column + " = ?", value);
    }

    /**
     * The rows whose {@code column} is one of {@code columnValues}.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String column, Collection<String> columnValues) {
        // One ? is added per value, so three values give "IN (?,?,?)". An empty collection gives
        // "IN ()", which SQLite accepts and which matches no rows.
        String placeholders = TextUtils.join(",", Collections.nCopies(columnValues.size(), "?"));
        return findByCriteria(false, cls, column + " IN (" + placeholders + ")",
                columnValues.toArray(new String[0]), null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> cls, String selection,
            String[] selectionArgs, String orderBy, String limit) {
        // A throwaway instance lets database() read the class's DBContext and columns, creating
        // the table first when missing.
        SQLiteDatabase db = database(newInstance(cls));
        List<T> found = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = db.query(distinct, tableName(cls), null, selection, selectionArgs, null, null,
                orderBy, limit)) {
            while (cursor.moveToNext()) {
                T item = newInstance(cls);
                ((SyncObject) item).readRow(cursor);
                found.add(item);
            }
        }
        return found;
    }

    public static long getCount(Class<? extends SyncObject> cls) {
        // A null selection counts every row. The cast selects the varargs overload with a null
        // array.
        return getCount(cls, null, (String[]) null);
    }

    public static long getCount(Class<? extends SyncObject> cls, String selection, String... selectionArgs) {
        return DatabaseUtils.queryNumEntries(database(newInstance(cls)), tableName(cls), selection, selectionArgs);
    }

    private static String tableName(Class<?> cls) {
        // Walks up the superclasses, so a class without its own DatabaseTable uses its nearest
        // ancestor's table.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            DatabaseTable table = c.getAnnotation(DatabaseTable.class);
            if (table != null) {
                return table.tableName();
            }
        }
        throw new IllegalArgumentException(cls.getName() + " names no table");
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            // Needs a no-argument constructor. Any reflective failure becomes an
            // IllegalStateException.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
    }

    /**
     * The model's database, with the model's table created when missing.
     */
    private static SQLiteDatabase database(SyncObject model) {
        // A model class without DBContext uses the event database.
        DBContext context = model.getClass().getAnnotation(DBContext.class);
        SQLiteDatabase db = StorageManager.getInstance().getDatabaseQueryHelper()
                .getDatabase(context == null ? DBContext.DBContextType.EVENT : context.value());
        String table = tableName(model.getClass());
        // The map and its sets are shared by every caller, so checks and creates run one at a
        // time. Entries are weakly keyed by the database instance.
        synchronized (CHECKED_TABLES) {
            Set<String> checked = CHECKED_TABLES.computeIfAbsent(db, key -> new HashSet<>());
            if (!checked.contains(table)) {
                List<String> columns = new ArrayList<>();
                for (Map.Entry<String, Class<?>> property : model.propertyNamesAndTypes().entrySet()) {
                    // For example, Attendee gives "oid TEXT UNIQUE, updated_at TEXT, first_name
                    // TEXT, …".
                    columns.add(property.getKey() + " " + sqlType(property.getValue())
                            + ("oid".equals(property.getKey()) ? " UNIQUE" : ""));
                }
                // IF NOT EXISTS leaves an existing table as it is, so columns added to
                // propertyNamesAndTypes later are not added to that table.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + TextUtils.join(", ", columns) + ")");
                // The table is marked only after execSQL returns, so a failed create is tried
                // again on the next call.
                checked.add(table);
            }
        }
        return db;
    }

    private static String sqlType(Class<?> type) {
        // Integer, Long and Boolean map to INTEGER, Double to REAL, and any other type, String
        // included, to TEXT.
        if (type == Integer.class || type == Long.class || type == Boolean.class) {
            return "INTEGER";
        }
        return type == Double.class ? "REAL" : "TEXT";
    }
}
