/**
 * Every test runs with Robolectric's native graphics: one graphics mode means one sandbox in the test JVM, and the
 * app's native library ("sqliteX") can be loaded by one sandbox only. It also draws real pixels for the screenshots.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.cyvodor.cairn;

import org.robolectric.annotation.GraphicsMode;
