/*
 * Defines four singleton subclasses of Sentinel, each built once in its own static initializer,
 * with Sentinel.INSTANCE aliasing First.INSTANCE.
 */
package melviza.core;

public abstract class Sentinel extends ValueBase {

    /** The first of the four; reading it loads Sentinel (see Defaults2). */
    public static final Sentinel INSTANCE = First.INSTANCE;

    /**
     * The int argument is ignored; both constructors end in ValueBase's super(0).
     */
    public Sentinel(int i) {
        this();
    }

    private Sentinel() {
        super(0);
    }

    public static final class First extends Sentinel {
        public static final First INSTANCE;

        /**
         * Private constructors limit each subclass to the single INSTANCE its static block
         * creates.
         */
        private First() {
            super(0);
        }

        static {
            INSTANCE = new First();
        }
    }

    public static final class Second extends Sentinel {
        public static final Second INSTANCE;

        private Second() {
            super(0);
        }

        static {
            INSTANCE = new Second();
        }
    }

    public static final class Third extends Sentinel {
        public static final Third INSTANCE;

        private Third() {
            super(0);
        }

        static {
            INSTANCE = new Third();
        }
    }

    public static final class Fourth extends Sentinel {
        public static final Fourth INSTANCE;

        private Fourth() {
            super(0);
        }

        static {
            INSTANCE = new Fourth();
        }
    }
}
