/*
 * Declares the REST endpoints of the patient app as suspend functions: registration, password
 * reset, account deletion, orders, reception records, feedback, document signing, patient dialog
 * actions, identity data and e-mail change. Retrofit turns each into an HTTP call through
 * ApiClient's client, so bodies and results pass through Gson. The four methods marked with the
 * "Authorization: none" header go out with no token, because AuthInterceptor strips that header.
 * Every other method gets a Bearer token when one is stored. Five methods return
 * CreateActionResponse and seven return a raw ResponseBody, which callers read or ignore
 * themselves.
 */
package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.CancelRecordRequest
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.models.CreateActionResponse
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMobileAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTaxationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetDMSPoliciesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetMobileAppDataResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionForMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionsForMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmDeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.IRCreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonContractRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonalAgreementRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryBasketRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendIdentityDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendEmailRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmEmailRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SetReviewRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignReceptionDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.AddMessageToProblemResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CheckActionsForMobileResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CodeConfirmationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ConfirmForgotPasswordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateInternetRecordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateOrderResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateProblemResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.DeleteUserResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ForgotPasswordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetOptionsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PersonContractResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PersonalAgreementResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PhoneConfirmationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PrepareInternetEntryBasketResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.SignDocumentConfirmationRequestResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.SignDocumentResponse
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords

interface ApiService {

    /**
     * Регистрация нового пользователя
     */
    @POST("/api/Mobile/CodeConfirmation")
    @Headers("Authorization: none")
    suspend fun registerPhoneConfirm(@Body request: CodeConfirmationRequest): CodeConfirmationResponse

    /**
     * Подтверждение записи
     */
    @GET("/api/Web/confirmationMobile/{MEDORG_ID}/{IDR}")
    suspend fun confirmRecord(@Path("MEDORG_ID") medorgId: Int, @Path("IDR") idr: Int): String

    /**
     * Регистрация нового пользователя. Получение кода подтверждения телефона
     */
    @POST("/api/Mobile/PhoneConfirmationSec")
    @Headers("Authorization: none")
    suspend fun registerPhoneRequest(@Body request: PhoneConfirmationRequest): PhoneConfirmationResponse

    /**
     * Список сервисов для записи в интернет-регистратуру
     */
    @GET("/api/Web/allService/{MEDORG_ID}/{DOCT_ID}")
    suspend fun getServices(@Path("MEDORG_ID") medorgId: Int,
                             @Path("DOCT_ID") doctId: Int,
                             @Query("SOURCE") source: Int = 2,
                             @Query("WORK_ID") workId: Int = 0,
                             @Query("RECEPTION_KIND") reception_kind: Int = 0,
                             @Query("BRANCH_ID") branchId: Int = 0): List<ServiceModel>

    /**
     * Восстановление пароля. Запрос кода подтверждения
     */
    @POST("/api/mobile/ForgotPasswordSec")
    suspend fun resetPasswordRequest(@Body request: ForgotPasswordRequest): ForgotPasswordResponse

    /**
     * Восстановление пароля. Подтверждение кода
     */
    @POST("/api/Mobile/ConfirmForgotPassword")
    suspend fun resetPasswordConfirm(@Body request: ConfirmForgotPasswordRequest): ConfirmForgotPasswordResponse

    /**
     * Удаление пользователя. Запрос на удаление
     */
    @POST("/api/Mobile/DeleteUser")
    suspend fun deleteUserRequest(@Body request: DeleteUserRequest): DeleteUserResponse

    /**
     * Удаление пользователя. Подтверждение удаления
     */
    @POST("/api/Mobile/ConfirmDeleteUser")
    suspend fun deleteUserConfirm(@Body request: ConfirmDeleteUserRequest): ResponseBody

    /**
     * Создание заказа для интернет-записи
     */
    @POST("/api/Web/CreateOrder")
    @Headers("Authorization: none")
    suspend fun createWebOrder(@Body request: IRCreateOrderRequest): CreateOrderResponse

    /**
     * Создания заказа
     */
    @POST("/api/reception/CreateOrder")
    suspend fun createReceptionOrder(@Body requeset: CreateOrderRequest): CreateOrderResponse

    /**
     * Данные для переноса
     */
    @POST("/api/reception/GetTransferData")
    suspend fun getTransferData(@Body request: GetTransferDataRequest): GetTransferDataResponse

    /**
     * Отмена записи
     */
    @POST("/api/reception/CancelRecord")
    suspend fun cancelReception(@Body request: CancelRecordRequest): CreateActionResponse

    /**
     * Создание обращения в поддержку
     */
    @POST("/api/feedback/CreateProblem")
    suspend fun createFeedbackProblem(@Body request: CreateProblemRequest): CreateProblemResponse

    /**
     * Список категорий для формирования обращения в поддержку
     */
    @GET("/api/feedback/Categories/{MEDORG_ID}")
    suspend fun getFeedbackCategories(@Path("MEDORG_ID") id: Int): List<ProblemCategory>

    /**
     * Получение параметров
     */
    @POST("/api/system/GetOptions")
    suspend fun getOptions(@Body request: GetOptionsRequest): GetOptionsResponse

    /**
     * Добавить сообщение к обращению
     */
    @POST("/api/feedback/AddMessageToProblem")
    suspend fun addFeedbackMessage(@Body request: AddMessageToProblemRequest): AddMessageToProblemResponse

    /**
     * Подписание договора с пациентом
     */
    @POST("/api/ClientProfile/SignPersonDogovor")
    suspend fun signPersonContract(@Body request: SignPersonDogovorRequest): CreateActionResponse

    /**
     * Печать договора с пациентом
     */
    @POST("/api/printForm/PersonContract")
    suspend fun requestPersonContract(@Body request: PersonContractRequest): PersonContractResponse

    /**
     * Запрос кода подтверждения для подписи документа
     */
    @POST("/api/mobile/SignDocumentSec")
    suspend fun requestSignDocumentConfirmationCode(@Body request: SignDocumentRequest): SignDocumentResponse

    /**
     * Проверка кода подтверждения
     */
    @POST("/api/mobile/SignDocumentConfirmation")
    suspend fun sendSignDocumentConfirmationCode(@Body request: SignDocumentConfirmationRequest): SignDocumentConfirmationRequestResponse

    /**
     * Диалог с пациентом (реплики диалога)
     */
    @POST("/api/action/CheckActionsForMobile")
    suspend fun checkActions(@Body request: CheckActionsForMobileRequest): CheckActionsForMobileResponse

    /**
     * Получить конкретную реплику диалога с пациентом (по id)
     */
    @POST("/api/action/CheckActionForMobile")
    suspend fun checkAction(@Body request: CheckActionForMobileRequest): CheckActionsForMobileResponse

    /**
     * Создание записи из сообщения
     */
    @POST("/api/notification/onCreateRecordFromMessage")
    suspend fun onCreateRecordFromMessage(@Body request: OnCreateRecordFromMessageRequest): ResponseBody

    /**
     * Создание записи из акции
     */
    @POST("/api/promotion/onCreateRecordFromPromotion")
    suspend fun onCreateRecordFromPromotion(@Body request: OnCreateRecordFromPromotionRequest): ResponseBody

    /**
     * Отправка идентификационных данных клиента
     */
    @POST("/api/ClientProfile/SendIdentityData")
    suspend fun sendClientIdentityData(@Body request: SendIdentityDataRequest): CreateActionResponse

    /**
     * Информация о карте клиента
     */
    @POST("api/ClientProfile/ClientCardInfo")
    suspend fun getClientCardInfo(@Body request: GetClientCardInfoRequest): GetClientCardInfoResponse

    /**
     * Отзыв записи в МО
     */
    @POST("/api/reception/SetReview")
    suspend fun setReceptionReview(@Body request: SetReviewRequest): ResponseBody

    /**
     * Подготовка записи в МО
     */
    @POST("/api/reception/PrepareInternetEntryBasket")
    suspend fun prepareReceptionBasket(@Body request: PrepareInternetEntryBasketRequest): PrepareInternetEntryBasketResponse

    /**
     * Подпись документа
     */
    @POST("/api/reception/SignReceptionDocument")
    suspend fun signReceptionDocument(@Body request: SignReceptionDocumentRequest): CreateActionResponse

    /**
     * Создать интернет-запись
     */
    @POST("/api/Web/createRecordMobile")
    suspend fun createRecord(@Body request: CreateInternetRecordRequest): CreateInternetRecordResponse

    /**
     * Запросить согласие на обработку
     */
    @POST("/api/printForm/PersonalAgreement")
    @Headers("Authorization: none")
    suspend fun getPersonalAgreement(@Body request: PersonalAgreementRequest): PersonalAgreementResponse

    /**
     * Данные медицинской организации (филиалы, ссылки, реквизиты)
     */
    @POST("/api/Mobile/GetMobileAppData")
    suspend fun getMobileAppData(@Body request: GetMobileAppDataRequest): GetMobileAppDataResponse

    /**
     * Записи пациента (ожидающие, подтверждённые, история)
     */
    @POST("/api/reception/GetUserRecords")
    suspend fun getUserRecords(@Body request: ReceptionRecordsRequest): UserRecords

    /**
     * Одна запись пациента
     */
    @POST("/api/reception/GetUserRecord")
    suspend fun getUserReceptionRecord(@Body request: ReceptionRecordRequest): ReceptionRecord

    /**
     * Удаление переданных данных на сервере
     */
    @POST("/api/reception/DeleteTransferData")
    suspend fun deleteTransferData(@Body request: DeleteTransferDataRequest): ResponseBody

    /**
     * Запрос справки для налоговой
     */
    @POST("/api/taxation/GetTaxation")
    suspend fun getTaxation(@Body request: GetTaxationRequest): CreateActionResponse

    /**
     * Полисы ДМС пациента
     */
    @POST("/api/ClientProfile/GetDMSPolicies")
    suspend fun getUserDMSPolicies(@Body request: GetDMSPoliciesRequest): GetDMSPoliciesResponse

    /**
     * Смена e-mail пациента: на адрес отправляется код подтверждения
     */
    @POST("/api/ClientProfile/SendEmail")
    suspend fun sendEmail(@Body request: SendEmailRequest): ResponseBody

    /**
     * Подтверждение e-mail кодом (401 - неверный код)
     */
    @POST("/api/ClientProfile/ConfirmEmail")
    suspend fun confirmEmail(@Body request: ConfirmEmailRequest): ResponseBody

}
