/*
 * Runs one of two database jobs for an EventContext, picked by kind. Kind 0 reports whether any
 * event row refers to the context, and every other kind passes a DatabaseQuery to the store's
 * inTransaction and returns the result as an Iterable. The store is read from StoreHolder.instance
 * and cast to EventDatabase on each call to execute.
 */
package melviza.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class EventContextTask implements GuardedWork {
    public final int kind;
    public final StoreHolder store;
    public final EventContext key;

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0: {
                EventContext key = this.key;
                EventDatabase dataStore = (EventDatabase) this.store.instance;
                SQLiteDatabase database = dataStore.getDatabase();
                // The id lookup and the event probe share one transaction;
                // setTransactionSuccessful is reached only if neither throws, and endTransaction
                // runs either way.
                database.beginTransaction();
                Boolean result;
                try {
                    Long v = EventDatabase.findContextId(database, key);
                    // unknown context -> false, known but no usage -> false
                    if (v == null) {
                        result = Boolean.FALSE;
                    } else {
                        Cursor cursor = dataStore.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[] {v.toString()});
                        try {
                            // With LIMIT 1 the cursor has at most one row, so moveToNext is true
                            // exactly when some event uses this context id.
                            result = cursor.moveToNext();
                        } finally {
                            cursor.close();
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return result;
            }
            default: {
                EventDatabase dataStore = (EventDatabase) this.store.instance;
                // Every kind other than 0 takes this branch.
                return (Iterable) dataStore.inTransaction(new DatabaseQuery(0, dataStore, this.key));
            }
        }
    }

    public EventContextTask(StoreHolder store, EventContext key, int kind) {
        this.kind = kind;
        this.store = store;
        this.key = key;
    }
}
