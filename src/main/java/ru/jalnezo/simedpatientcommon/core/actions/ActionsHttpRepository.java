/*
 * Makes HTTP calls for patient actions whose results are ready when each method returns. Each
 * method joins the configured server base URL with an endpoint path held as a string resource,
 * posts the request through a new HttpHelper, and returns the typed data taken from the helper's
 * result. No state is kept between calls. Nothing here catches exceptions, so any failure reaches
 * the caller; ActionsRepositoryManager.createAction catches them, but the background check in
 * processingServerActions does not.
 */
package ru.jalnezo.simedpatientcommon.core.actions;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.CreateActionRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CreateActionResponse;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

public class ActionsHttpRepository {
    public static final String TAG = "ActionsHttpRepository";

    /** Создание нового действия **/
    public static CreateActionResponse createActionRequest(Context context, CreateActionRequest request) {
        // The base URL and the endpoint path are joined by plain concatenation, so one of the two
        // must supply the separating slash.
        String serverUrl = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.create_action);

        // The response class is passed so the helper can build the result as that type; the cast
        // narrows the data field to CreateActionResponse.
        return (CreateActionResponse) new HttpHelper<CreateActionResponse>().SendPost(serverUrl,
                request, CreateActionResponse.class).data;
    }

    /** Вычитывание акшена **/
    public static CheckActionResponse checkActionRequest(Context context, CheckActionRequest request) {
        String serverUrl = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.check_action);

        return (CheckActionResponse) new HttpHelper<CheckActionResponse>().SendPost(serverUrl,
                request, CheckActionResponse.class).data;
    }

    /** Вычитывание нескольких акшенов **/
    public static CheckActionsResponse checkActionsRequest(Context context, CheckActionsRequest request) {
        // Same pattern for the batch check; ActionsRepositoryManager fills this request with the
        // GUIDs of the patient's unfinished local actions.
        String serverUrl = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.check_actions);

        return (CheckActionsResponse) new HttpHelper<CheckActionsResponse>().SendPost(serverUrl,
                request, CheckActionsResponse.class).data;
    }
}
