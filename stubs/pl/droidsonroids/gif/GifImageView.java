// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif is served, but it decodes GIFs in a native
// library that does not load on the JVM), not the real library. A GIF resource is decoded with the platform's
// ImageDecoder (Android 9+) and animated; anything else is shown as a plain image.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
                setImageDrawable(drawable);
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                return;
            } catch (Exception e) {
                // not decodable as an animated image: shown as a plain one below
            }
        }
        super.setImageResource(resId);
    }
}
