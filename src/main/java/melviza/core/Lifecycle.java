/*
 * Declares three calls, begin, end and reset, and gives them no behaviour.
 */
package melviza.core;

public interface Lifecycle {
    void begin();
    void end();
    void reset();
}
