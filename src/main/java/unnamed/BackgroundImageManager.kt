/*
 * Shows one picture from a fixed list of drawables as a window background and, when an ImageView
 * is given, inside that view too. The choice is kept in shared companion state, so repeated calls
 * reuse the same picture until a new one is picked. setNewBackgroundImage re-picks at random,
 * while setBackgroundImageIndex picks by position.
 */
package unnamed

import android.content.Context
import android.view.Window
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyvodor.cairn.R
import java.util.Random
import jp.wasabeef.glide.transformations.BlurTransformation

class BackgroundImageManager {
    companion object {
        val clearImages = listOf(
            R.drawable.onboarding_hiking,
            R.drawable.onboarding_climbing,
            R.drawable.onboarding_skiing,
            R.drawable.onboarding_horse,
            R.drawable.onboarding_running,
            R.drawable.onboarding_deja
        )

        // Uniformly picks a value between start and endInclusive
        fun IntRange.random(): Int = Random().nextInt((endInclusive + 1) - start) + start

        /**
         * Null until the first pick; setBackgroundImage fills it at random if it is still unset.
         */
        var clearImageResource: Int? = null
        var standardBlurRadius = 7
            private set
        var extraBlurryRadius = 25
            private set
        val noBlur = 0

        fun setBackgroundImageIndex(index: Int) {
            // An index at or past the list size is ignored and the previous choice stays; a
            // negative index must not be passed.
            if (index < clearImages.size) {
                clearImageResource = clearImages[index]
            }
        }

        fun setNewBackgroundImage(window: Window, image: ImageView?, context: Context, radius: Int) {
            // The indices are 0..5, so random calls nextInt((5 + 1) - 0) = nextInt(6), which gives
            // 0 to 5 inclusive.
            setBackgroundImageIndex(clearImages.indices.random())
            setBackgroundImage(window, image, context, radius)
        }

        fun setBackgroundImage(window: Window, image: ImageView?, context: Context, radius: Int) {
            if (clearImageResource == null) {
                clearImageResource = clearImages[clearImages.indices.random()]
            }
            val resource = clearImageResource

            // Glide loads and blurs the picture asynchronously; the second BlurTransformation
            // argument is its sampling factor.
            if (radius > 0 && image != null) {
                Glide.with(context)
                    .load(resource)
                    .apply(RequestOptions.bitmapTransform(BlurTransformation(radius, 10)))
                    .into(image);
            }

            // A radius of zero sets the picture directly, and a negative radius leaves the view
            // unchanged; the window background below is set either way.
            if (radius == 0 && image != null && resource != null) {
                image.setImageResource(resource)
            }
            if (resource != null) window.setBackgroundDrawableResource(resource)
        }
    }
}
