/*
 * Sends notification-related POST requests to the server through HttpAsyncHelper. Each method
 * builds the endpoint from the configured server URL plus a path held in a string resource. It
 * hands the request model to a new helper bound to the caller's listener and the context, and
 * names the class the response is parsed into. Results reach the caller only through the listener
 * callbacks, and the list variants start one request per model.
 */
package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;

import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.DeleteMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequestResponse;
import ru.jalnezo.simedpatientcommon.notifications.models.MarkAsReadedRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.Message;

public class MessageHttpRepository {
    /**
     * The only instance method here; the response is parsed into GetMessagesRequestResponse and
     * passed to listener.
     */
    public void loadingAllMessages(Context context, GetMessagesRequest requestModel, OnAsynchronousProcessingChangesListener<GetMessagesRequestResponse> listener) {
        String path = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.get_messages);
        HttpAsyncHelper<GetMessagesRequestResponse> httpHelper = new HttpAsyncHelper<>(path, listener);
        httpHelper.setContext(context);
        httpHelper.post(requestModel, GetMessagesRequestResponse.class);
    }

    public static void markAsReaded(Context context, MarkAsReadedRequest model, OnAsynchronousProcessingChangesListener<String> listener) {
        String path = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.mark_message_as_readed);
        HttpAsyncHelper<String> httpHelper = new HttpAsyncHelper<>(path, listener);
        httpHelper.setContext(context);
        httpHelper.post(model, String.class);
    }

    /**
     * The path is built once, and each model gets its own helper but shares the same listener, so
     * the listener callbacks run once per model. An empty list sends nothing and never calls the
     * listener.
     */
    public static void markAsReaded(Context context, List<MarkAsReadedRequest> models, OnAsynchronousProcessingChangesListener<String> listener) {
        String path = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.mark_message_as_readed);
        for (MarkAsReadedRequest model : models) {
            HttpAsyncHelper<String> httpHelper = new HttpAsyncHelper<>(path, listener);
            httpHelper.setContext(context);
            httpHelper.post(model, String.class);
        }
    }

    public static void loadingMessageData(Context context, GetMessageRequest model, OnAsynchronousProcessingChangesListener<Message> listener) {
        String path = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.get_message);
        HttpAsyncHelper<Message> httpHelper = new HttpAsyncHelper<>(path, listener);
        httpHelper.setContext(context);
        httpHelper.post(model, Message.class);
    }

    /**
     * The response is read as an Integer, which MessageRepositoryManager compares with HTTP_OK.
     */
    public static void removeNotificationFromServer(Context context, DeleteMessageRequest deleteMessageRequest, OnAsynchronousProcessingChangesListener<Integer> onAsynchronousProcessingChangesListener) {
        String address = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.remove_notification);
        HttpAsyncHelper<Integer> httpAsyncHelper = new HttpAsyncHelper<>(address, onAsynchronousProcessingChangesListener);
        httpAsyncHelper.setContext(context);
        httpAsyncHelper.post(deleteMessageRequest, Integer.class);
    }

    /**
     * Fans out like the list form of markAsReaded: one post per delete request, all reporting to
     * the same listener.
     */
    public static void removeNotificationFromServerAllUser(Context context, List<DeleteMessageRequest> deleteMessageRequests, OnAsynchronousProcessingChangesListener<Integer> onAsynchronousProcessingChangesListener) {
        String address = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.remove_notification);
        for (DeleteMessageRequest deleteMessageRequest : deleteMessageRequests) {
            HttpAsyncHelper<Integer> httpAsyncHelper = new HttpAsyncHelper<>(address, onAsynchronousProcessingChangesListener);
            httpAsyncHelper.setContext(context);
            httpAsyncHelper.post(deleteMessageRequest, Integer.class);
        }
    }
}
