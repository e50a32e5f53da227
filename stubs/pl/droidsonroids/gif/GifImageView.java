/*
 * Stand-in for GifImageView of the android-gif-drawable library, whose native GIF decoder cannot
 * load under Robolectric: a plain ImageView that shows the image it is given.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
