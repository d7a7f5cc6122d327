/*
 * Hosts a bottom navigation that swaps the activity's content container between the FAQ list and
 * the problems list. initData shows the FAQ screen first, and each tab selection replaces the
 * container with a new fragment instance. Both paths use the activity's fragment manager, so the
 * tabs and the initial screen replace one another in the same container.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq;

import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsFragment;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

public class FragmentProblemsMenu extends BaseFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_problems_menu;
    }

    @Override
    protected void initUI(View view) {

    }

    @Override
    protected void initData(View view) {
        BottomNavigationView navView = view.findViewById(R.id.nav_view_problems);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The FAQ screen opens at once on load, without waiting for a tab selection.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, new FAQFragment()).commit();
    }


    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // A transaction is started on every selection; for an unknown item it is left
            // uncommitted, and returning false tells the view not to mark that item selected.
            FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
            int itemId = item.getItemId();
            // Reselecting a tab still creates a new fragment, so the FAQ request runs again.
            if (itemId == R.id.nav_frequent) {
                fragmentManager.replace(R.id.content, new FAQFragment()).commit();
                return true;
            }
            if (itemId == R.id.nav_problem) {
                fragmentManager.replace(R.id.content, new ProblemsFragment()).commit();
                return true;
            }
            return false;
        }
    };
}
