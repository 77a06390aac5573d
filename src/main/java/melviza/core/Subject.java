package melviza.core;

/** What a select clause works on. */
public interface Subject {
}
