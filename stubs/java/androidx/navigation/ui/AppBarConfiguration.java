/* Stand-in for androidx.navigation:navigation-ui, which is not served here: the members the app calls, doing the
 * same work (top-level destinations, action-bar title and up button, drawer on navigate-up). */
package androidx.navigation.ui;

import androidx.customview.widget.Openable;

import java.util.HashSet;
import java.util.Set;

public final class AppBarConfiguration {
    private final Set<Integer> topLevelDestinations;
    private final Openable openableLayout;

    private AppBarConfiguration(Set<Integer> topLevelDestinations, Openable openableLayout) {
        this.topLevelDestinations = topLevelDestinations;
        this.openableLayout = openableLayout;
    }

    public Set<Integer> getTopLevelDestinations() { return topLevelDestinations; }

    public Openable getOpenableLayout() { return openableLayout; }

    public static final class Builder {
        private final Set<Integer> topLevelDestinations = new HashSet<>();
        private Openable openableLayout;

        public Builder(int... topLevelDestinationIds) {
            for (int id : topLevelDestinationIds) topLevelDestinations.add(id);
        }

        public Builder setOpenableLayout(Openable layout) {
            openableLayout = layout;
            return this;
        }

        public AppBarConfiguration build() {
            return new AppBarConfiguration(topLevelDestinations, openableLayout);
        }
    }
}
