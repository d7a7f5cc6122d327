/*
 * Keeps the locally stored clinics and their branches, and brings them in line with the server
 * through a two-stage check. CheckActuality reloads clinics from the database and starts a
 * branches request. When the branches arrive, they are compared with the local ones, and if any
 * branch is new or changed, a full clinics request follows. The returned clinics are written to
 * the database: new ones are added and changed ones saved, though that callback does not reload
 * mClinics. Both loaders report to one inner listener, which forwards progress, cancellation and
 * errors to the optional activity listener.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBContract;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.BranchesDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicsDataModel;

public class ClinicDataManager {

    private Context mContext;
    /**
     * In-memory cache filled by LoadFromDB. The server callbacks compare against it, so it must be
     * loaded before a branches result arrives.
     */
    private List<ClinicDataModel> mClinics;
    private static ClinicDataManager instance;
    /**
     * Read once from XML in the constructor. A value of zero or below makes both loaders request
     * every clinic or branch; a positive value requests only that clinic's data.
     */
    private int mApplicationClinicId;
    /**
     * Optional; every forwarded callback checks it for null first.
     */
    private OnAsynchronousProcessingChangesListener mActivityListener;
    private String TAG = "ClinicDataManager";

    public int getApplicationClinicId() {
        return mApplicationClinicId;
    }

    /**
     * Shared by both loaders; the runtime type of the result decides which branch of onPostExecute
     * runs.
     */
    private final OnAsynchronousProcessingChangesListener mHttpLoadingListener
            = new OnAsynchronousProcessingChangesListener() {

        @Override
        public void onPreExecute() {
            if (mActivityListener != null) {
                mActivityListener.onPreExecute();
            }
        }

        @Override
        public void doInBackground() {
            if (mActivityListener != null) {
                mActivityListener.doInBackground();
            }
        }

        @Override
        public void onPostExecute(Object o) {

            if (o instanceof ClinicsDataModel) {
                ClinicsDataModel source = (ClinicsDataModel) o;

                // Clinics are matched by id only. A match that differs by isEquals is passed to
                // saveChanges, and a server clinic with no match is inserted. Local clinics
                // missing from the response are left untouched.
                for (ClinicDataModel serverClinic : source.clinics) {

                    boolean contain = false;
                    for (ClinicDataModel localClinic : mClinics) {

                        if (localClinic.getClinicId() == serverClinic.getClinicId()) {
                            //Обновление данных
                            if (!localClinic.isEquals(serverClinic)) {
                                serverClinic.saveChanges(mContext);
                            }
                            contain = true;
                        }
                    }

                    if (!contain) {
                        serverClinic.AddToDB(mContext);
                        SLogger.i(TAG, "Добавлена клиника в БД: " + serverClinic.Name);
                    }
                }

                if (mActivityListener != null) {
                    // Completion is signalled with 0 rather than with the clinic list.
                    mActivityListener.onPostExecute(0);
                }
                ToastMaster.Debug(mContext, "Получены данные с сервера. БД будет обновлена");

            } else if (o instanceof BranchesDataModel) {
                // With no local list there is nothing to compare against, so the full clinic list
                // is requested at once.
                if (mClinics == null) {
                    loadClinicsFromServer();
                    return;
                }

                BranchesDataModel source = (BranchesDataModel) o;
                boolean updated = clinicsInDBIsActuall(source);

                // Stale or incomplete local data triggers the clinics request. In that case the
                // activity listener hears of completion only later, from that request's result.
                if (!updated) {
                    loadClinicsFromServer();
                } else {
                    if (mActivityListener != null) {
                        mActivityListener.onPostExecute(0);
                    }
                }
                ToastMaster.Debug(mContext, "Получены данные с сервера. Выполнена проверка БД");
            }
        }

        @Override
        public void onCancelled() {
            if (mActivityListener != null) {
                mActivityListener.onCancelled();
            }
        }

        @Override
        public void onError(Exception e) {
            if (mActivityListener != null) {
                mActivityListener.onError(e);
            }
        }

    };

    /**
     * A differing context replaces the stored one by reference, so the shared instance follows the
     * most recent caller.
     */
    public static synchronized ClinicDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new ClinicDataManager(context);
        } else if (instance.mContext != context) {
            instance.mContext = context;
        }
        return instance;
    }

    private ClinicDataManager() {
    }

    private ClinicDataManager(Context context) {
        mContext = context;
        mApplicationClinicId = DataPathDefault.clinicIdLoadFromXml(mContext);
    }

    public ClinicDataManager SetOnAsynchronousProcessingChangesListener(OnAsynchronousProcessingChangesListener listener) {
        this.mActivityListener = listener;
        return this;
    }

    /**
     * The database load happens before the request starts because the branches callback compares
     * the server result against mClinics.
     */
    public void CheckActuality() {
        LoadFromDB();
        loadBranchesFromServer();
    }

    /**
     * Reads the clinics, then each clinic's branches by its id, and logs a summary for each
     * clinic. A null branch list is replaced by an empty one so later loops can iterate it.
     */
    public ClinicDataManager LoadFromDB() {
        mClinics = null;
        DBHelper helper = new DBHelper(mContext);
        mClinics = helper.ReadClinics();
        for (ClinicDataModel clinic : mClinics) {
            clinic.Branches = helper.ReadClinicBranches(clinic.getClinicId());
        }

        if(mClinics != null) {
            SLogger.i("DB", "Загружен список клиник. Количество: " + mClinics.size() + "=================================================");

            for (ClinicDataModel clinic : mClinics) {
                if(clinic.Branches == null){
                    clinic.Branches = new ArrayList<>();
                }
                int branchesCount = clinic.Branches.size();
                SLogger.i("DB", "\n" + clinic.getClinicId() + " - " + clinic.getName() + " Количество филиалов: " + branchesCount + " ----------------------------------------\n");
                if(clinic.Branches != null){
                    for (BranchDataModel branch : clinic.Branches) {
                        SLogger.i("DB", "---" + branch.medorgId + ". " + branch.branchId + " - " + branch.name + "\n");
                    }
                }
            }
        }else{
            SLogger.i("DB", "Список клиник не загружен=================================================");
        }

        return this;
    }

    /**
     * Falls back to the database when the cache is null or empty, and returns an empty list rather
     * than null if the database has none either.
     */
    public List<ClinicDataModel> getClinics() {
        if (mClinics == null || mClinics.size() <= 0) {
            this.LoadFromDB();
        }

        if (mClinics == null || mClinics.size() <= 0) {
            mClinics = new ArrayList<ClinicDataModel>();
        }

        return mClinics;
    }

    public ClinicDataModel getLocalClinic(int clinicId) {
        List<ClinicDataModel> clinic = getClinics();
        Log.i(TAG,"clinic.size = "+clinic.size());
        for (ClinicDataModel modelClinic : clinic) {
            if (modelClinic.getClinicId() == clinicId) {
                return modelClinic;
            }
        }
        return null;
    }

    /**
     * The argument is used as a list position, not matched against clinic ids: 0 gives the first
     * clinic loaded, and an out-of-range value throws IndexOutOfBoundsException.
     */
    public ClinicDataModel getLocalClinicNum(int clinicId) {
        List<ClinicDataModel> clinic = getClinics();
        Log.i(TAG,"clinic.size = "+clinic.size());
            return clinic.get(clinicId);
    }

    /**
     * Runs the insert SQL built by DBContract, then reloads the whole cache so that mClinics
     * includes the new row.
     */
    public void AddToDB(ClinicDataModel data) {
        DBHelper helper = new DBHelper(mContext);
        String sql = DBContract.CLINIC.SQL_ADD(data);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(sql);

        LoadFromDB();
    }

    public ClinicDataModel ReadClinicAtBranchId(int branchId) {
        // Reads straight from the database on each call and neither uses nor refreshes mClinics.
        DBHelper helper = new DBHelper(mContext);
        return helper.ReadClinicAtBranchId(branchId);
    }

    public ClinicDataModel ReadClinic(int clinicId) {
        DBHelper helper = new DBHelper(mContext);
        return helper.ReadClinic(clinicId);
    }

    /**
     * Вызывает загрузку клиник с сервера.
     */
    private void loadClinicsFromServer() {
        Log.i("ClinicDataManager", "loadClinicsFromServer()");
        AsyncClinicsHttpLoader loader = new AsyncClinicsHttpLoader(mContext, mHttpLoadingListener
                , getApplicationClinicId());
        loader.execute();
    }

    /**
     * Starts the first stage of the check; the result arrives in mHttpLoadingListener on the main
     * thread.
     */
    private void loadBranchesFromServer() {
        AsyncBranchesHTTPLoader loader = new AsyncBranchesHTTPLoader(mContext, mHttpLoadingListener
                , getApplicationClinicId());
        loader.execute();
    }

    /**
     * Если в БД нет какого-либо из полученных филиалов, то это значит, что список клиник и филиалов клиник
     * не актуален и данные нужно обновить.
     *
     * @param serverBranches филиалы, полученные с сервера
     * @return актуальность данных в БД
     */
    private boolean clinicsInDBIsActuall(BranchesDataModel serverBranches) {
        // For each server branch, the local clinic with the same medorg id is searched for a
        // branch with the same branch id. An equal branch counts as found, and a differing one
        // ends the check as stale. Example: local clinic 3 holds branch 10, and the server sends
        // 3-10 unchanged and 3-11 new. Branch 10 passes, but 11 is never found, so the result is
        // false.
        if (serverBranches.branches != null) {
            for (BranchDataModel serverBranch : serverBranches.branches) {

                boolean contain = false;
                for (ClinicDataModel localClinic : mClinics) {
                    // Clinics whose branch list is null are skipped, so their branches count as
                    // missing.
                    if (localClinic.Branches == null) {
                        continue;
                    }

                    if (serverBranch.medorgId == localClinic.ClinicId) {
                        for (BranchDataModel localBranch : localClinic.Branches) {

                            if (localBranch.branchId == serverBranch.branchId && localBranch.IsEquals(serverBranch)) {
                                contain = true;
                                SLogger.d(TAG, serverBranch.medorgId + " - " + serverBranch.branchId+
                                        " IS ACTUAL | " + serverBranch.name);
                                break;
                            } else if (localBranch.branchId == serverBranch.branchId && !localBranch.IsEquals(serverBranch)) {
                                SLogger.d(TAG, serverBranch.medorgId + " - " + serverBranch.branchId+
                                        " IS NOT ACTUAL | " + serverBranch.name);
                                return false;
                            }

                        }

                        if (contain) {
                            break;
                        }
                    }
                }

                /**Если хотя бы один филиал с сервера не прошел проверку,
                 если список с сервера не пуст, дальше не проверяем и возвращаем значение нашего
                 предположения contains = false*/
                if (!contain) {
                    return false;
                }
            }

            // Every server branch had an equal local copy; local branches absent from the server
            // do not make the data stale.
            return true;
        } else if (mClinics == null || mClinics.size() == 0) {
            //Если у нас пустой список клиник
            return true;
        } else {
            return false;
        }
    }
}
