/*
 * Abstract base for fragments that show a list of BranchDataModel items in a RecyclerView. The
 * data flows in through setRVData, which asks the subclass for an adapter via getRVAdapter and
 * installs it. A ClinicsPresenter, when a subclass has set one, can be asked to refresh that data.
 * List clicks are forwarded to the subclass's onRVItemClick. The host activity must implement
 * IFragmentChangingObserver, and showPreFragment uses it to navigate once a SelectUserFragment
 * dialog moves on.
 */
package ru.jalnezo.simedpatientcommon.clinics.baseFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.clinics.ClinicsPresenter;
import ru.jalnezo.simedpatientcommon.clinics.IBaseClinicsView;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.profile.SelectUserFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;

public abstract class BaseClinicsFragment extends BaseFragment implements AdapterView.OnItemClickListener, IBaseClinicsView.ICommonClinicsView {
    /**
     * Non-null only between onAttach and onDetach; showPreFragment's callback dereferences it.
     */
    protected IFragmentChangingObserver mListener;
    /**
     * Not assigned here; setRVData dereferences it, so a subclass must set it before any data
     * arrives.
     */
    protected RecyclerView recyclerView;
    protected String TAG = "ClinicsFragment";
    protected ClinicsPresenter mPresenter;
    /**
     * Called on every setRVData with a list that is never null.
     */
    public abstract RecyclerView.Adapter getRVAdapter(List<BranchDataModel> branches);


    public BaseClinicsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing until a subclass has assigned mPresenter.
     */
    public void UpdateRVData() {
        if (mPresenter != null) {
            mPresenter.updateRVData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later at the first navigation call.
        if (context instanceof IFragmentChangingObserver) mListener = (IFragmentChangingObserver) context;
        else
            throw new RuntimeException(context.toString() + " must implement IFragmentChangingObserver");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        onRVItemClick(adapterView, view, i, l);
    }

    public abstract void onRVItemClick(AdapterView<?> adapterView, View view, int i, long l);

    @Override
    public void setRVData(List<BranchDataModel> data) {
        // A null list is replaced by an empty one, so subclass adapters always receive a list and
        // the view shows no rows.
        RecyclerView.Adapter adapter =
                getRVAdapter(
                        data == null ? new ArrayList<BranchDataModel>() : data
                );

        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the SelectUserFragment dialog first; only when the dialog calls startNextFragment does
     * the target fragment go to ChangeFragment with TAG and true.
     */
    protected void showPreFragment(final Fragment fragment) {
        SelectUserFragment selectUserFragment = new SelectUserFragment();
        selectUserFragment.setNextFragment(new NextFragment() {
            @Override
            public void startNextFragment() {
                mListener.ChangeFragment(fragment,
                        TAG, true);
            }
        });
        // getActivity() is non-null only while attached, so this must be called from an attached
        // fragment.
        selectUserFragment.show(getActivity().getSupportFragmentManager(), TAG);
    }

}
