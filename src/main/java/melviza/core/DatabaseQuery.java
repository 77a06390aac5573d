/*
 * Lists the _id of each event row whose context_id is the id of a named context, as GuardedWork
 * that EventDatabase.inTransaction can run. The switch has only a default branch, so every kind
 * runs this query.
 */
package melviza.core;

import android.database.Cursor;

import java.util.ArrayList;

/** Queries of the event store, chosen by kind: 0 lists the ids of a context's events. */
public final class DatabaseQuery implements GuardedWork {
    public final int kind;

    public final EventDatabase store;

    public final EventContext key;

    public DatabaseQuery(int kind, EventDatabase store, EventContext key) {
        this.kind = kind;
        this.store = store;
        this.key = key;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            default: {
                ArrayList ids = new ArrayList();
                // The context is looked up by name first; an unknown context gives an empty list,
                // not null.
                Long contextId = EventDatabase.findContextId(this.store.getDatabase(), this.key);
                if (contextId == null) {
                    return ids;
                }
                // The context id is passed as a bound argument in text form.
                Cursor cursor = this.store.getDatabase().rawQuery("SELECT _id FROM events WHERE context_id = ?", new String[] {contextId.toString()});
                try {
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getLong(0));
                    }
                } finally {
                    // Closing in finally keeps the cursor from staying open when a read throws.
                    cursor.close();
                }
                // The ids are boxed Longs in the order the cursor returned them.
                return ids;
            }
        }
    }
}
