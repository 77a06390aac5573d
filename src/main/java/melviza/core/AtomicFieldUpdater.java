package melviza.core;

public final class AtomicFieldUpdater extends TomlStrings {
            /**
             * Plain field writes, with no lock and no compare.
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
        public final boolean casWaiter(Sync sync, Completion cmp, Completion val) {
            // Compare-and-set done under the sync object's monitor, shared by all three
            // operations; the match is by reference, not equals.
            synchronized(sync) {
                if (sync.completion!=cmp) return false;
                sync.completion=val;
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
        public final boolean casNext(Sync sync, WaiterNode cmp, WaiterNode val) {
                synchronized(sync) {
                    if (sync.waiters!=cmp) return false;
                    sync.waiters=val;
                }
                return true;
            }
}
