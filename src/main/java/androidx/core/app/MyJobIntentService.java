package androidx.core.app;

/**
 * The app's base for its JobIntentServices. It lives in androidx.core.app to reach the
 * package-private dequeueWork: on API 26+ the platform can throw a SecurityException there when
 * the job was already stopped ("Caller no longer running"), which would crash the work thread.
 * Such a work item is dropped instead. Subclasses use the JobIntentService API unchanged:
 * JobIntentService.enqueueWork and onHandleWork.
 */
public abstract class MyJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
