/*
 * Builds an AndromedaServicesFragment, returned as a ClinicServicesFragment, through a static
 * factory that packs the clinic, doctor and branch ids into its argument bundle under fixed keys
 * before returning it.
 */
package ru.jalnezo.simedpatientcommon;

import android.os.Bundle;

import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicServicesFragment;

public class AndromedaServicesFragment extends ClinicServicesFragment {

    public static ClinicServicesFragment newInstance(int clinicId, int doctorId, int branchId) {
        AndromedaServicesFragment fragment = new AndromedaServicesFragment();
        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_doctorId", doctorId);
        args.putInt("arg_branchId", branchId);
        fragment.setArguments(args);
        return fragment;
    }


}
