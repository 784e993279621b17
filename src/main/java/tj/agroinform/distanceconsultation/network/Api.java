/*
 * Declares the backend's HTTP endpoints, and Retrofit builds the implementation from these
 * annotations. Reference lists (languages, countries, oblasts, sectors, categories, subcategories,
 * companies, company sectors) are fetched per language id placed in the path. Account and company
 * calls post a model as the JSON body, and calls that need a login take the token as the
 * Authorization header. Methods returning Single go through the RxJava2 adapter, while those
 * returning Call are run by the caller with execute or enqueue.
 */
package tj.agroinform.distanceconsultation.network;

import java.util.List;

import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import tj.agroinform.distanceconsultation.model.APIBody;
import tj.agroinform.distanceconsultation.model.APIResponse;
import tj.agroinform.distanceconsultation.model.CallHistory;
import tj.agroinform.distanceconsultation.model.Category;
import tj.agroinform.distanceconsultation.model.Company;
import tj.agroinform.distanceconsultation.model.CompanyResponse;
import tj.agroinform.distanceconsultation.model.CompanySector;
import tj.agroinform.distanceconsultation.model.Country;
import tj.agroinform.distanceconsultation.model.Language;
import tj.agroinform.distanceconsultation.model.Oblast;
import tj.agroinform.distanceconsultation.model.OrderBody;
import tj.agroinform.distanceconsultation.model.OrderResponse;
import tj.agroinform.distanceconsultation.model.OrderStatusBody;
import tj.agroinform.distanceconsultation.model.OrderStatusResponse;
import tj.agroinform.distanceconsultation.model.RateCompany;
import tj.agroinform.distanceconsultation.model.ResetPasswordConfirmationResponse;
import tj.agroinform.distanceconsultation.model.ResetPasswordResponse;
import tj.agroinform.distanceconsultation.model.Sector;
import tj.agroinform.distanceconsultation.model.Subcategory;
import tj.agroinform.distanceconsultation.model.User;
import tj.agroinform.distanceconsultation.model.UserDetailsResponse;
import tj.agroinform.distanceconsultation.model.UserLoginResponse;
import tj.agroinform.distanceconsultation.model.UserSignUpResponse;

/** The backend's REST service, relative to Helper.mURL. Tokens are "Bearer &lt;token&gt;". */
public interface Api {

    /**
     * With App's RxJava2CallAdapterFactory.create(), a Single runs its request on the subscribing
     * thread, so subscribeOn decides where it runs; a non-2xx answer ends the Single with an
     * HttpException.
     */
    @GET("languages")
    Single<List<Language>> getLanguages();

    @GET("countries")
    Single<List<Country>> getCountries();

    /**
     * Overload that adds the language id as a path segment, e.g. 2 gives countries/2; Retrofit
     * throws on a null id instead of sending a request.
     */
    @GET("countries/{lang}")
    Single<List<Country>> getCountries(@Path("lang") Integer languageId);

    @GET("oblasts/{lang}")
    Single<List<Oblast>> getOblasts(@Path("lang") Integer languageId);

    @GET("sectors/{lang}")
    Single<List<Sector>> getSectors(@Path("lang") Integer languageId);

    @GET("categories/{lang}")
    Single<List<Category>> getCategories(@Path("lang") Integer languageId);

    @GET("subcategories/{lang}")
    Single<List<Subcategory>> getSubcategories(@Path("lang") Integer languageId);

    /**
     * Country comes first in the path: country 1 with language 3 gives companies/1/3.
     */
    @GET("companies/{country}/{lang}")
    Single<List<Company>> getCompanies(@Path("country") int countryId, @Path("lang") Integer languageId);

    @GET("company-sector/{country}/{lang}")
    Single<List<CompanySector>> getCompanySector(@Path("country") int countryId, @Path("lang") Integer languageId);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    /**
     * This and the next three calls send the User as the JSON body without a token; a null body
     * makes Retrofit throw.
     */
    @POST("login")
    Single<UserLoginResponse> loginUser(@Body User user);

    @POST("register")
    Single<UserSignUpResponse> storeUser(@Body User user);

    @POST("password/confirmation")
    Single<ResetPasswordConfirmationResponse> recoverySendConfirmation(@Body User user);

    @POST("password/reset")
    Single<ResetPasswordResponse> resetPassword(@Body User user);

    /**
     * A null token leaves the Authorization header out rather than sending it empty.
     */
    @GET("user")
    Single<UserDetailsResponse> userDetails(@Header("Authorization") String token);

    @POST("user")
    Single<UserDetailsResponse> updateUserProfile(@Body User user, @Header("Authorization") String token);

    @POST("company/store")
    Single<CompanyResponse> storeCompany(@Body Company company, @Header("Authorization") String token);

    @POST("company/update")
    Single<CompanyResponse> updateCompany(@Body Company company, @Header("Authorization") String token);

    @POST("company/rate")
    Single<CompanyResponse> rateCompany(@Body RateCompany rateCompany, @Header("Authorization") String token);

    @POST("can-call")
    Single<APIResponse> canCall(@Body APIBody body, @Header("Authorization") String token);

    /**
     * From here the methods return Call: on a non-2xx answer body() is null and the reply sits in
     * errorBody().
     */
    @GET("balance")
    Call<APIResponse> getUserBalance(@Header("Authorization") String token);

    @POST("order/register")
    Call<OrderResponse> orderRegister(@Body OrderBody body, @Header("Authorization") String token);

    @POST("order/status")
    Call<OrderStatusResponse> orderUpdateStatus(@Body OrderStatusBody body, @Header("Authorization") String token);

    @GET("call-history")
    Call<List<CallHistory>> getCallHistory(@Header("Authorization") String token);
}
