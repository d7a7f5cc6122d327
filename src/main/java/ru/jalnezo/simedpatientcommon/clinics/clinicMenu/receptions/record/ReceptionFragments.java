/*
 * Maps the booking state held in ReceptionRecordViewModel to the screen for the next unfilled
 * step. getReceptionFragment checks the doctor, then the worker, then a date with at least one
 * time cell, then the services or the no-services flag. It returns the screen for the first
 * missing one and ends at the confirmation screen. Without a chosen doctor it falls back to the
 * clinic's doctor list or a branch worker list, and with no view model it shows the doctor list
 * for medorgId 0. The other static methods only construct the single fragments.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection.DateTimeSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionBranchFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionFragment;

/**
 * Ids count as chosen only when above zero, which matches the -1 the view model stores for none.
 * Example: doctorId 7, workerId 12, a date, one time cell, no services and noServicesFlag false
 * give ServiceSelectionFragment; with the flag true the result is RecordConfirmationFragment. The
 * flag's value is unboxed, so it must never be null; the view model's init sets it to false.
 */
public class ReceptionFragments {

    public static DateTimeSelectionFragment getDateTimeSelectionFragment() {
        return new DateTimeSelectionFragment();
    }

    /**
     * newInstance carries the medorgId into the fragment, and the chain passes 0 when no clinic is
     * known.
     */
    public static DoctorSelectionFragment getDoctorSelectionFragment(int medorgId) {
        return DoctorSelectionFragment.newInstance(medorgId);
    }

    public static WorkerSelectionFragment getWorkerSelectionFragment() {
        return new WorkerSelectionFragment();
    }

    /**
     * newInstance carries the branch id into the fragment; the chain passes 0 when no branch value
     * exists.
     */
    public static WorkerSelectionBranchFragment getWorkerSelectionBranchFragment(int branchId) {
        return WorkerSelectionBranchFragment.newInstance(branchId);
    }

    public static ServiceSelectionFragment getServiceSelectionFragment() {
        return new ServiceSelectionFragment();
    }

    public static RecordConfirmationFragment getRecordConfirmationFragment() {
        return new RecordConfirmationFragment();
    }

    /**
     * Возвращает фрагмент, соотвествующий текущей глубине перехода по цепочке
     */
    public static Fragment getReceptionFragment(ReceptionRecordViewModel viewModel) {
        //Если не передана вью-модель, показываем выбор врача без клиники
        if (viewModel == null)
            return getDoctorSelectionFragment(0);

        //Проверка выбора врача
        else if (viewModel.getDoctorId() != null && viewModel.getDoctorId().getValue() != null && (viewModel.getDoctorId().getValue() > 0)) {

            //Проверка выбора сотрудника
            if (viewModel.getWorkerId() != null && viewModel.getWorkerId().getValue() != null && viewModel.getWorkerId().getValue() > 0) {
                //Проверка выбора даты и времени
                if (viewModel.getSelectedReceptionRecordDate().getValue() != null &&
                        viewModel.getSelectedReceptionRecordTime().getValue() != null &&
                        viewModel.getSelectedReceptionRecordTime().getValue().size() > 0) {
                    //Проверка выбора услуг
                    if (viewModel.getSelectedServices() != null && viewModel.getSelectedServices().getValue() != null && (viewModel.getSelectedServices().getValue().size() > 0 || viewModel.getNoServicesFlag().getValue())) {
                        //Выбор услуг последний шаг, возвращаем подтверждение
                        return getRecordConfirmationFragment();
                    } else {
                        //Не выбран тип услуг, выводим список услуг
                        return getServiceSelectionFragment();
                    }

                } else {
                    //Показываем выбор даты и времени
                    return getDateTimeSelectionFragment();
                }
            } else {
                //Выводим список сотрудников
                return getWorkerSelectionFragment();
            }

        } else if (viewModel.getMedorganizationId().getValue() != null)  {
            if (viewModel.getSelectedServices().getValue() == null) {//Услуги не заданы, выводим список врачей клиники
                return getDoctorSelectionFragment(viewModel.getMedorganizationId().getValue());
            } else {
                // A null branch value becomes 0, while the -1 set by the view model's init is
                // passed on unchanged.
                if (viewModel.getBranchId().getValue() != null)
                    return getWorkerSelectionBranchFragment(viewModel.getBranchId().getValue());
                else return getWorkerSelectionBranchFragment(0);
            }
        } else {
            //Если не задан клинику и врач вызываем список врачей
            return getDoctorSelectionFragment(0);
        }
    }

}
