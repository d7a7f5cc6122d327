/*
 * Gives every fragment the same view-creation sequence, so subclasses supply only the layout and
 * two setup hooks.
 */
package ru.jalnezo.simedpatientcommon.core.basicComponents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Базовый фрагмент: разворачивает разметку getLayoutId(), затем настраивает представления
 * (initUI) и заполняет их данными (initData).
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();

    protected abstract void initUI(View view);

    protected abstract void initData(View view);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing the container with attachToRoot false lets the layout's root parameters resolve,
        // while the fragment manager attaches the view itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initUI(view);
        // Runs after initUI, so data goes into views that are already set up.
        initData(view);
        return view;
    }
}
