/*
 * A process-wide singleton that links starting an action to handling its result. registerAction
 * passes a new action's GUID, barcode and type to the polling view model owned by
 * ApplicationDataManager. When a finished action comes back, handle finds the handler for its
 * response type, lets it process the action, then lets it notify. init must run before
 * getInstance, which throws otherwise.
 */
package ru.jalnezo.simedpatientcommon.core.actions

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.handlers.ActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetMedicalDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetTaxationActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignPersonDogovorHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignReceptionDocumentHandler
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager

/**
 * The action queue seen from the app: new actions are registered with the polling ActionsViewModel,
 * and finished actions that the view model has no branch for are passed here to the handler of their
 * response type. Set up once with the application context (ApplicationDataManager does it).
 */
class ActionsService private constructor(private val context: Context) {

    /** Handlers by response type, made on first use. */
    private val handlers: Map<PatientActionType, ActionHandler> by lazy {
        // Only these four response types are served. Because the map is built lazily, the handlers
        // are created on the first handle call, all with the application context.
        mapOf(
            PatientActionType.get_medical_data_response to GetMedicalDataHandler(context),
            PatientActionType.get_taxation_response to GetTaxationActionHandler(context),
            PatientActionType.sign_person_dogovor_response to SignPersonDogovorHandler(context),
            PatientActionType.sign_reception_document_response to SignReceptionDocumentHandler(context),
        )
    }

    /**
     * Puts the action into the polling loop (and the database), so its result is fetched.
     */
    fun registerAction(actionGUID: String, barcode: String, type: PatientActionType) {
        // The actions model is fetched from ApplicationDataManager on every call, not kept in a
        // field.
        ApplicationDataManager.getInstance(context).getActionsModel().registerAction(actionGUID, barcode, type)
    }

    /**
     * Runs the handler of the action's type, then its notify. Returns false when no handler serves
     * the type, so the action stays pending.
     */
    fun handle(action: PatientAction): Boolean {
        // An action whose code the enum does not list has a null type, so it also finds no handler
        // and returns false.
        val handler = handlers[action.actionType] ?: return false
        handler.handle(action)
        // notify runs only after handle returns. If handle throws, notify is skipped and the
        // exception reaches the caller.
        handler.notify(action)
        return true
    }

    companion object {
        /**
         * Volatile lets the lock-free getInstance see the instance that init published under its
         * lock.
         */
        @Volatile
        private var instance: ActionsService? = null

        /** Creates the service on the first call; later calls return the same one. */
        @JvmStatic
        fun init(context: Context): ActionsService = synchronized(this) {
            // Keeps the application context so the singleton does not hold an activity, and falls
            // back to the given context when that is null. Later calls ignore their context.
            instance ?: ActionsService(context.applicationContext ?: context).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): ActionsService =
            instance ?: throw IllegalStateException("ActionsService.init(context) has not been called")
    }
}
