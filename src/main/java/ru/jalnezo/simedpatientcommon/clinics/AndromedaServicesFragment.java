/*
 * Factory for a clinic services fragment that stores the clinic, doctor and branch ids in its
 * argument bundle.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import android.os.Bundle;

import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicServicesFragment;

public class AndromedaServicesFragment extends ClinicServicesFragment {
    public static ClinicServicesFragment newInstance(int clinicId, int doctorId, int branchId) {

        // The instance created is the AndromedaServicesFragment from the root package, not this
        // class, and it is returned as ClinicServicesFragment.
        ClinicServicesFragment fragment = new ru.jalnezo.simedpatientcommon.AndromedaServicesFragment();
        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_doctorId", doctorId);
        args.putInt("arg_branchId", branchId);
        fragment.setArguments(args);
        return fragment;
    }
}
