// Stand-in for co.ceryle.radiorealbutton.BackgroundHelper (RadioRealButton library, not served by any registry).
// The app calls it only to make a Volley request queue, so that is what it does.
package co.ceryle.radiorealbutton;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BackgroundHelper {

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }
}
