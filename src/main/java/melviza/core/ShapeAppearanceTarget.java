/*
 * Declares one setter through which an implementing object receives a ShapeAppearanceModel.
 */
package melviza.core;

public interface ShapeAppearanceTarget {
    void setShapeAppearanceModel(ShapeAppearanceModel model);
}
