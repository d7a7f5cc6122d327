/*
 * A fragment with a single button that opens the phone dialer with a clinic number already filled
 * in. The branch and clinic ids come from the parent fragment. This means the fragment must be
 * hosted inside a parent that implements PhoneCallArgument, or the cast in the getters fails.
 */
package ru.jalnezo.simedpatientcommon.quicklyIntent;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;

public class PhoneCallFragment extends BaseFragment  implements PhoneCallArgument  {
    private Button telephone_call;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_phone_call;
    }

    @Override
    protected void initData(View view) {
    }

    @Override
    protected void initUI(View view) {
        telephone_call = view.findViewById(R.id.phone_call);
        telephone_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone;
                // Branch 0 uses the first line of the clinic_phones string resource. Any other
                // branch reads that branch's phone from the database for the current clinic.
                if (getBranch() == 0) {
                    phone = getContext().getResources().getString(R.string.clinic_phones).split("\n")[0];
                } else {
                    phone = new DBHelper(getContext()).ReadClinicBranch(getClinic(), getBranch()).phone;
                }
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // has to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                startActivity(intent);
            }
        });

    }

    @Override
    public int getBranch() {
        return ((PhoneCallArgument)getParentFragment()).getBranch();
    }

    @Override
    public int getClinic() {
        return ((PhoneCallArgument)getParentFragment()).getClinic();
    }
}
