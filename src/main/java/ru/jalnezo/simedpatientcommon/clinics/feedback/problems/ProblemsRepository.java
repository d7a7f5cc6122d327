/*
 * Provides static entry points for the feedback problem endpoints. Each builds a URL from
 * DataPathDefault.getServerUrl plus a string resource, then gives a request model to a network
 * helper. Five methods run through HttpAsyncHelper and report to the given listener: only the
 * category list uses GET, and the other four POST their model as the body. getImageSynchronously
 * instead uses HttpHelper and returns the parsed result directly, so the caller waits for the
 * request to finish.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddMessageToProblemRequestResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddProblemMessageRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageDialog;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInformationRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemListResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemMessageInformationRequest;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

public class ProblemsRepository {
    public static void getProblemCategories(Context context, int clinicId, OnAsynchronousProcessingChangesListener<ProblemCategory[]> listener){
        String path = DataPathDefault.getServerUrl(context) +  context.getResources().getString(R.string.feedback_problem_categories);

        // The clinic id fills the "{MEDORG_ID}" placeholder in decimal, as in the FAQ request.
        path = path.replace("{MEDORG_ID}", "" +  clinicId);

        HttpAsyncHelper<ProblemCategory[]> helper = new HttpAsyncHelper<>(path, listener);
        // The response is parsed as an array, so the listener receives ProblemCategory[] rather
        // than a list.
        helper.get(ProblemCategory[].class);
    }

    /**
     * The user model is the POST body; this path has no placeholder to fill.
     */
    public static void getProblemsList(Context context, UserInformationRequestModel userInfo, OnAsynchronousProcessingChangesListener<ProblemListResponse> listener){
        String path = DataPathDefault.getServerUrl(context) +  context.getResources().getString(R.string.problems_list);

        HttpAsyncHelper<ProblemListResponse> helper = new HttpAsyncHelper<>(path, listener);
        helper.post(userInfo, ProblemListResponse.class);
    }

    /**
     * The request model alone identifies which problem to fetch; nothing is added to the path.
     */
    public static void getProblemInformation(Context context, ProblemInformationRequestModel request, OnAsynchronousProcessingChangesListener<ProblemInfo> listener){
        String path = DataPathDefault.getServerUrl(context) +  context.getResources().getString(R.string.problem_information);

        HttpAsyncHelper<ProblemInfo> helper = new HttpAsyncHelper<>(path, listener);
        helper.post(request, ProblemInfo.class);
    }

    /**
     * Posts the new message model and delivers the server's response model to the listener.
     */
    public static void sendMessage(Context context, AddProblemMessageRequestModel message, OnAsynchronousProcessingChangesListener<AddMessageToProblemRequestResponse> listener){
        String path = DataPathDefault.getServerUrl(context) +  context.getResources().getString(R.string.add_message_to_problem);

        HttpAsyncHelper<AddMessageToProblemRequestResponse> helper = new HttpAsyncHelper<>(path, listener);
        helper.post(message, AddMessageToProblemRequestResponse.class);
    }

    /**
     * The result type is String, so the listener receives the response as a String instead of a
     * model.
     */
    public static void markMessageAsReaded(Context context, ProblemMessageInformationRequest info, OnAsynchronousProcessingChangesListener<String> listener){
        String path = DataPathDefault.getServerUrl(context) +  context.getResources().getString(R.string.mark_problem_message_as_readed);

        HttpAsyncHelper<String> helper = new HttpAsyncHelper<>(path, listener);
        helper.post(info, String.class);
    }

    /**
     * Unlike the other methods, this one does not take a listener and returns its value on the
     * calling thread.
     */
    public static MessageDialog getImageSynchronously(Context context, ProblemMessageInformationRequest info){
        String path = DataPathDefault.getServerUrl(context) +  context.getResources().getString(R.string.get_feedback_message);

        HttpHelper<MessageDialog> helper = new HttpHelper<>();
        // Only the data part of the helper's result is returned, cast to MessageDialog; anything
        // else the result holds is dropped.
        return (MessageDialog) helper.SendPost(path, info, MessageDialog.class).data;
    }
}
