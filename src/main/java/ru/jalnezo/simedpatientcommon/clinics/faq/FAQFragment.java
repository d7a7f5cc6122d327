/*
 * Shows the FAQ of the current clinic. initUI prepares the list, initData reads the clinic id
 * through DataPathDefault and starts the request, and the listener's onPostExecute builds the
 * category adapter from the result after removing categories without questions. recyclerView is
 * assigned in initUI and used when the result arrives, so the result must come after initUI has
 * run. The remaining callbacks are empty, so nothing is shown when the request fails or is
 * cancelled.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.Adapters.FAQCategoriesAdapter;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategoryDataModel;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

public class FAQFragment extends BaseFragment {

    private RecyclerView recyclerView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_f_a_q;
    }

    @Override
    protected void initUI(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayout = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(linearLayout);
    }

    @Override
    protected void initData(View view) {
        // The id is read from the view's context and then used as the "{MEDORG_ID}" value in the
        // request path.
        int clinicId = DataPathDefault.clinicIdLoadFromXml(view.getContext());

        FAQRepository.getFAQ(getContext(), clinicId, onFAQeListener);
    }

    /**
     * Created as a field together with the fragment, so every request made by this fragment
     * reports to this one instance.
     */
    OnAsynchronousProcessingChangesListener<FAQDataModel> onFAQeListener = new OnAsynchronousProcessingChangesListener<FAQDataModel>(){
        @Override
        public void onPreExecute() {
        }

        @Override
        public void doInBackground() {
        }

        @Override
        public void onPostExecute(FAQDataModel data) {
            // The category list goes straight on to filtering; a null list would fail in the loop
            // there.
            initializeAdapter(data.categories);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(java.lang.Exception e) {
        }
    };


    private void initializeAdapter(List<FAQCategoryDataModel> categories) {
        // getContext() is read when the result arrives, so the fragment must still be attached to
        // supply the context used for link colors.
        FAQCategoriesAdapter adapter = new FAQCategoriesAdapter(getContext(), hideEmptyCategories(categories));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns a new list holding only categories with at least one question, leaving the input
     * unchanged; for categories with 3, 0 and 2 questions the result holds two. Each category's
     * questions must be non-null because size() is called without a check.
     */
    private List<FAQCategoryDataModel> hideEmptyCategories(List<FAQCategoryDataModel> categories) {
        List<FAQCategoryDataModel> filteredCategories = new ArrayList<FAQCategoryDataModel>();

        for (FAQCategoryDataModel category : categories) {
            if (category.questions.size() > 0) {
                filteredCategories.add(category);
            }
        }
        return filteredCategories;
    }
}
