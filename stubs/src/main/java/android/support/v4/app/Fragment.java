// Stand-in for the Android support library's android.support.v4.app.Fragment (not served by any
// registry): a framework fragment; its fragment manager is reached through requireFragmentManager().
package android.support.v4.app;

public class Fragment extends android.app.Fragment {

    public FragmentManager requireFragmentManager() {
        android.app.FragmentManager fm = getFragmentManager();
        if (fm == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        return new FragmentManager(fm);
    }
}
