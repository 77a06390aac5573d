package melviza.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The event store: events reference their context by id. */
public abstract class EventDatabase {
    public abstract SQLiteDatabase getDatabase();

    /** Runs the work in one transaction and returns its result. */
    public abstract Object inTransaction(GuardedWork work);

    /** The id of the context, or null when the store does not know it. */
    public static Long findContextId(SQLiteDatabase database, EventContext context) {
        // The name is bound as an argument, never spliced into the SQL.
        Cursor cursor = database.rawQuery("SELECT _id FROM contexts WHERE name = ?", new String[] {context.name});
        try {
            // When names repeat, only the first row counts. No row gives null, and the cursor is
            // closed either way.
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
