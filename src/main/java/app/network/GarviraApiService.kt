/*
 * Declares the app's HTTP API as one Retrofit interface. Each method maps to one endpoint through
 * its verb annotation and relative path, and Retrofit generates the implementation at runtime.
 * That implementation turns @Path, @Query, @Header and @Body arguments into a request and parses
 * the response into the declared Call type. No method does any I/O; a caller gets a Call and must
 * execute or enqueue it. Paging mostly goes through offset and limit query values. Several groups
 * of methods share one URL and differ only in body or response type, and many reader endpoints
 * carry a reading or posting context in a custom header.
 */
package app.network

import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationRef
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.Author
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.AuthorStats
import com.garvira.android.models.Book
import com.garvira.android.models.Bookmark
import com.garvira.android.models.BookmarkedForm
import com.garvira.android.models.Bookstore
import com.garvira.android.models.BookstoreRoot
import com.garvira.android.models.Comment
import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.Country
import com.garvira.android.models.Course
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.EvenfallEvent
import com.garvira.android.models.FeedItem
import com.garvira.android.models.Form
import com.garvira.android.models.FormCheckout
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Group
import com.garvira.android.models.GroupSearchResult
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.Invite
import com.garvira.android.models.NestedUser
import com.garvira.android.models.Notification
import com.garvira.android.models.PagesReadBoard
import com.garvira.android.models.PaymentIntentResponse
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.Profile
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.PurchaseParams
import com.garvira.android.models.Quote
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReadAloudRef
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.ReadingHourPreferences
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Report
import com.garvira.android.models.Request
import com.garvira.android.models.Review
import com.garvira.android.models.School
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.Segmentation
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.TranslationEntry
import com.garvira.android.models.User
import com.garvira.android.models.UserHighlight
import com.garvira.android.models.UserSearchResult
import com.garvira.android.network.models.ActivityIdBody
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.BeforeBody
import com.garvira.android.network.models.ColorBody
import com.garvira.android.network.models.CommandeerBody
import com.garvira.android.network.models.CommentResponse
import com.garvira.android.network.models.ContentBody
import com.garvira.android.network.models.CreatedTextBody
import com.garvira.android.network.models.FormRecommendation
import com.garvira.android.network.models.FormResult
import com.garvira.android.network.models.FormUpdate
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.NameBody
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.PrivacyValueBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.ReadAloudPostBody
import com.garvira.android.network.models.ReadAloudPostResponse
import com.garvira.android.network.models.ReadAloudReplyPostBody
import com.garvira.android.network.models.ReadAloudReplyPostResponse
import com.garvira.android.network.models.ReadAloudReplyUpdateBody
import com.garvira.android.network.models.ReviewBody
import com.garvira.android.network.models.SimplePrivacyBody
import com.garvira.android.network.models.TextBody
import com.garvira.android.network.models.TitleBody
import com.garvira.android.network.models.UploadArticleBody
import com.garvira.android.network.models.UploadResponse
import com.garvira.android.network.models.UserIdsBody

import app.network.interceptors.AuthInterceptor

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Every method needs exactly one HTTP verb annotation, and every parameter needs one Retrofit
 * parameter annotation; otherwise Retrofit throws, at the latest when the method is first called.
 * Paths without a leading slash resolve under the base URL. Paths starting with "/" resolve from
 * the host root. So if the base URL has a path such as "api/", then "/forms/x" becomes "/forms/x"
 * while "forms/x" becomes "/api/forms/x".
 */
interface GarviraApiService {
    /**
     * The PUT below sends the same Auth.Password body to the same path, so the HTTP verb is the
     * only thing that separates logging in from updating the password login.
     */
    @POST("auth/password")
    fun loginPassword(@Body password: Auth.Password): Call<Auth.Result>

    @PUT("auth/password")
    fun updatePasswordAuth(@Body password: Auth.Password): Call<Auth.Result>

    @POST("auth/password/reset")
    fun resetPassword(@Body body: Auth.ResetPassword): Call<Auth.ResetPasswordResponse>

    /**
     * Facebook, Google and Microsoft follow the same pattern: POST and PUT share a path and a body
     * type, and both return Auth.Result.
     */
    @PUT("auth/facebook")
    fun updateFacebookAuth(@Body facebook: Auth.Facebook): Call<Auth.Result>

    @POST("auth/facebook")
    fun loginFacebook(@Body facebook: Auth.Facebook): Call<Auth.Result>

    @POST("auth/google")
    fun loginGoogle(@Body body: Auth.Google): Call<Auth.Result>

    @PUT("auth/google")
    fun updateGoogleAuth(@Body body: Auth.Google): Call<Auth.Result>

    @PUT("auth/twitter")
    fun updateTwitterAuth(@Body twitter: Auth.Twitter): Call<Auth.Result>

    @POST("auth/apple")
    fun loginApple(@Body body: Auth.Apple): Call<Auth.Result>

    @PUT("auth/microsoft")
    fun updateMicrosoftAuth(@Body body: Auth.Microsoft): Call<Auth.Result>

    @POST("auth/microsoft")
    fun loginMicrosoft(@Body body: Auth.Microsoft): Call<Auth.Result>

    @POST("auth/clever")
    fun loginClever(@Body body: Auth.OAuthCode): Call<Auth.Result>

    /**
     * Only four methods carry SkipAuth: loginEsidoc, loginGar, loginOneTimeToken and
     * unregisterDevice.
     */
    @POST("auth/esidoc")
    @AuthInterceptor.SkipAuth
    fun loginEsidoc(@Body body: Auth.Esidoc): Call<Auth.Result>

    @POST("auth/gar")
    @AuthInterceptor.SkipAuth
    fun loginGar(@Body body: Auth.GAR): Call<Auth.Result>

    @POST("auth/cned")
    fun loginCned(@Body body: Auth.Cned): Call<Auth.Result>

    /**
     * HarperCollins, Simon & Schuster, Clever and Wall Street Journal all send the same
     * Auth.OAuthCode body, so only the path picks the provider.
     */
    @POST("auth/harpercollins")
    fun loginHarperCollins(@Body body: Auth.OAuthCode): Call<Auth.Result>

    @POST("auth/simonschuster")
    fun loginSimonSchuster(@Body body: Auth.OAuthCode): Call<Auth.Result>

    @PUT("auth/simonschuster")
    fun updateSimonSchusterAuth(@Body body: Auth.OAuthCode): Call<Auth.Result>

    @POST("auth/harlequin")
    fun loginHarlequin(@Body body: Auth.HarlequinClientToken): Call<Auth.Result>

    /**
     * There is no body and the response type is Void, so the caller learns the outcome only from
     * the status code.
     */
    @DELETE("auth/simonschuster")
    fun logoutSimonSchuster(): Call<Void>

    @POST("auth/wallstreetjournal")
    fun loginWallStreetJournal(@Body body: Auth.OAuthCode): Call<Auth.Result>

    /**
     * The one-time token goes in the JSON body here, but deleteOneTimeToken below sends it as a
     * query value, so that token appears in the request URL.
     */
    @PUT("auth/one-time")
    @AuthInterceptor.SkipAuth
    fun loginOneTimeToken(@Body token: Auth.OneTimeToken): Call<Auth.Result>

    @DELETE("auth/one-time")
    fun deleteOneTimeToken(@Query("token") token: String): Call<Void>

    /**
     * Redeeming sends the code inside the JSON body, while lookupEducationCode sends it as the
     * query value code=.
     */
    @POST("education/codes/redeem")
    fun redeemEducationCode(@Body body: Auth.RedeemInviteBody): Call<RawResponse>

    @GET("education/codes/lookup")
    fun lookupEducationCode(@Query("code") code: String): Call<Invite>

    /**
     * Paging order varies across this interface. Here it is offset then limit, but getClassmates
     * and several others take limit first. Both are Int, so a swapped positional call still
     * compiles: getClassmates(id, 0, 20) asks for limit 0 and offset 20.
     */
    @GET("users/{id}/followers")
    fun getFollowers(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<NestedUser>>

    /**
     * Retrofit requires HEAD methods to return Call<Void> because a HEAD response has no body;
     * callers read only the status code and headers.
     */
    @HEAD("users/{id}/followers")
    fun checkFollowers(@Path("id") id: String): Call<Void>

    @GET("users/{id}/following")
    fun getFollowing(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<NestedUser>>

    @HEAD("users/{id}/following")
    fun checkFollowing(@Path("id") id: String): Call<Void>

    /**
     * The Kotlin parameter is named token but binds to {id}. Retrofit uses only the annotation's
     * name, so renaming the parameter does not change the URL. updateFriends below has the same
     * pairing.
     */
    @PUT("users/{id}/following")
    fun updateFollowing(@Path("id") token: String, @Body profile: PrivacyValueBody): Call<Void>

    /**
     * followUser and unfollowUser send the same two ids to the same path; POST versus DELETE is
     * the only difference.
     */
    @POST("users/{id}/following/{friendId}")
    fun followUser(@Path("id") id: String, @Path("friendId") friendId: String): Call<RawResponse>

    @DELETE("users/{id}/following/{friendId}")
    fun unfollowUser(@Path("id") id: String, @Path("friendId") friendId: String): Call<RawResponse>

    @GET("users/{id}/friends")
    fun getFriends(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<NestedUser>>

    @DELETE("users/{id}/friends/{friendId}")
    fun deleteFriend(@Path("id") id: String, @Path("friendId") friendId: String): Call<RawResponse>

    @PUT("users/{id}/friends")
    fun updateFriends(@Path("id") token: String, @Body profile: PrivacyValueBody): Call<Void>

    @GET("users/{id}/friends/requests")
    fun getFriendRequests(@Path("id") id: String): Call<List<Request>>

    /**
     * Limit comes before offset here, the reverse of getFollowers and getFriends.
     */
    @GET("users/{id}/classmates")
    fun getClassmates(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<NestedUser>>

    @HEAD("users/{id}/classmates")
    fun checkClassmates(@Path("id") id: String): Call<Void>

    @POST("users/{id}/friends/{friendId}")
    fun addFriend(@Path("id") id: String, @Path("friendId") friendId: String): Call<RawResponse>

    @GET("users/search")
    fun searchUsers(@Query("q") query: String, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("school") schoolId: String?, @Query("account_type") accountType: String?, @Query("prefix") prefix: Boolean = true): Call<List<SearchResultItem<UserSearchResult>>>

    @GET("admin/users/search")
    fun adminSearchUsers(@Query("q") query: String, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("prefix") prefix: Boolean = true): Call<List<SearchResultItem<UserSearchResult>>>

    /**
     * The username travels as a query value and the result is only a status code.
     */
    @HEAD("users/lookup")
    fun checkUsername(@Query("username") username: String): Call<Void>

    @POST("emails/subscriptions/newsletters")
    fun subscribeNewsletters(): Call<Void>

    /**
     * Retrofit percent-encodes path values, so a version containing "/" is sent as "%2F" inside
     * one segment rather than as an extra path level.
     */
    @POST("terms-of-use/{version}")
    fun acceptTermsOfUse(@Path("version") version: String): Call<Void>

    /**
     * The caller's slug fills the first path segment. Retrofit passes a RequestBody through
     * unconverted, so the content type and bytes are whatever the caller built.
     */
    @POST("{slug}/courses")
    fun createCourse(@Path("slug") grantTypeSlug: String, @Body params: RequestBody): Call<Course>

    @GET("{slug}/courses")
    fun getGrantableCourses(@Path("slug") grantTypeSlug: String): Call<List<GrantableCourse>>

    @GET("courses/{id}")
    fun getCourse(@Path("id") id: String): Call<Course>

    @POST("schools/{id}/courses")
    fun createSchoolCourse(@Path("id") id: String, @Body body: NameBody): Call<Course>

    /**
     * A raw JsonObject body lets the caller choose the fields; only the keys put into the object
     * are sent.
     */
    @PUT("courses/{id}")
    fun updateCourse(@Path("id") id: String, @Body body: JsonObject): Call<RawResponse>

    /**
     * Cover and image uploads share this shape: a raw body carrying the image bytes and media type
     * chosen by the caller.
     */
    @PUT("courses/{id}/cover")
    fun updateCourseCover(@Path("id") id: String, @Body image: RequestBody): Call<RawResponse>

    @PUT("courses/{id}/image")
    fun updateCourseImage(@Path("id") id: String, @Body image: RequestBody): Call<RawResponse>

    @DELETE("courses/{id}")
    fun deleteCourse(@Path("id") id: String): Call<RawResponse>

    /**
     * Adding uses PATCH and removing uses DELETE, both with the form id as a query value. Neither
     * declares a body, so the PATCH goes out with an empty one.
     */
    @PATCH("courses/{id}/forms")
    fun addCourseForm(@Path("id") id: String, @Query("form") formId: String): Call<RawResponse>

    @DELETE("courses/{id}/forms")
    fun removeCourseForm(@Path("id") id: String, @Query("form") formId: String): Call<RawResponse>

    @GET("schools/{id}/courses")
    fun getSchoolCourses(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<Course>>

    /**
     * start and end are Long and steps is Int. A null student or form drops that key from the URL.
     * getCourseStats takes the same filters but no steps.
     */
    @GET("courses/{id}/statistics/leaderboard")
    fun getCourseLeaderboard(@Path("id") id: String, @Query("start") start: Long, @Query("end") end: Long, @Query("steps") steps: Int, @Query("student") student: String?, @Query("form") form: String?): Call<List<CourseLeaderboardItem>>

    @GET("courses/{id}/statistics")
    fun getCourseStats(@Path("id") id: String, @Query("start") start: Long, @Query("end") end: Long, @Query("student") student: String?, @Query("form") form: String?): Call<CourseStats>

    @GET("courses/{id}/statistics/annotations")
    fun getCourseAnnotationStats(@Path("id") id: String, @Query("start") start: Long, @Query("end") end: Long, @Query("steps") steps: Int, @Query("student") student: String?, @Query("form") form: String?): Call<List<CourseContributionItem>>

    @GET("reading-groups/{id}/users")
    fun getGroupUsers(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<NestedUser>>

    /**
     * Both ids are path values. Removing a course student uses the course path with the same
     * shape.
     */
    @DELETE("reading-groups/{group_id}/users/{user_id}")
    fun removeGroupUser(@Path("group_id") groupId: String, @Path("user_id") userId: String): Call<RawResponse>

    @DELETE("courses/{course_id}/students/{user_id}")
    fun removeCourseStudent(@Path("course_id") courseId: String, @Path("user_id") userId: String): Call<RawResponse>

    @HEAD("reading-groups/{id}/users")
    fun checkReadingGroupUsers(@Path("id") id: String): Call<Void>

    /**
     * before is a Double, and Retrofit writes it with String.valueOf. For example, 1700000000.5 is
     * sent as 1.7000000005E9, because Java uses the exponent form for magnitudes of ten million or
     * more.
     */
    @HEAD("users/{id}/notifications")
    fun checkNotifications(@Path("id") id: String, @Query("before") before: Double): Call<Void>

    @GET("users/{id}/notifications")
    fun getNotifications(@Path("id") id: String, @Query("before") before: Double, @Query("limit") limit: Int): Call<List<Notification>>

    /**
     * Marking notifications read sends its before value in a BeforeBody, not in the query as the
     * two methods above do.
     */
    @PUT("users/{id}/notifications/read")
    fun markNotificationsRead(@Path("id") id: String, @Body body: BeforeBody): Call<RawResponse>

    /**
     * updateUserDeviceToken, updateUser, updateUserStripe and updateReadingObjectives all PUT to
     * users/{id}. The body class passed decides which fields go out. Two of them return
     * RawResponse and two return Void.
     */
    @PUT("users/{id}")
    fun updateUserDeviceToken(@Path("id") id: String, @Body stripe: HTTPUser.DeviceToken): Call<RawResponse>

    /**
     * The caller supplies the whole Authorization header value, and the device token goes as a
     * query value. Both parameters are non-null, so both are always sent.
     */
    @DELETE("auth")
    @AuthInterceptor.SkipAuth
    fun unregisterDevice(@Query("device_token") deviceToken: String, @Header("Authorization") authorization: String): Call<Void>

    @GET("users/{id}")
    fun getUser(@Path("id") id: String): Call<User>

    @PUT("users/{id}")
    fun updateUser(@Path("id") userId: String, @Body body: @JvmSuppressWildcards Map<String, Any?>): Call<Void>

    @PUT("users/{id}")
    fun updateUserStripe(@Path("id") id: String, @Body stripe: HTTPUser.UserStripe): Call<RawResponse>

    @PUT("users/{id}")
    fun updateReadingObjectives(@Path("id") userId: String, @Body body: HTTPUser.ReadingObjectives): Call<Void>

    @DELETE("users/{id}")
    fun deleteUser(@Path("id") id: String): Call<RawResponse>

    @GET("users/{id}/profile")
    fun getUserProfile(@Path("id") id: String): Call<Profile>

    @PUT("users/{id}/profile")
    fun updateUserProfile(@Path("id") id: String, @Body profile: JsonObject): Call<RawResponse>

    @PUT("users/{id}/image")
    fun updateUserImage(@Path("id") id: String, @Body image: RequestBody): Call<RawResponse>

    @PUT("users/{id}/cover")
    fun updateUserCover(@Path("id") id: String, @Body image: RequestBody): Call<RawResponse>

    @GET("users/{id}/schools")
    fun getUserSchools(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<School>>

    /**
     * Both paging values are nullable here, so passing null leaves offset or limit out of the URL.
     */
    @GET("users/{id}/purchases")
    fun getUserPurchases(@Path("id") userId: String, @Query("offset") offset: Int?, @Query("limit") limit: Int?): Call<List<PurchaseItem>>

    @GET("purchases/{id}/invoice.pdf")
    fun getPurchaseInvoice(@Path("id") purchaseId: String): Call<ResponseBody>

    @POST("payment_intent")
    fun createPaymentIntent(): Call<PaymentIntentResponse>

    @GET("users/{id}/reading-groups/invitations")
    fun getUserGroupInvitations(@Path("id") id: String): Call<List<Request>>

    @GET("users/{id}/reading-groups")
    fun getUserGroups(@Path("id") id: String): Call<List<Group>>

    /**
     * sortKey is required here. fetchUserShelves below defaults its sort to null, which leaves
     * sort out of the URL.
     */
    @GET("users/{id}/courses")
    fun getUserCourses(@Path("id") userId: String, @Query("sort") sortKey: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<Course>>

    @GET("users/{id}/shelves")
    fun fetchUserShelves(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("sort") sortKey: String? = null): Call<List<Shelf>>

    /**
     * getUserShelfFormIds and getUserShelfFormResults call the same URL with the same parameters
     * and differ only in the declared element type, String or FormResult. Each one parses only if
     * the returned array holds that shape.
     */
    @GET("users/{id}/shelves/{shelf}/forms")
    fun getUserShelfFormIds(@Path("id") id: String, @Path("shelf") shelf: String, @Query("sort") sort: String?, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<String>>

    @HEAD("users/{id}/shelves/{shelf}/forms")
    fun checkShelfForm(@Path("id") id: String, @Path("shelf") shelf: String): Call<Void>

    @GET("users/{id}/shelves/{shelf}/forms")
    fun getUserShelfFormResults(@Path("id") id: String, @Path("shelf") shelf: String, @Query("sort") sort: String?, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<FormResult>>

    @PUT("users/{id}/shelves/{slug}")
    fun updateUserShelf(@Path("id") id: String, @Path("slug") slug: String, @Body update: SimplePrivacyBody): Call<RawResponse>

    /**
     * An Array query repeats its key once per element, so arrayOf("a", "b") sends form=a&form=b,
     * and an empty array sends no form value at all.
     */
    @PATCH("users/{id}/shelves/{slug}/forms")
    fun replaceUserShelfForms(@Path("id") id: String, @Path("slug") slug: String, @Query("form") form: Array<String>): Call<RawResponse>

    @DELETE("users/{userId}/shelves/{slug}/forms")
    fun removeUserShelfForms(@Path("userId") userId: String, @Path("slug") slug: String, @Query("form") form: Array<String>): Call<RawResponse>

    @GET("reading-groups/{id}")
    fun getReadingGroup(@Path("id") id: String): Call<Group>

    @GET("reading-groups/{id}/requests")
    fun getGroupRequests(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<Request>>

    @GET("reading-groups/{id}/invitations")
    fun getGroupInvitations(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<Request>>

    /**
     * This follows the same search pattern as users, authors, forms, sentences and shelves: q,
     * limit, offset and a prefix flag that defaults to true.
     */
    @GET("reading-groups/search")
    fun searchGroups(@Query("q") query: String, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("prefix") prefix: Boolean = true): Call<List<SearchResultItem<GroupSearchResult>>>

    @POST("reading-groups")
    fun createReadingGroup(@Body body: NameBody): Call<Group>

    @PUT("reading-groups/{id}")
    fun updateReadingGroup(@Path("id") id: String, @Body body: JsonObject): Call<RawResponse>

    @PUT("reading-groups/{id}/cover")
    fun updateGroupCover(@Path("id") id: String, @Body image: RequestBody): Call<RawResponse>

    @PUT("reading-groups/{id}/image")
    fun updateGroupImage(@Path("id") id: String, @Body image: RequestBody): Call<RawResponse>

    /**
     * Like the course form methods, PATCH adds and DELETE removes a single form id passed as a
     * query value.
     */
    @PATCH("reading-groups/{id}/forms")
    fun replaceReadingGroupForm(@Path("id") id: String, @Query("form") formId: String): Call<RawResponse>

    @DELETE("reading-groups/{id}/forms")
    fun removeReadingGroupForm(@Path("id") id: String, @Query("form") formId: String): Call<RawResponse>

    @GET("schools/{id}")
    fun getSchool(@Path("id") id: String): Call<School>

    @GET("schools/{id}/requests")
    fun getSchoolRequests(@Path("id") schoolId: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<Request>>

    @POST("forms/article")
    fun createArticleForm(@Body url: UploadArticleBody): Call<Form>

    /**
     * The PDF bytes travel as a raw body, and the filename goes in the query string,
     * percent-encoded by Retrofit. The EPUB upload below sends no filename.
     */
    @POST("forms/pdf")
    fun createPdfForm(@Body body: RequestBody, @Query("filename") filename: String): Call<Form>

    @POST("forms/epub")
    fun createFormFromEpub(@Body body: RequestBody): Call<Form>

    @GET("country")
    fun getCountry(): Call<Country>

    @GET("users/{id}/statistics/all-time")
    fun getUserReadingStatistics(@Path("id") userId: String): Call<ReadingStatistics>

    /**
     * This path and the next two start with "/", unlike the all-time statistics path above, so
     * they resolve from the host root rather than under the base URL's path.
     */
    @GET("/users/{id}/statistics/reading-preferences/category")
    fun getReadingCategoryPreferences(@Path("id") userId: String): Call<List<ReadingCategoryPreferences>>

    @GET("/users/{id}/statistics/reading-preferences/hour")
    fun getReadingHourPreferences(@Path("id") userId: String): Call<List<ReadingHourPreferences>>

    @GET("/users/{id}/statistics/all-time/authors")
    fun getAuthorStats(@Path("id") userId: String): Call<List<AuthorStats>>

    /**
     * Every filter is nullable and defaults to null, so a call giving only limit and offset sends
     * just those two. Each List filter repeats its key per element, for example color=a&color=b.
     * Because limit and offset come last and have no defaults, callers pass them by name unless
     * they give every filter.
     */
    @GET("/quotes/highlighted")
    fun fetchReadingActivities(@Query("color") color: List<String>? = null, @Query("course") coursesIds: List<String>? = null, @Query("reading_group") groupIds: List<String>? = null, @Query("form") formId: String? = null, @Query("type") type: List<String>? = null, @Query("annotation_kind") annotationKind: List<String>? = null, @Query("user") userId: List<String>? = null, @Query("sort") sort: String? = null, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<ReadingActivity>>

    @GET("feed")
    fun getFeed(@Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<FeedItem>>

    @GET("activities/{id}")
    fun getFeedItem(@Path("id") id: String): Call<FeedItem>

    @DELETE("activities/{id}")
    fun deleteActivity(@Path("id") id: String): Call<RawResponse>

    /**
     * updateActivityPrivacy and updateActivity share PUT activities/{id}. The body type,
     * PrivacyBody or TextBody, decides what is sent, and they return RawResponse and Void
     * respectively.
     */
    @PUT("activities/{id}")
    fun updateActivityPrivacy(@Path("id") feedItemId: String, @Body body: PrivacyBody): Call<RawResponse>

    @PUT("activities/{id}")
    fun updateActivity(@Path("id") feedItemId: String, @Body body: TextBody): Call<Void>

    @GET("activities/{id}/comments")
    fun getActivityComments(@Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<Comment>>

    /**
     * Creating a comment returns a CommentResponse, while the fetch methods return Comment.
     */
    @POST("activities/{id}/comments")
    fun createActivityComment(@Path("id") id: String, @Body body: CreatedTextBody): Call<CommentResponse>

    /**
     * Every report endpoint here takes a Report body and returns Void. Only the path differs,
     * covering activities, comments, reviews, annotations, their replies and read-aloud replies.
     */
    @POST("activities/{id}/report")
    fun reportActivity(@Path("id") id: String, @Body body: Report): Call<Void>

    @HEAD("books/{id}/reviews")
    fun checkBookReviews(@Path("id") id: String): Call<Void>

    /**
     * The caller's endpoint value fills the first path segment, so these five feed and pin methods
     * work for any owner whose path has the {endpoint}/{id}/feed shape. Retrofit encodes the
     * value, so it must be a single segment.
     */
    @POST("{endpoint}/{id}/feed")
    fun postFeedContent(@Path("endpoint") endpoint: String, @Path("id") id: String, @Body body: ContentBody): Call<RawResponse>

    @GET("{endpoint}/{id}/feed")
    fun getFeedItems(@Path("endpoint") endpoint: String, @Path("id") id: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<FeedItem>>

    @GET("{endpoint}/{id}/feed/pin")
    fun getFeedPin(@Path("endpoint") endpoint: String, @Path("id") id: String): Call<FeedItem>

    /**
     * Pinning sends an ActivityIdBody to the pin path, and unpinning is a DELETE on the same path
     * with no body.
     */
    @PUT("{endpoint}/{id}/feed/pin")
    fun updateFeedPin(@Path("endpoint") endpoint: String, @Path("id") id: String, @Body update: ActivityIdBody): Call<RawResponse>

    @DELETE("{endpoint}/{id}/feed/pin")
    fun unpinFeedItem(@Path("endpoint") endpoint: String, @Path("id") id: String): Call<RawResponse>

    @GET("activities/{id}/comments/{commentId}")
    fun getComment(@Path("id") id: String, @Path("commentId") commentId: String): Call<Comment>

    @DELETE("activities/{id}/comments/{commentId}")
    fun deleteActivityComment(@Path("id") id: String, @Path("commentId") commentId: String): Call<RawResponse>

    /**
     * Editing a comment needs both the activity id and the comment id, the same pair used to
     * fetch, delete or report it.
     */
    @PUT("activities/{id}/comments/{commentId}")
    fun updateCommentText(@Path("id") id: String, @Path("commentId") commentId: String, @Body update: TextBody): Call<RawResponse>

    @POST("activities/{id}/comments/{commentId}/report")
    fun reportActivityComment(@Path("id") id: String, @Path("commentId") commentId: String, @Body body: Report): Call<Void>

    @GET("books/{id}")
    fun getBook(@Path("id") id: String): Call<Book>

    /**
     * lookupBook finds a book by a slug query value, while getBook takes the id as a path value.
     */
    @GET("books/lookup")
    fun lookupBook(@Query("slug") slug: String): Call<Book>

    @GET("books/{id}/reviews")
    fun getBookReviews(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<Review>>

    /**
     * "mine" is a fixed segment, so the review returned depends on the request's credentials
     * rather than on a user id in the URL.
     */
    @GET("books/{id}/reviews/mine")
    fun getBookReviewMine(@Path("id") id: String): Call<Review>

    @DELETE("books/{id}/reviews/mine")
    fun deleteMyBookReview(@Path("id") id: String): Call<RawResponse>

    /**
     * A review is created under the book id but updated under the review's own id, and both calls
     * send ReviewBody.
     */
    @POST("books/{id}/reviews")
    fun createBookReview(@Path("id") bookId: String, @Body body: ReviewBody): Call<RawResponse>

    @PUT("reviews/{id}")
    fun updateReview(@Path("id") reviewId: String, @Body body: ReviewBody): Call<RawResponse>

    @POST("reviews/{id}/report")
    fun reportReview(@Path("id") id: String, @Body body: Report): Call<Void>

    @GET("users/{id}/reviews")
    fun getUserReviews(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<Review>>

    /**
     * Many methods PUT a caller-built RequestBody to "batch". They differ only in the type inside
     * BatchResponseItem, which the converter uses to parse each item. A caller must pick the
     * method whose type matches what every batched call returns. The body passes through
     * unchanged, so its format is entirely up to the caller.
     */
    @PUT("batch")
    fun batchBooks(@Body calls: RequestBody): Call<List<BatchResponseItem<Book>>>

    @PUT("batch")
    fun batchUsers(@Body calls: RequestBody): Call<List<BatchResponseItem<User>>>

    @PUT("batch")
    fun batchCourses(@Body calls: RequestBody): Call<List<BatchResponseItem<Course>>>

    @PUT("batch")
    fun batchCourseStats(@Body calls: RequestBody): Call<List<BatchResponseItem<CourseStats>>>

    @PUT("batch")
    fun batchSchools(@Body calls: RequestBody): Call<List<BatchResponseItem<School>>>

    @PUT("batch")
    fun batchGroups(@Body calls: RequestBody): Call<List<BatchResponseItem<Group>>>

    @PUT("batch")
    fun batchReadingStatistics(@Body calls: RequestBody): Call<List<BatchResponseItem<ReadingStatistics>>>

    @PUT("batch")
    fun batchForms(@Body calls: RequestBody): Call<List<BatchResponseItem<Form>>>

    @PUT("batch")
    fun batchReadAlouds(@Body calls: RequestBody): Call<List<BatchResponseItem<ReadAloud>>>

    @PUT("batch")
    fun batchQuotes(@Body calls: RequestBody, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String?): Call<List<BatchResponseItem<Quote>>>

    /**
     * Each batch item here wraps a list of reactions rather than a single object.
     */
    @PUT("batch")
    fun batchReactions(@Body calls: RequestBody, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String): Call<List<BatchResponseItem<List<Reaction>>>>

    @PUT("batch")
    fun batchTranslations(@Body params: RequestBody): Call<List<BatchResponseItem<TranslationEntry>>>

    @GET("forms/{id}/segmentation")
    fun getFormSegmentation(@Path("id") id: String): Call<Segmentation>

    /**
     * A null segmentationId leaves the segmentation key out of the URL.
     */
    @GET("quotes/{id}")
    fun getQuote(@Path("id") id: String, @Query("segmentation") segmentationId: String?): Call<Quote>

    /**
     * The reading-context header is non-null, so it is always sent. The sentence bounds go out as
     * sentence_gte and sentence_lte.
     */
    @GET("forms/{formId}/segmentations/{segmentationId}/quotes")
    fun getSegmentationQuotes(@Path("formId") formId: String, @Path("segmentationId") segmentationId: String, @Query("sentence_gte") minSentenceId: Int, @Query("sentence_lte") maxSentenceId: Int, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String): Call<List<Quote>>

    /**
     * model fills the first path segment, which lets one method read reactions for any resource
     * with a {model}/{id}/reactions path.
     */
    @GET("{model}/{id}/reactions")
    fun getReactions(@Path("model") model: String, @Path("id") id: String, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String): Call<List<Reaction>>

    @POST("{model}/{id}/reactions/{character}")
    fun postReaction(@Path("model") model: String, @Path("id") id: String, @Path("character") character: String, @Body body: Any, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String?): Call<RawResponse>

    @POST("{model}/{id}/reactions/{character}")
    fun postReactionQuick(@Path("model") model: String, @Path("id") id: String, @Path("character") character: String, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String?): Call<RawResponse>

    /**
     * A null session leaves session out of the query; the posting-context header is likewise
     * dropped when null.
     */
    @DELETE("{model}/{id}/reactions/{character}")
    fun deleteReaction(@Path("model") model: String, @Path("id") id: String, @Path("character") character: String, @Query("session") sessionId: String?, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String?): Call<RawResponse>

    /**
     * Unlike the reaction methods, the posting-context header is non-null here and always sent.
     */
    @POST("quotes/{id}/annotations")
    fun postQuoteAnnotation(@Path("id") id: String, @Body annotation: ContentBody, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String): Call<PostedAnnotation>

    @GET("quotes/{id}/tags")
    fun getQuoteTags(@Path("id") id: String): Call<List<String>>

    @GET("quotes/{id}/highlights")
    fun getQuoteHighlights(@Path("id") id: String, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String): Call<List<UserHighlight>>

    /**
     * Highlight updates send the color in a ColorBody, an optional session query value and a
     * required posting-context header.
     */
    @PUT("quotes/{id}/highlights")
    fun updateQuoteHighlight(@Path("id") quoteId: String, @Query("session") sessionId: String?, @Body body: ColorBody, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String): Call<RawResponse>

    @GET("quotes/{id}/annotations")
    fun getQuoteAnnotations(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("session") sessionId: String?, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String): Call<List<AnnotationRef>>

    @HEAD("users/{id}/annotations")
    fun checkUserAnnotations(@Path("id") id: String): Call<Void>

    @GET("annotations/{id}")
    fun getAnnotation(@Path("id") id: String): Call<Annotation>

    /**
     * updateAnnotationPrivacy and updateAnnotationText share PUT annotations/{id}; the body type
     * alone decides whether privacy or text is sent.
     */
    @PUT("annotations/{id}")
    fun updateAnnotationPrivacy(@Path("id") id: String, @Body update: PrivacyBody): Call<RawResponse>

    @PUT("annotations/{id}")
    fun updateAnnotationText(@Path("id") id: String, @Body update: TextBody): Call<RawResponse>

    /**
     * Deletion takes an optional session query value, as do posting and deleting replies below.
     */
    @DELETE("annotations/{id}")
    fun deleteAnnotation(@Path("id") id: String, @Query("session") sessionId: String?): Call<RawResponse>

    @GET("annotations/{id}/replies")
    fun getAnnotationReplies(@Path("id") id: String): Call<List<AnnotationReply>>

    @POST("annotations/{id}/replies")
    fun postAnnotationReply(@Path("id") id: String, @Query("session") sessionId: String?, @Body reply: CreatedTextBody): Call<RawResponse>

    @GET("annotations/{annotationId}/replies/{replyId}")
    fun getAnnotationReply(@Path("annotationId") annotationId: String, @Path("replyId") replyId: String): Call<AnnotationReply>

    @PUT("annotations/{annotationId}/replies/{replyId}")
    fun updateAnnotationReply(@Path("annotationId") annotationId: String, @Path("replyId") replyId: String, @Body update: TextBody): Call<RawResponse>

    @DELETE("annotations/{annotationId}/replies/{replyId}")
    fun deleteAnnotationReply(@Path("annotationId") annotationId: String, @Path("replyId") replyId: String, @Query("session") sessionId: String?): Call<RawResponse>

    @POST("annotations/{id}/report")
    fun reportAnnotation(@Path("id") id: String, @Body body: Report): Call<Void>

    @POST("annotations/{id}/replies/{replyId}/report")
    fun reportAnnotationReply(@Path("id") id: String, @Path("replyId") reply: String, @Body body: Report): Call<Void>

    @PUT("batch")
    fun batchAnnotations(@Body calls: RequestBody): Call<List<BatchResponseItem<Annotation>>>

    @PUT("batch")
    fun batchComments(@Body calls: RequestBody): Call<List<BatchResponseItem<Comment>>>

    /**
     * Each item holds a list of annotation refs, and the reading-context header is required here,
     * unlike batchQuotes.
     */
    @PUT("batch")
    fun batchAnnotationRefs(@Body calls: RequestBody, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String): Call<List<BatchResponseItem<List<AnnotationRef>>>>

    @PUT("batch")
    fun batchRawResponses(@Body calls: RequestBody): Call<List<BatchResponseItem<RawResponse>>>

    @PUT("batch")
    fun batchReviews(@Body calls: RequestBody): Call<List<BatchResponseItem<Review>>>

    /**
     * batchVoidItems, batch and batchVoidItemsPlain have identical request and response types.
     * batch differs only by an optional reading-context header whose null default leaves the
     * header out.
     */
    @PUT("batch")
    fun batchVoidItems(@Body calls: RequestBody): Call<List<BatchResponseItem<Void>>>

    @PUT("batch")
    fun batch(@Body calls: RequestBody, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String? = null): Call<List<BatchResponseItem<Void>>>

    @PUT("batch")
    fun batchVoidItemsPlain(@Body calls: RequestBody): Call<List<BatchResponseItem<Void>>>

    @PUT("batch")
    fun batchFeedItems(@Body calls: RequestBody): Call<List<BatchResponseItem<FeedItem>>>

    @GET("schools/{id}/students")
    fun getSchoolStudents(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<NestedUser>>

    @GET("schools/{id}/teachers")
    fun getSchoolTeachers(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<NestedUser>>

    /**
     * A school's library is parsed as a Bookstore, the same type the store lookups return.
     */
    @GET("schools/{id}/library")
    fun getSchoolLibrary(@Path("id") id: String): Call<Bookstore>

    @GET("authors/{id}")
    fun getAuthor(@Path("id") id: String): Call<Author>

    @GET("authors/search")
    fun searchAuthors(@Query("q") query: String, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("prefix") prefix: Boolean = true): Call<List<SearchResultItem<AuthorSearchResult>>>

    @PUT("batch")
    fun batchAuthors(@Body calls: RequestBody): Call<List<BatchResponseItem<Author>>>

    @GET("forms/{id}")
    fun getForm(@Path("id") id: String): Call<Form>

    /**
     * slug picks which user list under the form is fetched, and every list is parsed as
     * HTTPUser.UserResult.
     */
    @GET("forms/{id}/{slug}")
    fun getFormUsers(@Path("id") id: String, @Path("slug") slug: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<HTTPUser.UserResult>>

    @GET("forms/{formId}/segmentations/{segmentationId}/assets/{assetId}?prepare=android")
    @Streaming
    fun getAssetForAndroid(@Path("formId") formId: String, @Path("segmentationId") segmentationId: String, @Path("assetId") assetId: String, @Query("pike") pikeArgs: String, @Query("runestone") runestoneArgs: String): Call<ResponseBody>

    @GET("forms/{id}/reader/watch")
    @Streaming
    fun watchForm(@Path("id") formId: String, @Query("session") sessionId: String?, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String): Call<ResponseBody>

    @POST("forms/{id}/requests")
    fun createFormRequest(@Path("id") formId: String): Call<ResponseBody>

    @PUT("forms/{id}")
    fun updateForm(@Path("id") formId: String, @Body body: FormUpdate): Call<ResponseBody>

    @GET("/forms/{formId}/recommendations")
    fun getFormRecommendations(@Path("formId") formId: String): Call<List<FormRecommendation>>

    @GET("forms/{id}/reading-contexts")
    fun getFormReadingContexts(@Path("id") formId: String): Call<List<ReadingContext>>

    /**
     * The reading-context header sits second, between formId and sortKey, so positional calls must
     * keep that order.
     */
    @GET("/forms/{formId}/readalouds")
    fun getFormReadAlouds(@Path("formId") formId: String, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String, @Query("sort") sortKey: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<ReadAloudRef>>

    /**
     * The path variable is quoteId, while the Kotlin name is startQuoteId. The posting-context
     * header is required.
     */
    @POST("/quotes/{quoteId}/readalouds")
    fun createReadAloud(@Path("quoteId") startQuoteId: String, @Body body: ReadAloudPostBody, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String): Call<ReadAloudPostResponse>

    /**
     * This path starts with "/", but getReadAloudReply and postReadAloudReply below do not. They
     * resolve to the same base only when the base URL has no path beyond the host.
     */
    @GET("/readalouds/{readAloudId}/replies")
    fun getReadAloudReplies(@Path("readAloudId") readAloudId: String, @Query("sort") sortKey: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<ReadAloudReply>>

    @GET("readalouds/{readAloudId}/replies/{readAloudReplyId}")
    fun getReadAloudReply(@Path("readAloudId") readAloudId: String, @Path("readAloudReplyId") readAloudReplyId: String): Call<ReadAloudReply>

    @POST("readalouds/{id}/replies")
    fun postReadAloudReply(@Path("id") readAloudId: String, @Body body: ReadAloudReplyPostBody): Call<ReadAloudReplyPostResponse>

    /**
     * Audio bytes and media type come from the caller's RequestBody, and the server's reply is
     * parsed as UploadResponse.
     */
    @POST("upload")
    fun uploadAudio(@Body audio: RequestBody): Call<UploadResponse>

    @DELETE("readalouds/{readAloudId}/replies/{readAloudReplyId}")
    fun deleteReadAloudReply(@Path("readAloudId") readAloudId: String, @Path("readAloudReplyId") readAloudReplyId: String): Call<Void>

    @PUT("readalouds/{readAloudId}/replies/{readAloudReplyId}")
    fun updateReadAloudReply(@Path("readAloudId") readAloudId: String, @Path("readAloudReplyId") readAloudReplyId: String, @Body body: ReadAloudReplyUpdateBody): Call<Void>

    @POST("readalouds/{readAloudId}/replies/{readAloudReplyId}/report")
    fun reportReadAloudReply(@Path("readAloudId") readAloudId: String, @Path("readAloudReplyId") readAloudReplyId: String, @Body body: Report): Call<Void>

    /**
     * Updating and deleting a read-aloud both use the root-relative path "/readalouds/{id}".
     */
    @PUT("/readalouds/{id}")
    fun updateReadAloud(@Path("id") readAloudId: String, @Body body: PrivacyBody): Call<Void>

    @DELETE("/readalouds/{id}")
    fun deleteReadAloud(@Path("id") readAloudId: String): Call<Void>

    @GET("sentences/search")
    fun searchSentences(@Query("q") query: String, @Query("form") formId: String?, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("prefix") prefix: Boolean = true): Call<List<SearchResultItem<SentenceSearchResult>>>

    /**
     * sort defaults to "position". limit and offset follow it without defaults, so callers relying
     * on the default pass them by name.
     */
    @GET("/forms/{id}/bookmarks")
    fun fetchBookmarksFromForm(@Path("id") formId: String, @Query("sort") sort: String = "position", @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<Bookmark>>

    @GET("forms/bookmarked")
    fun getBookmarkedForms(@Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<BookmarkedForm>>

    @GET("books/{id}/histogram")
    fun getBookHistogram(@Path("id") id: String, @Query("size") size: Int): Call<List<HistogramValue>>

    @GET("forms/search")
    fun searchForms(@Query("q") query: String, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("prefix") prefix: Boolean = true): Call<List<SearchResultItem<FormSearchResult>>>

    /**
     * A null isbn sends the lookup with no query values at all.
     */
    @GET("forms/lookup")
    fun lookupForm(@Query("isbn") isbn: String?): Call<Form>

    @GET("stores/lookup")
    fun lookupBookstore(@Query("slug") storeSlug: String): Call<Bookstore>

    @GET("stores/{id}")
    fun getBookstore(@Path("id") storeId: String): Call<Bookstore>

    /**
     * Returns only form ids, not full forms, and a null sort is left out.
     */
    @GET("stores/{id}/footer/forms")
    fun getStoreFooterForms(@Path("id") storeId: String, @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("sort") sort: String?): Call<List<String>>

    @GET("stores/root")
    fun getBookstoreRoot(): Call<BookstoreRoot>

    @GET("backgrounds")
    fun getBackgrounds(): Call<List<String>>

    /**
     * Every purchase endpoint posts its own PurchaseParams subtype, or CommandeerBody, under
     * forms/{id}/purchase and returns Void, so success shows only in the status code.
     */
    @POST("forms/{id}/purchase/commandeer")
    fun commandeerForm(@Path("id") formId: String, @Body body: CommandeerBody): Call<Void>

    @POST("forms/{id}/purchase/stripe")
    fun purchaseStripe(@Path("id") formId: String, @Body purchaseParams: PurchaseParams.Stripe): Call<Void>

    /**
     * Confirming sends the same PurchaseParams.Stripe body type as purchaseStripe, to that path's
     * /confirm child.
     */
    @POST("forms/{id}/purchase/stripe/confirm")
    fun confirmStripePurchase(@Path("id") formId: String, @Body purchaseParams: PurchaseParams.Stripe): Call<Void>

    /**
     * This GET shares its path with the Stripe purchase POST. recipientIds repeats the key, so
     * ["a", "b"] sends for=a&for=b, and an empty list sends no for.
     */
    @GET("forms/{id}/purchase/stripe")
    fun getFormCheckout(@Path("id") formId: String, @Query("price_key") priceKey: String, @Query("purchaser_id") purchaserId: String, @Query("purchaser_kind") purchaserKind: String, @Query("for") recipientIds: List<String>): Call<FormCheckout>

    @POST("forms/{id}/purchase/publisher-credits")
    fun purchaseWithPublisherCredits(@Path("id") formId: String, @Body params: PurchaseParams.PublisherCredits): Call<Void>

    @POST("forms/{id}/purchase/medium-employee")
    fun purchaseMediumEmployee(@Path("id") formId: String, @Body params: PurchaseParams.MediumEmployee): Call<Void>

    @POST("forms/{id}/purchase/simonschuster")
    fun purchaseSimonSchuster(@Path("id") formId: String, @Body params: PurchaseParams.SimonSchuster): Call<Void>

    /**
     * A quote can be addressed by an Int sentence id or, below, by an asset plus a Long position;
     * pings use the same two schemes.
     */
    @GET("forms/{form}/segmentations/{segmentation}/sentences/{sentenceId}/quote")
    fun getSentenceQuote(@Path("form") form: String, @Path("segmentation") segmentation: String, @Path("sentenceId") sentence: Int): Call<Quote>

    @GET("forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/quote")
    fun getFormPositionQuote(@Path("form") form: String, @Path("segmentation") segmentation: String, @Path("asset") asset: String, @Path("position") position: Long): Call<Quote>

    /**
     * The reading-context header is non-null here, even though this is a POST, and the ping data
     * goes in a ReaderPing.PostBody.
     */
    @POST("forms/{form}/segmentations/{segmentation}/sentences/{sentence}/pings")
    fun postSentencePing(@Path("form") form: String, @Path("segmentation") segmentation: String, @Path("sentence") sentence: Int, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String, @Body ping: ReaderPing.PostBody): Call<RawResponse>

    @POST("forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/pings")
    fun postFormPositionPing(@Path("form") form: String, @Path("segmentation") segmentation: String, @Path("asset") asset: String, @Path("position") position: Long, @Header("X-Garvira-Reader-Reading-Context") readingContextHeader: String, @Body ping: ReaderPing.PostBody): Call<RawResponse>

    /**
     * The share type is a path segment, so Retrofit encodes it as one segment.
     */
    @POST("quotes/{id}/shares/{type}")
    fun shareQuote(@Path("id") id: String, @Path("type") type: String): Call<RawResponse>

    @POST("quotes/{id}/bookmark")
    fun bookmarkQuote(@Path("id") id: String): Call<Void>

    @POST("evenfall")
    fun postEvenfallEvent(@Body event: EvenfallEvent): Call<Void>

    /**
     * Both language tags fill one segment joined by ":", so "en" and "fr" give
     * reader/translations/en:fr. The text travels as q, and a null posting-context header is
     * omitted.
     */
    @GET("reader/translations/{inLang}:{outLang}")
    fun getTranslation(@Path("inLang") inputLanguageTag: String, @Path("outLang") outputLanguageTag: String, @Query("q") text: String, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String?): Call<TranslationEntry>

    /**
     * Adding and removing a translation bookmark hit the same path with POST and DELETE, and
     * neither has a body. The dictionary bookmarks below follow the same pattern.
     */
    @POST("reader/translations/{inLang}:{outLang}/bookmark")
    fun addTranslationBookmark(@Path("inLang") inputLanguageTag: String, @Path("outLang") outputLanguageTag: String, @Query("q") text: String): Call<Void>

    @DELETE("reader/translations/{inLang}:{outLang}/bookmark")
    fun deleteTranslationBookmark(@Path("inLang") inputLanguageTag: String, @Path("outLang") outputLanguageTag: String, @Query("q") text: String): Call<Void>

    @GET("reader/dictionary/{lang}")
    fun getDictionaryEntry(@Path("lang") languageTag: String, @Query("q") word: String, @Header("X-Garvira-Reader-Posting-Context") postingContextHeader: String?): Call<DictionaryEntry>

    @POST("reader/dictionary/{lang}/bookmark")
    fun addDictionaryBookmark(@Path("lang") languageTag: String, @Query("q") word: String): Call<Void>

    @DELETE("reader/dictionary/{lang}/bookmark")
    fun deleteDictionaryBookmark(@Path("lang") languageTag: String, @Query("q") word: String): Call<Void>

    @GET("users/{id}/dictionary-lookups")
    fun getUserDictionaryLookups(@Path("id") userId: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<DictionaryBookmark>>

    @GET("courses/{id}/dictionary-lookups")
    fun getCourseDictionaryLookups(@Path("id") courseId: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<List<DictionaryBookmark>>

    /**
     * deleteCourseDictionaryLookup and deleteCourseTranslationLookup share this DELETE path. They
     * differ only in query keys: language, word and kind, versus source, target, text and kind.
     * The Kotlin parameter named query binds to query.kind.
     */
    @DELETE("courses/{id}/dictionary-lookups")
    fun deleteCourseDictionaryLookup(@Path("id") courseId: String, @Query("query.language") language: String, @Query("query.word") word: String, @Query("query.kind") kind: String): Call<Void>

    @DELETE("courses/{id}/dictionary-lookups")
    fun deleteCourseTranslationLookup(@Path("id") courseId: String, @Query("query.source") source: String, @Query("query.target") target: String, @Query("query.text") text: String, @Query("query.kind") query: String): Call<Void>

    @PUT("batch")
    fun batchDictionaryEntries(@Body params: RequestBody): Call<List<BatchResponseItem<DictionaryEntry>>>

    /**
     * Both leaderboard paths start with "/", so they resolve from the host root.
     */
    @GET("/reading-groups/{id}/leaderboard/contributions")
    fun getContributionLeaderboard(@Path("id") id: String): Call<List<ContributionBoard>>

    @GET("/reading-groups/{id}/leaderboard/pages-read")
    fun getPagesReadLeaderboard(@Path("id") id: String): Call<List<PagesReadBoard>>

    @POST("courses/{id}/request-invite")
    fun requestCourseInvite(@Path("id") courseId: String): Call<HTTPUser.RequestToken>

    /**
     * Path names may contain hyphens, and these bind to {group-id} and {user-id}. The call returns
     * a RequestToken, as requestCourseInvite does.
     */
    @POST("reading-groups/{group-id}/users/{user-id}")
    fun joinReadingGroup(@Path("group-id") groupId: String, @Path("user-id") userId: String): Call<HTTPUser.RequestToken>

    @POST("reading-groups/{id}/users")
    fun addGroupUsers(@Path("id") id: String, @Body users: UserIdsBody): Call<RawResponse>

    @GET("courses/{id}/requests")
    fun getCourseRequests(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<Request>>

    @GET("invitations")
    fun getInvitations(@Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<Request>>

    /**
     * Declining and accepting an invitation use the same token path, distinguished only by DELETE
     * versus POST.
     */
    @DELETE("invitations/{token}")
    fun deleteInvitation(@Path("token") token: String): Call<RawResponse>

    @POST("invitations/{token}")
    fun acceptInvitation(@Path("token") token: String): Call<RawResponse>

    @GET("authors/{id}/forms")
    fun getAuthorForms(@Path("id") id: String, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<FormResult>>

    /**
     * updateShelfTitle and updateShelfPrivacy PUT to "/shelves/{id}" with a leading slash, while
     * deleteShelf uses "shelves/{id}". Both reach the same URL only when the base URL has no path
     * beyond the host.
     */
    @PUT("/shelves/{id}")
    fun updateShelfTitle(@Path("id") id: String, @Body update: TitleBody): Call<Void>

    @PUT("/shelves/{id}")
    fun updateShelfPrivacy(@Path("id") id: String, @Body update: SimplePrivacyBody): Call<RawResponse>

    @DELETE("shelves/{id}")
    fun deleteShelf(@Path("id") id: String): Call<RawResponse>

    /**
     * The order here is sort, limit, offset, unlike getUserShelfFormIds, which takes sort, offset,
     * limit.
     */
    @GET("/shelves/{id}/forms")
    fun getShelfFormIds(@Path("id") id: String, @Query("sort") sort: String?, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<List<String>>

    @GET("/shelves/{id}")
    fun getShelf(@Path("id") id: String): Call<Shelf>

    @POST("shelves")
    fun createShelf(@Body title: TitleBody): Call<Shelf>

    /**
     * The Array query repeats form once per id, matching the user shelf versions above.
     */
    @PATCH("shelves/{id}/forms")
    fun replaceShelfForms(@Path("id") shelfId: String, @Query("form") form: Array<String>): Call<RawResponse>

    @DELETE("shelves/{id}/forms")
    fun removeShelfForms(@Path("id") shelfId: String, @Query("form") form: Array<String>): Call<RawResponse>

    @GET("shelves/search")
    fun searchShelves(@Query("q") query: String, @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("prefix") prefix: Boolean = true): Call<List<SearchResultItem<Shelf>>>
}
