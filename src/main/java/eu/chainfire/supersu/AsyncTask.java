package eu.chainfire.supersu;

/**
 * The app's own AsyncTask base. Application loads it by name at start, so its static state is set
 * up on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
