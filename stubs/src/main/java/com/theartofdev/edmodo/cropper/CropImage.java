// Replacement for Android Image Cropper: starts CropImageActivity with the crop options and reads its result back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE", EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        data.setExtrasClassLoader(ActivityResult.class.getClassLoader());
        return data.getParcelableExtra(EXTRA_RESULT);
    }

    /**
     * Options are only stored as intent extras. CropImageActivity here reads the crop shape,
     * aspect ratio and requested size, and ignores guidelines, flipping, rotation, scale type and
     * button title.
     */
    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        ActivityBuilder(Uri source) { this.source = source; }
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) { options.putString("guidelines", guidelines.name()); return this; }
        public ActivityBuilder setAllowFlipping(boolean allow) { options.putBoolean("allowFlipping", allow); return this; }
        public ActivityBuilder setAllowRotation(boolean allow) { options.putBoolean("allowRotation", allow); return this; }
        public ActivityBuilder setAspectRatio(int x, int y) { options.putInt("aspectX", x); options.putInt("aspectY", y); return this; }
        public ActivityBuilder setCropShape(CropImageView.CropShape shape) { options.putString("cropShape", shape.name()); return this; }
        public ActivityBuilder setScaleType(CropImageView.ScaleType type) { options.putString("scaleType", type.name()); return this; }
        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) { options.putCharSequence("cropButtonTitle", title); return this; }
        public ActivityBuilder setRequestedSize(int width, int height) { options.putInt("reqWidth", width); options.putInt("reqHeight", height); return this; }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).putExtra(EXTRA_SOURCE, source).putExtras(options);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Carries only the output Uri and the error, unlike the library's result, which also reports
     * the original Uri, crop points, crop rectangle and rotation.
     */
    public static final class ActivityResult implements Parcelable {
        private final Uri uri;
        private final Exception error;

        public ActivityResult(Uri uri, Exception error) { this.uri = uri; this.error = error; }
        public Uri getUri() { return uri; }
        public Exception getError() { return error; }

        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { dest.writeParcelable(uri, flags); dest.writeSerializable(error); }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in.readParcelable(Uri.class.getClassLoader()), (Exception) in.readSerializable());
            }
            @Override public ActivityResult[] newArray(int size) { return new ActivityResult[size]; }
        };
    }
}
