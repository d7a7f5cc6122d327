/*
 * Builds the FAQ address for one clinic and starts an asynchronous GET, whose result is parsed
 * into FAQDataModel and delivered to the caller's listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class
FAQRepository {
    public static void getFAQ(Context context, int clinicId, OnAsynchronousProcessingChangesListener<FAQDataModel> listener){
        String path = DataPathDefault.getServerUrl(context) +  context.getResources().getString(R.string.all_faq);

        // Every "{MEDORG_ID}" placeholder is replaced by the clinic id in decimal, so id 42
        // becomes "42".
        path = path.replace("{MEDORG_ID}", "" +  clinicId);

        HttpAsyncHelper<FAQDataModel> helper = new HttpAsyncHelper<>(path, listener);
        helper.get(FAQDataModel.class);
    }
}
