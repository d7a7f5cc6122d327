/*
 * Lists the doctors of one clinic branch, filters them by a search field and opens the services
 * screen for a tapped doctor. The clinic and branch ids come from the arguments or, when there are
 * none, from stored XML defaults read in onCreate. initUI binds views and listeners, and initData
 * fills the branch label and starts loading, so initUI must run first because initData uses
 * adapter2 and mTvBranchName. Doctor lists flow from the fragment-scoped DoctorViewModel into the
 * adapter, sorted by name. The chosen doctor is stored in the activity-scoped
 * ClinicDoctorsViewModel, where other fragments of the same activity can read it.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.core.view.ViewCompat
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ToastMaster
import ru.jalnezo.simedpatientcommon.adapters.DoctorListAdapter
import ru.jalnezo.simedpatientcommon.adapters.itemDiffCallback.DoctorItemDiffCallback
import ru.jalnezo.simedpatientcommon.AndromedaServicesFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.BaseClinicDoctorsFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicDoctorsViewModel
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.quicklyIntent.PhoneCallArgument

class ClinicDoctorsFragment : BaseClinicDoctorsFragment(), AdapterView.OnItemClickListener,
    PhoneCallArgument {

    //Все специалисты текущей клиники
    private lateinit var mDoctors: List<DoctorModel>

    // views
    private lateinit var rv: RecyclerView
    lateinit var mEtSearch: EditText
    private lateinit var mIvSearch: ImageView
    private lateinit var mNestedSV: NestedScrollView
    private lateinit var mTvBranchName: TextView
    private lateinit var iconClinicName: ImageView

    // adapter
    lateinit var adapter2: DoctorListAdapter

    /**
     * Scoped to the activity, so every fragment of that activity gets the same instance;
     * requireActivity throws if this is first read while the fragment is detached.
     */
    private val vm by lazy {
        ViewModelProvider(requireActivity()).get(
            ClinicDoctorsViewModel::class.java
        )
    }
    /**
     * Scoped to this fragment, so its filter and doctor list live only as long as this fragment.
     */
    val doctorViewModel by lazy {
        ViewModelProvider(this).get(DoctorViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are non-null whenever the fragment was built by newInstance, so the XML
        // fallback applies only to fragments created some other way.
        if (arguments == null) {
            mClinicId = DataPathDefault.clinicIdLoadFromXml(requireContext())
            mBranchId = DataPathDefault.branchIdLoadFromXml(requireContext())
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_clinic_doctors

    override fun initUI(view: View) {
        rv = ViewCompat.requireViewById(view, R.id.andromeda_doctors_rv)
        mEtSearch = ViewCompat.requireViewById(view, R.id.andromeda_doctors_et_search)
        mIvSearch = ViewCompat.requireViewById(view, R.id.andromeda_doctors_iv_search)
        mNestedSV = ViewCompat.requireViewById(view, R.id.nestedscrollview)
        mTvBranchName = ViewCompat.requireViewById(view, R.id.andromeda_workers_tv_branch_name)
        iconClinicName = ViewCompat.requireViewById(view, R.id.andromeda_workers_tv_branch_icon)

        // A branch id of 0 hides both the branch icon and the name label; any other value shows
        // them.
        if (mBranchId == 0) {
            iconClinicName.visibility = View.GONE
            mTvBranchName.visibility = View.GONE
        } else {
            iconClinicName.visibility = View.VISIBLE
            mTvBranchName.visibility = View.VISIBLE
        }

        // This manager is only used to read its default vertical orientation for the divider.
        val layoutManager = LinearLayoutManager(activity)
        val orientation = layoutManager.orientation
        val dividerItemDecoration = DividerItemDecoration(rv.context, orientation)
        rv.addItemDecoration(dividerItemDecoration)

        val diffCallback = DoctorItemDiffCallback()
        adapter2 = DoctorListAdapter(diffCallback)
        rv.adapter = adapter2

        // Stores the tapped doctor before navigating, so the shared view model already holds it
        // when AndromedaServicesFragment opens for this clinic, doctor and branch.
        adapter2.setOnDoctorItemClick { item ->
            ToastMaster.Debug(context, "Выбрана специальность " + item.name)
            vm.SelectedDoctor = item
            mListener.ChangeFragment(
                AndromedaServicesFragment.newInstance(mClinicId, item.id, mBranchId),
                "ClinicDoctorsFragment", true
            )
        }
        // The received text is only checked for emptiness; any non-empty value shows the same
        // generic error message.
        vm.exception.observe(viewLifecycleOwner) { text ->
            if (!TextUtils.isEmpty(text)) {
                ToastMaster.Message(view.context, "Ошибка загрузки данных")
            }
        }

        mEtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // Each keystroke launches a coroutine that pushes the whole current text, not the
            // changed range, into the filter. It then hands the flow to the adapter and forces a
            // full redraw.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                lifecycleScope.launch {
                    doctorViewModel.filter.emit(mEtSearch.text.toString())
                    adapter2.setFilterFlow(doctorViewModel.filter)
                    adapter2.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    override fun initData(view: View) {
        Log.d(TAG, "load")
        val appDataManager = ApplicationDataManager.getInstance(view.context)
        // Reads the branch from the local clinic at index 0; if that clinic or the branch is
        // missing, the label keeps its layout text.
        val clinic = appDataManager.clinicManager.getLocalClinicNum(0)
        if (clinic != null) {
            val filial = clinic.getLocalBranchAt(mBranchId)
            if (filial != null) mTvBranchName.text = filial.name
        }

        // Asks the view model to load doctors for the current branch; results arrive through
        // doctorsFlow below.
        doctorViewModel.update(mBranchId)
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){
            // Empty emissions are dropped, so an empty result leaves the previously shown list in
            // place. Names are sorted ignoring case, so "anna", "Boris", "alex" become "alex",
            // "anna", "Boris".
            doctorViewModel.doctorsFlow.filter { it.isNotEmpty() }.collect{ list ->
                val sortedList = list.sortedWith(
                    compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                )
                adapter2.submitList(sortedList)
            }
        }

    }

    /**
     * Does the same as the adapter click, but looks the doctor up by position in mDoctors, which
     * must already be assigned; reading an unassigned lateinit throws.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
        val m = mDoctors[i]
        ToastMaster.Debug(context, "Выбрана специальность "+m.name)
        vm.SelectedDoctor = m
        mListener.ChangeFragment(
            AndromedaServicesFragment.newInstance(mClinicId, m.id, mBranchId),
            "ClinicDoctorsFragment", true
        )
    }

    /**
     * Report the branch and clinic ids this fragment currently uses.
     */
    override fun getBranch(): Int = mBranchId

    override fun getClinic(): Int {
        return mClinicId
    }

    companion object {
        private const val TAG = "ClinicDoctorsFragment"

        /**
         * Use this factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment ClinicDoctorsFragment.
         */
        @JvmStatic
        fun newInstance(clinicId: Int, branchId: Int): ClinicDoctorsFragment {
            // Packs both ids under the "arg_clinicId" and "arg_branchId" keys; with arguments
            // present, onCreate skips the XML defaults.
            val fragment = ClinicDoctorsFragment()
            val args = Bundle()
            args.putInt("arg_clinicId", clinicId)
            args.putInt("arg_branchId", branchId)
            fragment.arguments = args
            return fragment
        }
    }
}
