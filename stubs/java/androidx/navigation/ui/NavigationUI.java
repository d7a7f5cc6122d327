/* Stand-in for androidx.navigation:navigation-ui, which is not served here: the members the app calls, doing the
 * same work (top-level destinations, action-bar title and up button, drawer on navigate-up). */
package androidx.navigation.ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

public final class NavigationUI {
    private NavigationUI() {
    }

    /** The action bar shows each destination's label, and an up arrow away from the top-level destinations. */
    public static void setupActionBarWithNavController(AppCompatActivity activity, NavController navController,
                                                       AppBarConfiguration configuration) {
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar == null) return;
            // The label is set as written, while navigation-ui fills its {argument} placeholders
            // from the destination's arguments and shows a drawer icon at top level.
            if (destination.getLabel() != null) actionBar.setTitle(destination.getLabel());
            actionBar.setDisplayHomeAsUpEnabled(!isTopLevel(destination, configuration));
        });
    }

    /** On a top-level destination opens the drawer, elsewhere goes up. */
    public static boolean navigateUp(NavController navController, AppBarConfiguration configuration) {
        NavDestination current = navController.getCurrentDestination();
        if (current != null && isTopLevel(current, configuration) && configuration.getOpenableLayout() != null) {
            configuration.getOpenableLayout().open();
            return true;
        }
        return navController.navigateUp();
    }

    private static boolean isTopLevel(NavDestination destination, AppBarConfiguration configuration) {
        return configuration.getTopLevelDestinations().contains(destination.getId());
    }
}
