/*
 * Declares the backend endpoints as a Retrofit interface; LanteTraApi turns it into a proxy whose
 * methods return RxJava Observables with Gson-mapped bodies. Endpoints come in two shapes: fixed
 * paths written in the annotation, and a bare @GET or @POST whose target comes from the @Url
 * argument at call time. Many methods also take an Authorization value per call, and several take
 * a placeholder body. Responses pass through the converter and call adapter chain set up in
 * LanteTraApi, so the types named here are what Gson is asked to build.
 */
package com.talvario.ixviria.api;

import com.talvario.ixviria.api.model.ClaimedVoucher;
import com.talvario.ixviria.api.model.DashboardMainResponse;
import com.talvario.ixviria.api.model.DrivePointsResponse;
import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.api.model.Reward;
import com.talvario.ixviria.api.model.SummaryReward;
import com.talvario.ixviria.api.model.UserAnswer;
import com.talvario.ixviria.api.model.VehicleFilter;
import com.talvario.ixviria.api.request.AddDriverRequest;
import com.talvario.ixviria.api.request.BarcodeRequest;
import com.talvario.ixviria.api.request.ConfirmPinRequest;
import com.talvario.ixviria.api.request.ConfirmUserRequest;
import com.talvario.ixviria.api.request.ConsentRequest;
import com.talvario.ixviria.api.request.DrivingAppRequest;
import com.talvario.ixviria.api.request.DrivingPointsHistoryRequest;
import com.talvario.ixviria.api.request.IssueRequest;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.request.ProcessLeadRequest;
import com.talvario.ixviria.api.request.QueryRequest;
import com.talvario.ixviria.api.request.RegisterRequest;
import com.talvario.ixviria.api.request.RequestPinRequest;
import com.talvario.ixviria.api.request.RequestPinWithLegalRefRequest;
import com.talvario.ixviria.api.request.TagUserRequest;
import com.talvario.ixviria.api.request.UpdateEndDateRequest;
import com.talvario.ixviria.api.request.VehicleRequest;
import com.talvario.ixviria.api.request.VoucherRequest;
import com.talvario.ixviria.api.response.AdditionalDriverResponse;
import com.talvario.ixviria.api.response.AvailableVouchersResponse;
import com.talvario.ixviria.api.response.BarcodeResponse;
import com.talvario.ixviria.api.response.CategoriesResponse;
import com.talvario.ixviria.api.response.ConfirmUserResponse;
import com.talvario.ixviria.api.response.DriverProfileResponse;
import com.talvario.ixviria.api.response.DrivingAppResponse;
import com.talvario.ixviria.api.response.DrivingPointsHistoryResponse;
import com.talvario.ixviria.api.response.EndProgramResponse;
import com.talvario.ixviria.api.response.MonthlyEarningResponse;
import com.talvario.ixviria.api.response.MonthlyVouchersResponse;
import com.talvario.ixviria.api.response.OrderSensorResponse;
import com.talvario.ixviria.api.response.PartnersResponse;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.api.response.QueryResponse;
import com.talvario.ixviria.api.response.RegisterResponse;
import com.talvario.ixviria.api.response.RewardsResponse;
import com.talvario.ixviria.api.response.VouchersResponse;
import com.talvario.ixviria.api.response.WeeklyDriverScoreResponse;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface LanteTraApiService {

    /**
     * Retrofit resolves a path that starts with a slash against the host of the base URL and drops
     * the base URL's own path: with a base path of /api/, this request goes to
     * /vitalitydriveservices/... and not /api/vitalitydriveservices/...
     */
    @GET("/vitalitydriveservices/restful-services/questionnaires")
    Observable<List<Questionnaire>> getQuestionnaires();

    /**
     * The int is written into {id} as decimal text, so id 42 requests .../questionnaires/new/42.
     */
    @GET("/vitalitydriveservices/restful-services/questionnaires/new/{id}")
    Observable<Questionnaire> getNewQuestionnaire(@Path("id") int id);

    @GET("/vitalitydriveservices/restful-services/questionnaires/completed/{id}")
    Observable<Questionnaire> getCompletedQuestionnaire(@Path("id") int id);

    /**
     * Gson writes the answer list as a JSON array, so an empty list is sent as []; a null body
     * makes Retrofit throw before any request is made.
     */
    @POST("/vitalitydriveservices/restful-services/questionnaires/{id}")
    Observable<Questionnaire> sendAnswers(@Path("id") int id, @Body List<UserAnswer> answer);

    @POST("/vitalitydriveservices/restful-services/consent")
    Observable<com.talvario.ixviria.api.response.BaseResponse> consent(@Body ConsentRequest request);

    /**
     * Unlike the slash-prefixed paths, this relative path is appended to the base URL's path, so a
     * base path of /api/ gives /api/drive-services/rest/phone-only/order. No body is declared, and
     * Retrofit sends an empty body for a POST without one.
     */
    @POST("drive-services/rest/phone-only/order")
    Observable<ArrayList<com.talvario.ixviria.api.response.OrderSensorResponse>> orderSensors();

    @POST("drive-services/rest/phone-only/tag-user")
    Observable<com.talvario.ixviria.api.response.BaseResponse> setTagUser(@Body TagUserRequest request);

    @GET
    Observable<PartnersResponse> getPartners(@Header("Authorization") String authorization, @Url String url);

    @GET("/drive-services/rest/vehicles/filter")
    Observable<List<VehicleFilter>> getVehicleFilter();

    @GET("/drive-services/rest/ph-event-point-history")
    Observable<DrivePointsResponse> getPointsHistory();

    /**
     * Same shape as getPartners: the caller supplies both the header value and the target URL on
     * every call.
     */
    @GET
    Observable<AdditionalDriverResponse> getAdditionalDrivers(@Header("Authorization") String accessToken, @Url String url);

    @GET
    Observable<DriverProfileResponse> getDriverProfile(@Url String url);

    @POST
    Observable<RewardsResponse> getRewards(@Body Object ignored, @Url final String url);

    @POST
    Observable<VouchersResponse> getVouchers(@Body VoucherRequest request, @Url final String url);

    /**
     * Posts to a caller-chosen URL like getVouchers and decodes into the same VouchersResponse
     * type.
     */
    @POST
    Observable<VouchersResponse> issue(@Body IssueRequest request, @Url final String url);

    /**
     * The Integer is written into {voucherCd} with its text form; a null value makes Retrofit
     * throw instead of sending the request.
     */
    @POST("/vb_activerewardsintegrationservices/restful-services/vouchers/{voucherCd}")
    Observable<ClaimedVoucher> claimVoucher(@Path("voucherCd") Integer voucherCd);

    @GET("/vb_activerewardsintegrationservices/restful-services/vouchers/available")
    Observable<AvailableVouchersResponse> getAvailableVouchers();

    @GET("/vb_activerewardsintegrationservices/restful-services/history/vouchers")
    Observable<MonthlyVouchersResponse> getMonthlyRewardsHistory();

    @GET("/vb_activerewardsintegrationservices/restful-services/history/rewards")
    Observable<MonthlyEarningResponse> getEarningHistory();

    /**
     * Fixed-path GET with no arguments, returning Reward, while the overload above posts to a
     * caller URL and returns RewardsResponse.
     */
    @GET("/vb_activerewardsintegrationservices/restful-services/rewards/dashboard")
    Observable<Reward> getRewards();

    @GET("/vb_activerewardsintegrationservices/restful-services/rewards/summary")
    Observable<SummaryReward> getRewardsSummary();

    /**
     * Same placeholder-body pattern as getRewards(Object, String), so the Object argument must be
     * non-null.
     */
    @POST
    Observable<EndProgramResponse> loadEndProgram(@Body Object ignored, @Url final String url);

    @POST
    Observable<DashboardMainResponse> loadDashboardMain(@Body Object ignored, @Url final String url);

    /**
     * Posts with no body to a fixed path, while loadDashboardMain sends a placeholder body to a
     * caller-chosen URL; both decode into DashboardMainResponse.
     */
    @POST("/drive-services/rest/dashboard/main")
    Observable<DashboardMainResponse> getDashboardMain();

    /**
     * Both this and loadWeeklyDriverScores rely only on the caller's URL and carry no per-call
     * header or body.
     */
    @GET
    Observable<CategoriesResponse> getCategories(@Url String url);

    @GET
    Observable<WeeklyDriverScoreResponse> loadWeeklyDriverScores(@Url String url);

    /**
     * Header, body and URL all come from the caller; the order of the parameters does not change
     * how the request is built.
     */
    @POST
    Observable<DrivingPointsHistoryResponse> getDrivingPoints(@Header("Authorization") String accessToken,
                                                                    @Body DrivingPointsHistoryRequest body,
                                                                    @Url final String url);

    @POST
    Observable<DrivingAppResponse> loadDrivingAppDashboard(@Body
                                                                      DrivingAppRequest body,
                                                                               @Url
                                                                      final String url);

    /**
     * The body must be non-null even though it is named ignored; Gson serializes whatever object
     * is passed.
     */
    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> forgetMe(@Body Object ignored, @Url final String url);

    /**
     * The two requestPin overloads share a name, method and header; Java picks one by the static
     * type of the body argument, and Gson then writes that type's fields.
     */
    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> requestPin(@Header("Authorization") String auth,
                                                                                                                               @Body final RequestPinRequest requestPinRequest,
                                                                                                                               @Url final String url);

    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> requestPin(@Header("Authorization") String auth,
                                                                                                                               @Body final RequestPinWithLegalRefRequest requestPinRequest,
                                                                                                                                @Url final String url);

    /**
     * Like register, verifyAccessCode, confirmPin and verifyPin below, this takes a per-call
     * Authorization value, a typed request body and the target URL.
     */
    @POST
    Observable<ConfirmUserResponse> confirmAuth(@Header("Authorization") String auth,
                                                                                                              @Body final ConfirmUserRequest confirmUserRequest,
                                                                                                               @Url final String url);

    @POST
    Observable<RegisterResponse> register(@Header("Authorization") String auth,
                                                                                             @Body final RegisterRequest registerRequest,
                                                                                              @Url final String url);

    @POST
    Observable<BarcodeResponse> verifyAccessCode(@Header("Authorization") String auth,
                                                                                                       @Body final BarcodeRequest barcodeRequest,
                                                                                                        @Url final String url);

    /**
     * confirmPin and verifyPin both decode into PinResponse but take different request types, so
     * the caller's body type sets which fields are sent.
     */
    @POST
    Observable<PinResponse> confirmPin(@Header("Authorization") String auth,
                                                                                                                        @Body final ConfirmPinRequest requestPinRequest,
                                                                                                                         @Url final String url);

    @POST
    Observable<PinResponse> verifyPin(@Header("Authorization") String auth,
                                                                                                                      @Body final PinRequest requestPinRequest,
                                                                                                                       @Url final String url);

    /**
     * Carries no per-call Authorization argument; only the body and URL vary.
     */
    @POST
    Observable<QueryResponse> sendQuery(@Body QueryRequest queryRequest, @Url final String url);

    /**
     * Shares AddDriverRequest with removeAdditionalDriver; the two differ only in the URL the
     * caller passes.
     */
    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> addNewDriver(@Header("Authorization") String auth,
                                                                                        @Body AddDriverRequest addDriverRequest,
                                                                                        @Url final String url);

    /**
     * associate, leadProcess and updateEndDate take no per-call Authorization argument, unlike the
     * driver and PIN calls.
     */
    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> associate(@Body VehicleRequest vehicleRequest,
                                                                              @Url final String url);

    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> leadProcess(@Body ProcessLeadRequest processLeadRequest,
                                                                                    @Url final String url);

    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> updateEndDate(@Body UpdateEndDateRequest updateEndDateRequest,
                                                                                 @Url final String url);

    /**
     * Same parameters as addNewDriver, so the URL argument alone decides whether a driver is added
     * or removed.
     */
    @POST
    Observable<com.talvario.ixviria.api.response.BaseResponse> removeAdditionalDriver(
                                                                                               @Header("Authorization") String auth,
                                                                                               @Body final AddDriverRequest addDriverRequest,
                                                                                               @Url final String url);

}
