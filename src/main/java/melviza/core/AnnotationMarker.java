package melviza.core;

/** An annotation with no members. */
public @interface AnnotationMarker {
}
