package android.support.v4.content;

import android.content.Context;

/**
 * Bridge for ormlite-android's com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader,
 * which was compiled against the old support library (this class is its only reference to it).
 * What Jetifier would do in a Gradle build: point it at the androidx loader.
 */
public abstract class AsyncTaskLoader<D> extends androidx.loader.content.AsyncTaskLoader<D> {
    public AsyncTaskLoader(Context context) {
        super(context);
    }
}
