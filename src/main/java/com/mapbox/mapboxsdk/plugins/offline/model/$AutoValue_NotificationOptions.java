/*
 * Holds six notification settings as an immutable value, built through a Builder that takes the
 * settings one at a time and checks them all in build(). The constructor and the Builder setters
 * both reject null for the four strings, so every accessor on a built instance returns a non-null
 * string. equals and hashCode use all six fields, so two instances with the same settings can
 * stand in for each other as map keys or set members. build() passes the collected values to
 * AutoValue_NotificationOptions, which extends this class and adds parcel support.
 */
package com.mapbox.mapboxsdk.plugins.offline.model;

abstract class $AutoValue_NotificationOptions extends NotificationOptions {

  private final int smallIconRes;
  private final String returnActivity;
  private final String contentTitle;
  private final String contentText;
  private final String cancelText;
  private final boolean requestMapSnapshot;

  $AutoValue_NotificationOptions(
      int smallIconRes,
      String returnActivity,
      String contentTitle,
      String contentText,
      String cancelText,
      boolean requestMapSnapshot) {
    this.smallIconRes = smallIconRes;
    // The null checks run in field order, so when several strings are null the exception names the
    // first one, returnActivity before contentTitle.
    if (returnActivity == null) {
      throw new NullPointerException("Null returnActivity");
    }
    this.returnActivity = returnActivity;
    if (contentTitle == null) {
      throw new NullPointerException("Null contentTitle");
    }
    this.contentTitle = contentTitle;
    if (contentText == null) {
      throw new NullPointerException("Null contentText");
    }
    this.contentText = contentText;
    if (cancelText == null) {
      throw new NullPointerException("Null cancelText");
    }
    this.cancelText = cancelText;
    this.requestMapSnapshot = requestMapSnapshot;
  }

  @Override
  public int smallIconRes() {
    return smallIconRes;
  }

  @Override
  String returnActivity() {
    return returnActivity;
  }

  @Override
  public String contentTitle() {
    return contentTitle;
  }

  @Override
  public String contentText() {
    return contentText;
  }

  @Override
  public String cancelText() {
    return cancelText;
  }

  @Override
  public boolean requestMapSnapshot() {
    return requestMapSnapshot;
  }

  @Override
  public String toString() {
    return "NotificationOptions{"
        + "smallIconRes=" + smallIconRes + ", "
        + "returnActivity=" + returnActivity + ", "
        + "contentTitle=" + contentTitle + ", "
        + "contentText=" + contentText + ", "
        + "cancelText=" + cancelText + ", "
        + "requestMapSnapshot=" + requestMapSnapshot
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any NotificationOptions is accepted, not only this class, and the other side is read through
    // its accessors; the strings here are never null, so equals needs no null guards.
    if (o instanceof NotificationOptions) {
      NotificationOptions that = (NotificationOptions) o;
      return (this.smallIconRes == that.smallIconRes())
           && (this.returnActivity.equals(that.returnActivity()))
           && (this.contentTitle.equals(that.contentTitle()))
           && (this.contentText.equals(that.contentText()))
           && (this.cancelText.equals(that.cancelText()))
           && (this.requestMapSnapshot == that.requestMapSnapshot());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and then XORs in one field, so field order
    // changes the result; for example the first step gives 1 * 1000003 = 1000003, and XOR with a
    // smallIconRes of 5 gives 1000006.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= smallIconRes;
    h$ *= 1000003;
    h$ ^= returnActivity.hashCode();
    h$ *= 1000003;
    h$ ^= contentTitle.hashCode();
    h$ *= 1000003;
    h$ ^= contentText.hashCode();
    h$ *= 1000003;
    h$ ^= cancelText.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= requestMapSnapshot ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends NotificationOptions.Builder {
    /**
     * Boxed types let null mean the setter was never called, and build() relies on that; a
     * primitive int or boolean would default to 0 or false and pass the checks unnoticed.
     */
    private Integer smallIconRes;
    private String returnActivity;
    private String contentTitle;
    private String contentText;
    private String cancelText;
    private Boolean requestMapSnapshot;
    Builder() {
    }
    @Override
    public NotificationOptions.Builder smallIconRes(int smallIconRes) {
      this.smallIconRes = smallIconRes;
      return this;
    }
    @Override
    public NotificationOptions.Builder returnActivity(String returnActivity) {
      if (returnActivity == null) {
        throw new NullPointerException("Null returnActivity");
      }
      this.returnActivity = returnActivity;
      return this;
    }
    @Override
    public NotificationOptions.Builder contentTitle(String contentTitle) {
      if (contentTitle == null) {
        throw new NullPointerException("Null contentTitle");
      }
      this.contentTitle = contentTitle;
      return this;
    }
    @Override
    public NotificationOptions.Builder contentText(String contentText) {
      if (contentText == null) {
        throw new NullPointerException("Null contentText");
      }
      this.contentText = contentText;
      return this;
    }
    @Override
    public NotificationOptions.Builder cancelText(String cancelText) {
      if (cancelText == null) {
        throw new NullPointerException("Null cancelText");
      }
      this.cancelText = cancelText;
      return this;
    }
    @Override
    public NotificationOptions.Builder requestMapSnapshot(boolean requestMapSnapshot) {
      this.requestMapSnapshot = requestMapSnapshot;
      return this;
    }
    @Override
    public NotificationOptions build() {
      // The name of every unset property is collected before failing, so one exception reports
      // them all, for example "Missing required properties: contentTitle cancelText" when those
      // two setters were skipped.
      String missing = "";
      if (smallIconRes == null) {
        missing += " smallIconRes";
      }
      if (returnActivity == null) {
        missing += " returnActivity";
      }
      if (contentTitle == null) {
        missing += " contentTitle";
      }
      if (contentText == null) {
        missing += " contentText";
      }
      if (cancelText == null) {
        missing += " cancelText";
      }
      if (requestMapSnapshot == null) {
        missing += " requestMapSnapshot";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing smallIconRes and requestMapSnapshot here cannot fail, because the checks above
      // have already thrown if either is null.
      return new AutoValue_NotificationOptions(
          this.smallIconRes,
          this.returnActivity,
          this.contentTitle,
          this.contentText,
          this.cancelText,
          this.requestMapSnapshot);
    }
  }

}
