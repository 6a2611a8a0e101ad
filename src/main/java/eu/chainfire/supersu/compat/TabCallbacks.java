/*
 * Lets a client observe tab selection and fragment creation, and supply cached fragments by tab
 * position.
 */
package eu.chainfire.supersu.compat;

public interface TabCallbacks {
    public abstract void onTabSelected(int position);
    public abstract void onFragmentInstantiated(int position, Object fragment);
    public abstract Object getCachedFragment(int position);
}
