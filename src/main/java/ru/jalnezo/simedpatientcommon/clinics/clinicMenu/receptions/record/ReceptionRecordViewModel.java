/*
 * Holds the state of one booking in progress for the record screens: clinic, branch, doctor,
 * worker, date, time cells and services as LiveData, plus the list of steps the screens move
 * through. init sets the start values: -1 for the branch, doctor and worker ids, 0 for the clinic
 * and false for the flags. setPredefinedValues and startWithMedorgId run init before applying
 * their input, so call them before any selection is made. getStartPage builds the step list from
 * preset and chosen values; incPageIndex and decPageIndex then move along it, getNextPage reads
 * the current step and the confirmation flag follows each move. Service kinds, the starting flag
 * and the confirmation flag are StateFlows that init leaves untouched.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Collections;
import java.util.Locale;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.controls.dateTimeRecordView.DateTimeRecordView;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

public class ReceptionRecordViewModel extends ViewModel {

    /**
     * 0 after init; setMedorganizationId and startWithMedorgId store the real value.
     */
    private MutableLiveData<Integer> medorganizationId;
    // Все доступные подразделения
    private MutableLiveData<List<BranchReceptionRecordModel>> branches;
    // Id выбранного врача
    private MutableLiveData<Integer> doctorId;
    // Id выбранного подразделения
    private MutableLiveData<Integer> branchId;
    // Id выбранного сотрудника
    private MutableLiveData<Integer> workerId;
    // Дата выбранного приема
    private MutableLiveData<String> selectedReceptionDate;
    // Id интернет-записи на прием
    private MutableLiveData<String> internetReceptionRecordID;
    // Список выбранного времени приема
    private MutableLiveData<List<DateTimeRecordView.DateTimeReceptionRecordCell>> selectedReceptionTimeList;
    // Выбранные услуги
    private MutableLiveData<List<ServiceModel>> selectedServices;
    // Выбранный сотрудник
    private MutableLiveData<WorkersHTTPLoader.WORKER> selectedWorker;
    private MutableLiveData<DoctorModel> selectedDoctor;
    private MutableLiveData<BranchReceptionRecordModel> selectedBranch;
    private MutableLiveData<Boolean> recordWithoutTime;
    /**
     * Only setPredefinedValues stores these, right after init has reset them to null.
     */
    private PredefinedValues predefinedValues = null;
    private MutableLiveData<Boolean> noServicesFlag;
    private MutableLiveData<Boolean>remoteFlag;
    /**
     * Derived in setPredefinedValues from the largest day_to_prepare; null when no preset service
     * has one above 0.
     */
    private DateTimeHelper minRecordDate;

    /**
     * Steps of the current chain, fixed by getStartPage() from the preset levels, and the 1-based
     * index of the step shown (1 = the first step).
     */
    private final List<RecordPage> pages = new ArrayList<>();
    private int currentPageIndex = 1;
    /**
     * Recomputed on every page move from whether the current step is ConfirmRecord.
     */
    private final MutableStateFlow<Boolean> isUserAtConfirmationPage = StateFlowKt.MutableStateFlow(false);
    private final MutableStateFlow<Boolean> isRecordStarting = StateFlowKt.MutableStateFlow(false);
    private final MutableStateFlow<List<ServiceKind>> serviceKinds = StateFlowKt.MutableStateFlow(Collections.<ServiceKind>emptyList());
    private final MutableStateFlow<Boolean> serviceKindsLoading = StateFlowKt.MutableStateFlow(false);
    /**
     * Neither init nor clearCurrentReception touches it, so the chosen kind survives a reset.
     */
    private ServiceKind serviceKind = null;

    /**
     * init creates every LiveData field, so the setters that lack a null check find their object
     * present.
     */
    public ReceptionRecordViewModel(){
        init();
    }

    /**
     * Lays out the steps from the preset levels (a preset doctor, services or worker skips its
     * step; with no branch the worker is picked together with the branch) and returns the first.
     */
    public RecordPage getStartPage() {
        // Rebuilt from scratch on each call, so repeated calls never duplicate steps.
        pages.clear();
        pages.add(RecordPage.StartRecord);
        PredefinedValues p = predefinedValues;
        // Both preset and already chosen ids count; 0 or below, such as the -1 from init, means
        // not chosen.
        boolean hasWorker = (p != null && p.workerId > 0) || (workerId != null && workerId.getValue() != null && workerId.getValue() > 0);
        boolean hasDoctor = (p != null && p.doctorId > 0) || (doctorId != null && doctorId.getValue() != null && doctorId.getValue() > 0);
        // Services count only from presets, never from earlier selections.
        boolean hasServices = p != null && p.services != null && !p.services.isEmpty();
        int branch = branchId != null && branchId.getValue() != null ? branchId.getValue() : -1;
        // A preset branch above 0 overrides the chosen one, and with neither, -1 leads to
        // SelectWorkerAndBranch. Example: preset doctorId 5 and branchId 3, with no services and
        // no worker, give StartRecord, SelectServices, SelectWorker, SelectDate, ConfirmRecord.
        if (p != null && p.branchId > 0) branch = p.branchId;
        if (!hasDoctor) pages.add(RecordPage.SelectDoctor);
        if (!hasServices) pages.add(RecordPage.SelectServices);
        if (!hasWorker) pages.add(branch > 0 ? RecordPage.SelectWorker : RecordPage.SelectWorkerAndBranch);
        pages.add(RecordPage.SelectDate);
        pages.add(RecordPage.ConfirmRecord);
        // Index 1 is StartRecord, the page returned below.
        currentPageIndex = 1;
        isUserAtConfirmationPage.setValue(false);
        return pages.get(0);
    }

    /** The step at the current index (call after incPageIndex()). */
    public RecordPage getNextPage() {
        // Builds the list on demand, which also resets the index to 1.
        if (pages.isEmpty()) getStartPage();
        // Clamps the 1-based index into 1..size before turning it into a list position; for
        // example, index 7 on a five-step list reads step 5.
        int index = Math.min(Math.max(currentPageIndex, 1), pages.size()) - 1;
        return pages.get(index);
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void incPageIndex() {
        // Stops at the last step, so repeated calls stay on ConfirmRecord.
        if (currentPageIndex < pages.size()) currentPageIndex++;
        isUserAtConfirmationPage.setValue(getNextPage() == RecordPage.ConfirmRecord);
    }

    public void decPageIndex() {
        // The emptiness check keeps a back move on an unbuilt list from building one through
        // getNextPage.
        if (currentPageIndex > 1) currentPageIndex--;
        isUserAtConfirmationPage.setValue(!pages.isEmpty() && getNextPage() == RecordPage.ConfirmRecord);
    }

    /** True while the user is on the confirmation step of an unfinished record. */
    public StateFlow<Boolean> getIsUserAtConfirmationPage() {
        return isUserAtConfirmationPage;
    }

    /** True while a record is being prepared to start (see loadReceptionRecord). */
    public StateFlow<Boolean> getIsRecordStarting() {
        return isRecordStarting;
    }

    public void setRecordStarting(boolean starting) {
        isRecordStarting.setValue(starting);
    }

    /**
     * Kinds of booking the clinic offers (ServiceKind.id: 1 a doctor's visit, 2 diagnostics, 3
     * laboratory tests; a specialty belongs to a kind by its services' types). The main page reads
     * them through this call, so the first call fills them.
     */
    public StateFlow<List<ServiceKind>> getServiceKinds() {
        // The loading flag is set and cleared within this same call, and a non-empty list skips
        // the fill entirely.
        if (serviceKinds.getValue().isEmpty() && !serviceKindsLoading.getValue()) {
            serviceKindsLoading.setValue(true);
            List<ServiceKind> kinds = new ArrayList<>();
            // Fixed ids 1 to 3, built here rather than loaded.
            for (int id = 1; id <= 3; id++) kinds.add(new ServiceKind(id));
            setServiceKinds(kinds);
            serviceKindsLoading.setValue(false);
        }
        return serviceKinds;
    }

    public StateFlow<Boolean> isServiceKindsLoading() {
        return serviceKindsLoading;
    }

    public void setServiceKinds(List<ServiceKind> kinds) {
        // null becomes an empty list, which makes the next getServiceKinds call fill the defaults
        // again.
        serviceKinds.setValue(kinds != null ? kinds : Collections.<ServiceKind>emptyList());
    }

    public ServiceKind getServiceKind() {
        return serviceKind;
    }

    /** The kind picked on the main page; it also sets the remote flag of the record. */
    public void setServiceKind(ServiceKind kind) {
        serviceKind = kind;
    }

    /** A record started from a worker, doctor or service books the first kind the clinic has. */
    public void setDefaultServiceKind() {
        // Goes through getServiceKinds so the defaults exist; with those defaults the pick is the
        // kind with id 1.
        List<ServiceKind> kinds = getServiceKinds().getValue();
        serviceKind = kinds.isEmpty() ? null : kinds.get(0);
    }

    /** Drops the record in progress, as when its screen is left. */
    public void clearCurrentReception() {
        // init replaces every LiveData object, so observers of the old objects stop receiving
        // values and must fetch them again through the getters. The step list, index and both
        // flows are reset too, while serviceKind is kept.
        init();
        pages.clear();
        currentPageIndex = 1;
        isUserAtConfirmationPage.setValue(false);
        isRecordStarting.setValue(false);
    }

    public void init(){
        // New objects rather than reset values, so earlier observers stay attached to the old
        // ones.
        branches     = new MutableLiveData<>();
        doctorId     = new MutableLiveData<>();
        branchId     = new MutableLiveData<>();
        workerId     = new MutableLiveData<>();
        recordWithoutTime = new MutableLiveData<>();
        noServicesFlag = new MutableLiveData<>();
        // ReceptionFragments unboxes this value, so it must start non-null.
        noServicesFlag.setValue(false);
        remoteFlag = new MutableLiveData<>();
        remoteFlag.setValue(false);
        internetReceptionRecordID = new MutableLiveData<>();

        selectedDoctor = new MutableLiveData<>();
        selectedBranch = new MutableLiveData<>();
        selectedWorker = new MutableLiveData<>();
        selectedServices = new MutableLiveData<>();
        selectedReceptionTimeList = new MutableLiveData<>();
        selectedReceptionTimeList.setValue(new ArrayList<>());
        selectedReceptionDate = new MutableLiveData<>();

        medorganizationId = new MutableLiveData<>();
        medorganizationId.setValue(0);
        // -1 marks the branch, doctor and worker as not chosen; other checks test for values above
        // 0.
        branchId.setValue(-1);
        doctorId.setValue(-1);
        workerId.setValue(-1);

        // Presets are cleared here, so setPredefinedValues stores its input after this call.
        predefinedValues = null;
        minRecordDate = null;
    }

    public LiveData<Integer> getMedorganizationId() {
        // Each getter recreates a missing LiveData so it never returns null; after init the
        // objects already exist.
        if (medorganizationId == null) medorganizationId = new MutableLiveData<>();
        return medorganizationId;
    }

    public LiveData<String> getSelectedReceptionRecordDate() {
        if (selectedReceptionDate == null) selectedReceptionDate = new MutableLiveData<>();
        return selectedReceptionDate;
    }

    public LiveData<String> getInternetReceptionRecordId() {
        if (internetReceptionRecordID == null) internetReceptionRecordID = new MutableLiveData<>();
        return internetReceptionRecordID;
    }

    public LiveData<List<DateTimeRecordView.DateTimeReceptionRecordCell>> getSelectedReceptionRecordTime() {
        if (selectedReceptionTimeList == null) selectedReceptionTimeList = new MutableLiveData<>();
        // Also substitutes an empty list for a null value, so callers can use size() directly.
        if (selectedReceptionTimeList.getValue() == null) selectedReceptionTimeList.setValue(new ArrayList<>());
        return selectedReceptionTimeList;
    }

    public LiveData<List<ServiceModel>> getSelectedServices() {
        if (selectedServices == null) selectedServices = new MutableLiveData<>();
        // From here on getValue() is never null, because a null value becomes an empty list.
        if (selectedServices.getValue() == null) selectedServices.setValue(new ArrayList<>());
        return selectedServices;
    }

    public LiveData<Integer> getBranchId() {
        if (branchId == null) branchId = new MutableLiveData<>();
        // Logs the current value on every call.
        Log.i("ReceptionRecordViewMod","branchId"+branchId.getValue());
        return branchId;
    }

    /**
     * Parses "yyyy-MM-dd" with a fixed US locale; a null or malformed date yields epoch 0 instead
     * of an exception.
     */
    public Date getReceptionDate() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return sdf.parse(selectedReceptionDate.getValue());
        } catch (Exception e) {
            return new Date(0);
        }
    }

    public long getDaysToReception() {
        // Epoch 0 from a failed parse makes this negative, so the result is 0. Days are truncated:
        // a reception 60 hours ahead gives 216,000,000 / 86,400,000 = 2.
        long presentMS = getReceptionDate().getTime() - DateUtils.Companion.getCurrentDate().getTime();
        if (presentMS < 0) {
            return 0;
        }
        // Дней до даты. 1 день = (1000)мс * 60с * 60м * 24ч
        return presentMS / (1000 * 60 * 60 * 24);
    }

    public LiveData<Integer> getDoctorId() {
        if (doctorId == null) doctorId = new MutableLiveData<>();
        return doctorId;
    }

    public LiveData<Integer> getWorkerId() {
        if (workerId == null) workerId = new MutableLiveData<>();
        return workerId;
    }

    public LiveData<WorkersHTTPLoader.WORKER> getSelectedWorker() {
        if (selectedWorker == null) selectedWorker = new MutableLiveData<>();
        return selectedWorker;
    }

    public LiveData<BranchReceptionRecordModel> getSelectedBranch() {
        if (selectedBranch == null) selectedBranch = new MutableLiveData<>();
        return selectedBranch;
    }

    public LiveData<DoctorModel> getSelectedDoctor() {
        if (selectedDoctor == null) selectedDoctor = new MutableLiveData<>();
        return selectedDoctor;
    }

    public PredefinedValues getPredefinedValues() {
        return predefinedValues;
    }

    public MutableLiveData<Boolean> getRecordWithoutTime() {
        if (recordWithoutTime == null) recordWithoutTime = new MutableLiveData<>();
        return recordWithoutTime;
    }

    public DateTimeHelper getMinRecordDate() {
        return minRecordDate;
    }

    public void setMedorganizationId(int medorganizationId) {
        if (this.medorganizationId == null) this.medorganizationId = new MutableLiveData<>();
        this.medorganizationId.setValue(medorganizationId);
    }

    public void setPredefinedValues(PredefinedValues predefinedValues) {
        // Runs init first, wiping any selection and the old minRecordDate.
        init();
        this.predefinedValues = predefinedValues;
        if (predefinedValues != null) {
            int minDays = 0;
            // services must be non-null; the PredefinedValues constructor supplies an empty list.
            for (ServiceModel s : predefinedValues.services) {
                if (s.day_to_prepare > 0) { //Определяем макимальный из подготовительных дней
                    minDays = Math.max(minDays, s.day_to_prepare);
                }
            }
            if (minDays > 0) {
                // The pre-increment adds one day beyond the largest day_to_prepare: services with
                // 2 and 5 give now plus 6 days.
                minRecordDate = new DateTimeHelper().setTime(new Date(DateUtils.Companion.getCurrentDate().getTime() + (++minDays * 1000L * 60L * 60L * 24L)));
            }
        }
    }

    public void setBranchId(int branchId) {
        if (this.branchId == null) this.branchId = new MutableLiveData<>();
        this.branchId.setValue(branchId);
    }

    /**
     * Keeps branchId in step with the branch, setting -1 when it is cleared; it acts only while
     * selectedBranch exists, which init ensures.
     */
    public void setSelectedBranch(BranchReceptionRecordModel branches) {
        if (selectedBranch != null) {
            if (branches == null) {
                branchId.setValue(-1);
            } else {
                branchId.setValue(branches.id);
            }
            selectedBranch.setValue(branches);
        }
    }

    public  void setInternetReceptinRecordId(String internetReceptionRecordID) {
        // Needs init to have created the LiveData, unlike the lazy getters.
        this.internetReceptionRecordID.setValue(internetReceptionRecordID);
    }

    public void setSelectedDoctor(DoctorModel doctorModel) {
        if (selectedDoctor != null) selectedDoctor.setValue(doctorModel);
    }

    public void setDoctorId(int doctorId) {
        if (this.doctorId == null) this.doctorId = new MutableLiveData<>();
        this.doctorId.setValue(doctorId);
    }

    /**
     * Mirrors the worker's id into workerId and stores -1 when the worker is cleared.
     */
    public void setSelectedWorker(WorkersHTTPLoader.WORKER Worker) {
        if (Worker != null) {
            selectedWorker.setValue(Worker);
            if (workerId != null) workerId.setValue(Worker.id);
        } else {
            selectedWorker.setValue(null);
            if (workerId != null) workerId.setValue(-1);
        }
    }

    public void setBranches(List<BranchReceptionRecordModel> branches) {
        if (this.branches != null) this.branches.setValue(branches);
    }

    public void setSelectedReceptionDate(String date) {
        if (selectedReceptionDate != null) selectedReceptionDate.setValue(date);
    }

    public void setSelectedTimeList(List<DateTimeRecordView.DateTimeReceptionRecordCell> list) {
        if (selectedReceptionTimeList != null) selectedReceptionTimeList.setValue(list);
    }

    public void setSelectedServices(List<ServiceModel> services) {
        if (selectedServices != null) selectedServices.setValue(services);
    }

    public void  setNoServicesFlag( boolean noServicesFlag) {
        // Like the setter above, it relies on init having created the LiveData.
        this.noServicesFlag.setValue(noServicesFlag);
    }

    public LiveData<Boolean> getNoServicesFlag() {
        if (noServicesFlag == null) {
            noServicesFlag = new MutableLiveData<>();
            noServicesFlag.setValue(false);
        }
        return noServicesFlag;
    }

    public void setRemoteFlag(boolean remoteFlag) {
        // postValue delivers later on the main thread, so getRemoteFlag().getValue() and
        // getReceptionKind may still see the old value right after this call.
        this.remoteFlag.postValue(remoteFlag);
    }

    public LiveData<Boolean> getRemoteFlag() {
        if (remoteFlag == null) {
            remoteFlag = new MutableLiveData<>();
            remoteFlag.setValue(false);
        }
        return remoteFlag;
    }

    /**
     * The id is set at once through setValue, which LiveData allows only on the main thread, while
     * the model arrives later through postValue.
     */
    public void postDoctor(DoctorModel model) {
        if (model == null)
            setDoctorId(-1);
        else
            setDoctorId(model.id);
        selectedDoctor.postValue(model);
    }

    public void setRecordWithoutTime(boolean withoutTime) {
        if (recordWithoutTime == null) recordWithoutTime = new MutableLiveData<>();
        recordWithoutTime.setValue(withoutTime);
    }

    public void startWithMedorgId(int medorgId) {
        // Clears all selections and presets before storing the clinic.
        init();
        setMedorganizationId(medorgId);
    }

    public int getReceptionKind() {
        // A null flag counts as not remote.
        boolean borValue  = getRemoteFlag().getValue() != null ? getRemoteFlag().getValue() : false;
        int receptionKind = (borValue ? 2 /*is remote*/ : 1 /*is not remote*/);

        return receptionKind;
    }

    /*
    Модель передаваемых уровней цепочки
     */
    public static class PredefinedValues {
        public int             medorgId;
        public int branchId;

        public int                 doctorId;
        public int                 workerId;
        public List<Integer>       workerDoctors;
        public List<ServiceModel> services;
        public int promotionId;
        public int messageId;
        public int reception_kind;

        /**
         * Both lists start empty so setPredefinedValues can loop over services without a null
         * check.
         */
        public PredefinedValues() {
            workerDoctors = new ArrayList<>();
            services      = new ArrayList<>();
        }
    }

}
