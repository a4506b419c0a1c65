// Replacement for Android Image Cropper: the option enums the crop builder takes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }
    public enum CropShape { RECTANGLE, OVAL }
    /**
     * Only FIT_CENTER exists here; the library also has CENTER, CENTER_CROP and CENTER_INSIDE.
     */
    public enum ScaleType { FIT_CENTER }
}
