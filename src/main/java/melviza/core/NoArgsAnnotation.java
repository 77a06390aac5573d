/*
 * A shared instance representing an AnnotationMarker annotation with no members; it equals any
 * AnnotationMarker, hashes to 0 and prints as @ plus the interface name plus ().
 */
package melviza.core;

public final class NoArgsAnnotation implements AnnotationMarker {
    public static final NoArgsAnnotation INSTANCE = new NoArgsAnnotation();

    @Override
    public final Class annotationType() {
        return AnnotationMarker.class;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof AnnotationMarker;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "@" + AnnotationMarker.class.getName() + "()";
    }
}
