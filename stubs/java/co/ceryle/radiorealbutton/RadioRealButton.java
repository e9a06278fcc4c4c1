// Stand-in for RadioRealButton 2.x co.ceryle.radiorealbutton.RadioRealButton (library not served by any registry):
// one button of a RadioRealButtonGroup. A TextView, so a layout gives it android:text and an icon with
// android:drawableLeft/Top/Start...; setDrawableTint colours that icon.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RadioRealButton extends TextView {

    public RadioRealButton(Context context) {
        this(context, null);
    }

    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setDrawableTint(int color) {
        for (Drawable[] drawables : new Drawable[][]{getCompoundDrawables(), getCompoundDrawablesRelative()}) {
            for (Drawable d : drawables) {
                if (d != null) d.mutate().setTint(color);
            }
        }
        invalidate();
    }
}
