/*
 * Builds the home screen by inflating the home_screen layout and, in the same call, replacing the
 * homeScreenFragment container's content with a new app.home.HomeFragment.
 */
package ru.norrirel.compasswidget.ui.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.norrirel.compasswidget.R;

/**
 * Shell fragment that inflates home_screen and puts app.home.HomeFragment, a
 * different class with the same simple name, into R.id.homeScreenFragment.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Log.d("HomeFragment", "lifecycle fragments HomeFragment onCreateView");
        View localView = inflater.inflate(R.layout.home_screen, container,false);

        // Uses the activity's fragment manager rather than the child manager, so the inner
        // fragment belongs to the activity, and a new instance replaces the old one on each
        // onCreateView.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.homeScreenFragment, new app.home.HomeFragment());
        // commit is asynchronous, so the inner fragment is added later on the main thread, after
        // this method returns.
        fragmentTransaction.commit();

        Log.d("HomeFragment", "lifecycle fragments HomeFragment onCreateView DONE");
        return localView;
    }

    @Override
    public void onDestroy() {
        Log.d("HomeFragment", "fragments HomeFragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("HomeFragment", "fragments HomeFragment onDestroyView");
        super.onDestroyView();
    }
}
