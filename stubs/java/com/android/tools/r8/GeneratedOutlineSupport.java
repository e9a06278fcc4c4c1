// Stand-in for com.android.tools.r8.GeneratedOutlineSupport, the class R8 writes when it outlines code that
// repeats across the app (no library has it). Each method does what its call sites need:
//   outline20()                                  developer-build StrictMode set-up (as DataAndFirewallScreenActivity
//                                                does inline under the same "developer" guard)
//   outline21(context, colorRes, theme, image)   tint an icon with a colour resource
//   outline22(context, drawableRes, theme, image) show a drawable resource
//   outline23(context, colorRes, theme, button)  set a radio button's text colour
//   outline24(prefs, key, value)                 store a string preference
package com.android.tools.r8;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.StrictMode;
import android.widget.ImageView;

import co.ceryle.radiorealbutton.RadioRealButton;

public final class GeneratedOutlineSupport {

    private GeneratedOutlineSupport() {
    }

    public static void outline20() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    public static void outline21(Context context, int colorRes, Resources.Theme theme, ImageView imageView) {
        imageView.setColorFilter(context.getResources().getColor(colorRes, theme));
    }

    public static void outline22(Context context, int drawableRes, Resources.Theme theme, ImageView imageView) {
        imageView.setImageDrawable(context.getResources().getDrawable(drawableRes, theme));
    }

    public static void outline23(Context context, int colorRes, Resources.Theme theme, RadioRealButton button) {
        button.setTextColor(context.getResources().getColor(colorRes, theme));
    }

    public static void outline24(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
