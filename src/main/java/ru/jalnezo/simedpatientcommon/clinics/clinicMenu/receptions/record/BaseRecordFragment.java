/*
 * Base for the booking-chain screens. On attach it requires the host activity to implement both
 * IRecordChainListener and IMainActivity, and keeps the host under both types for subclasses to
 * call.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.profile.fragments.SetIdentityDocumentObserver;

public abstract class BaseRecordFragment extends SetIdentityDocumentObserver implements IRecordChainElement {

    protected IRecordChainListener mRecordChainListener;
    protected IMainActivity mMainActivity;

    /**
     * Hands the back press to the host activity; getActivity() is null once the fragment is
     * detached.
     */
    public void onBackPressed() {
        getActivity().onBackPressed();
    }

    /**
     * A host lacking either interface throws a RuntimeException as soon as the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IRecordChainListener) {
            this.mRecordChainListener = (IRecordChainListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IRecordChainListener");
        }
        if (context instanceof IMainActivity) {
            this.mMainActivity = (IMainActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IMainActivity");
        }
    }

    /**
     * Empty, so chain screens ignore identity-document readiness unless they override it.
     */
    @Override
    protected void onIdentityDocumentsReady() {

    }
}
