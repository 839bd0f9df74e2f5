// Stand-in for the Android support library's android.support.v4.app.FragmentManager (not served by
// any registry): the members the app calls, done by the framework fragment manager.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment f = fm.findFragmentByTag(tag);
        return f instanceof Fragment ? (Fragment) f : null;
    }
}
