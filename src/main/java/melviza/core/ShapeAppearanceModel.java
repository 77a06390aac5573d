package melviza.core;

/** The shape of a view's corners and edges. */
public final class ShapeAppearanceModel {
}
