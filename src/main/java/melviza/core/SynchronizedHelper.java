/*
 * Compare-and-set helpers for a Sync object's listeners, value and waiters, done by locking on the
 * Sync rather than with atomic instructions. The class also has plain setters for a waiter node's
 * next link and thread. Each cas method replaces the field only if it still holds the expected
 * reference, compared by identity, and returns false otherwise.
 */
package melviza.core;

public final class SynchronizedHelper extends TomlStrings {
            /**
             * The node setters write without taking any lock.
             */
            @Override
            public final void setNext( WaiterNode node, WaiterNode newNext) {
                node.next=newNext;
            }
             @Override
            public final void setThread(WaiterNode node, Thread newThread) {
                    node.thread=newThread;
                }

        @Override
        public final boolean casListeners(Sync sync, ListenerNode cmp, ListenerNode val) {
            synchronized(sync) {
                if (sync.listeners!=cmp) return false;
                sync.listeners=val;
            }
            return true;
        }

        @Override
        public final boolean casValue(Sync sync, Object cmp, Object val) {
                synchronized(sync) {
                    if (sync.value!=cmp) return false;
                    sync.value=val;
                }
                return true;
            }
            @Override
        public final boolean casWaiters(Sync sync, WaiterNode cmp, WaiterNode val) {
                synchronized(sync) {
                    if (sync.waiters!=cmp) return false;
                    sync.waiters=val;
                }
                return true;
            }
}
