package melviza.core;

/** The suspending call a continuation resumes. */
public interface SuspendTarget {
    Object invoke(Object receiver, Object continuation);
}
