/*
 * Holds process-wide state and utility routines in one singleton object, so every field here is
 * shared by all callers and is not synchronized. The call flow runs through it: canCall asks the
 * server whether the signed-in user may call. On success it stores the callee and limit in the
 * g-prefixed fields and shows a confirmation whose Yes button reads those fields back to start
 * CallService. Other routines read country and language ids from default shared preferences,
 * extract a zip archive while refusing entries that escape the target folder, probe the API host
 * over TCP, and build alert dialogs and text for the UI.
 */
package tj.agroinform.distanceconsultation.utils

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.call.CallService
import tj.agroinform.distanceconsultation.model.APIBody
import tj.agroinform.distanceconsultation.model.APIResponse
import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Language
import tj.agroinform.distanceconsultation.model.Sector
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.view.ui.FillupBalanceActivity

object Helper {

    const val mHOST_NAME: String = "consult.example"
    const val mHTTP: String = "https://"
    const val mPREFIX_API: String = "/api/"
    const val mAPI_VERSION: String = "v1/"

    const val phoneMask: String = "+___ __ ___-__-__"

    var mUserData: User? = null

    /**
     * Joins scheme, host, API prefix and version in that order; each part carries its own slashes,
     * so the result ends with a slash and relative paths can be appended directly.
     */
    val mURL: String = "$mHTTP$mHOST_NAME$mPREFIX_API$mAPI_VERSION"

    /**
     * Important data providing by SERVER
     */
    var mSectorList: ArrayList<Sector> = ArrayList<Sector>()
    var mLanguageList: ArrayList<Language> = ArrayList<Language>()
    var mCountryList: ArrayList<Country> = ArrayList<Country>()

    var mCurrentCompanySectorId: Int? = null
    var mCurrentCountryId: Int? = null
    var mCurrentLanguageId: Int? = null

    /**
     * Hand-off between canCall and doYouAgreeToCall: canCall's success handler writes these three,
     * and the Yes button of the confirmation reads them, so a second canCall finishing before the
     * user answers replaces the callee that Yes will dial.
     */
    var gCalleeId: String? = null
    var gIsVideoCall: Boolean = false
    var gMaxCallDuration: Int = 0

    /**
     * Re-reads the preference on every call, defaulting to 1 when unset, and overwrites the cached
     * field each time, so the !! cannot fail here.
     */
    fun getCurrentCountryId(context: Context): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        mCurrentCountryId = prefs.getInt("app_country_id", 1)
        return mCurrentCountryId!!
    }

    /**
     * Unlike the country id, the language id is read from preferences only while the cached field
     * is null, defaulting to 3; later preference changes are not seen until mCurrentLanguageId is
     * set back to null.
     */
    fun getCurrentLanguageId(context: Context): Int {
        if(mCurrentLanguageId == null){
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            mCurrentLanguageId = prefs.getInt("app_locale_id", 3)
        }
        return mCurrentLanguageId!!
    }

    /**
     * Swaps whatever fragment is in main_frame_screen for the given one without adding to the back
     * stack, so Back does not return to the previous fragment; commit runs asynchronously and
     * throws if the activity has already saved its state.
     */
    fun setFragment(fragment: Fragment, activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.replace(R.id.main_frame_screen, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Returns the id of the first language whose code matches exactly and case-sensitively; the
     * return inside the inline forEach exits the whole function. An empty list or no match gives
     * 0, and a match with a null language_id throws via !!.
     */
    fun getLanguageIdByCode(languageCode:String): Int{
        mLanguageList.forEach{ language ->
            if(language.langCode == languageCode){
                return language.language_id!!
            }
        }
        return 0
    }

    /**
     * Returns lowercase hex of the SHA-256 digest of the string's UTF-8 bytes, always 64
     * characters, since %02x formats a Byte as unsigned, so a byte of -1 becomes ff.
     */
    fun hash(string: String): String {
        return MessageDigest
            .getInstance("SHA-256")
            .digest(string.toByteArray())
            .fold("", { str, byte -> str + "%02x".format(byte) })
    }

    /**
     * Logs under a tag made of the method name plus (), giving the current thread's name and
     * whether its looper is the main looper; a thread with no looper reports no.
     */
    fun logThreadInfo(methodName : String){
        val isMainThread = if(Looper.getMainLooper() == Looper.myLooper()) "yes" else "no"
        Log.d(methodName + "()", String.format(Locale.ENGLISH,"Thread Name: %s; is Main Thread ? %s", Thread.currentThread().name, isMainThread))
    }

    /**
     * Extracts path+zipname into the folder named by path, so path is expected to end with a
     * separator; each entry's destination is checked by resolveZipEntry first. Any IOException,
     * including a rejected entry, is printed and yields false, but files written before the
     * failure stay on disk.
     */
    fun unpackZip(path: String, zipname: String) :Boolean {
        try {
            val `is` = FileInputStream(path + zipname)
            val zis = ZipInputStream(BufferedInputStream(`is`))
            var ze: ZipEntry? = null
            var count: Int
            val buffer = ByteArray(1024)
            try {
                // Stores the next entry in ze and loops until the stream has no more entries.
                while (zis.nextEntry.also { ze = it } != null) {
                    val filename = ze!!.name

                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    val target = resolveZipEntry(path, filename)
                    if (ze!!.isDirectory) {
                        target.mkdirs()
                        continue
                    }

                    // Copies the current entry in 1024-byte chunks; read returns -1 at the end of
                    // this entry, not of the archive, and use closes the output file even if
                    // writing fails.
                    FileOutputStream(target).use { fout ->
                        while (zis.read(buffer).also { count = it } != -1) {
                            fout.write(buffer, 0, count)
                        }
                    }
                    zis.closeEntry()
                }
            } finally {
                // Closes the zip stream, and with it the file stream beneath it, on both success
                // and failure.
                zis.close()
            }
            Log.d("SyncActivity", "unzip shud function")
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Resolves path+entryName canonically and throws IOException if the result lies outside the
     * base folder. The base is path itself when path ends with a separator, or the current folder
     * when path is empty; otherwise path is a file-name prefix and its parent is the base. For
     * path /data/x/, entry ../y resolves to /data/y and is rejected, while a/b resolves to
     * /data/x/a/b and is returned.
     */
    private fun resolveZipEntry(path: String, entryName: String): File {
        val baseDir = (if (path.isEmpty() || path.endsWith(File.separator)) File(path.ifEmpty { "." })
            else File(path).absoluteFile.parentFile ?: File(".")).canonicalFile
        val target = File(path + entryName).canonicalFile
        // The trailing separator stops a sibling such as /data/xy from passing the prefix test for
        // base /data/x.
        val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
        if (target != baseDir && !target.path.startsWith(prefix)) {
            throw IOException("Zip entry is outside the target directory: $entryName")
        }
        return target
    }

    /**
     * Splits on commas, keeps the first occurrence of each piece in order and prints the list
     * without brackets, so 1,2,1 becomes 1, 2. Pieces are not trimmed, so 1 and ' 1' count as
     * different, and brackets inside values are stripped too.
     */
    fun removeDuplicates(str: String): String {
        return str.split(",").distinct().toString().replace("[", "").replace("]", "")
    }

    fun concatSubcategoryDesc(subcat: String, subcatDesc: String): String {
        //merge two sets: one is for list of ids and another is for list of descs
        //each line of the merged result is 'subcat - subcat_desc'
        var text = ""
        val subcatValues: Array<String> = subcat.split(",").toTypedArray()
        val subcatDescValues: Array<String> = subcatDesc.split(",").toTypedArray()
        // Ids and descriptions are paired by position: for subcat 1,2 and desc A the result is '1
        // - A' then '2 -', since a missing or blank description becomes empty and the final trim
        // drops the trailing space and newline.
        var idx = 0
        for (value in subcatValues){
            text += value + " - " + subcatDescValues.getOrNull(idx).let { if (it.isNullOrBlank()) "" else it } + "\n"
            idx++
        }
        return text.trim()
    }

    /**
     * Emits true only if a TCP connection to the API host on port 80 opens within 1500 ms;
     * timeouts, unresolved names and refusals are IOExceptions and emit false. The probe runs on
     * the io scheduler, delivers on the main thread, and does nothing until subscribed.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable {
            try {
                // Connect to the API host to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress = InetSocketAddress(mHOST_NAME, 80)
                socket.connect(socketAddress, timeoutMs)
                socket.close()
                return@fromCallable true
            } catch (e: IOException) {
                return@fromCallable false
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Requires mUserData to be set, since its token is read with !!. Sends call_type 2 for video
     * and 1 for voice, and adds the subscription to the caller's disposables so clearing them
     * drops a pending response before any dialog appears.
     */
    fun canCall(calleeId: String, isVideoCall: Boolean, context: Context, disposables: CompositeDisposable){
        val api: Api = App.getRetrofit().create(Api::class.java)
        val token: String = "Bearer " + mUserData!!.token

        val body: APIBody = APIBody()
        body.callee_id = calleeId
        if(isVideoCall){
            body.call_type = 2
        }else{
            body.call_type = 1
        }
        val result = api.canCall(body, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        result
            .subscribe(object: SingleObserver<APIResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // Saves the callee, call kind and can_call converted by toInt as the maximum
                // duration, then fills the confirm_call_text format with tariff, balance and
                // can_call in that order.
                override fun onSuccess(response: APIResponse) {
                    Log.d("custom", response.toString())
                    val tarif = response.tarif
                    val balance = response.balance
                    val can_call = response.can_call
                    gCalleeId = calleeId
                    gIsVideoCall = isVideoCall
                    gMaxCallDuration = can_call!!.toInt()

                    val title = context.getString(R.string.confirmation)
                    val message = String.format(context.getString(R.string.confirm_call_text),tarif, balance, can_call)
                    doYouAgreeToCall(title, message, context)
                }

                override fun onError(throwable: Throwable) {
                    // A failure without an HTTP response, or with a body that is not the expected
                    // JSON, has no status and gets the unknown error.
                    val error = (throwable as? HttpException)
                    val errBody = error?.response()?.errorBody()
                    // string() reads the whole body, which OkHttp allows only once, so the text is
                    // kept in apiErrorResponse for the logging and parsing below.
                    val apiErrorResponse = errBody?.string()
                    Log.d("API_RESPONSE", "onError: " + apiErrorResponse)
                    val jsonObject = try { JSONObject(apiErrorResponse ?: "") } catch (e: JSONException) { JSONObject() }
                    var title: String = context.getString(R.string.error_try_again)
                    // -1 selects the fill-up-balance text and -2 user-not-found; any other status,
                    // including the 0 that optInt returns when the field is absent, selects
                    // unknown-error.
                    val status = jsonObject.optInt("status")
                    val msg = when(status){
                        -1 -> context.getString(R.string.pls_fillup_balance)
                        -2 -> context.getString(R.string.user_not_found)
                        else -> context.getString(R.string.unknown_error)
                    }
                    // Every error status gets the same dialog, which offers to open
                    // FillupBalanceActivity or to close.
                    AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setTitle(context.getString(R.string.info))
                    .setMessage(msg)
                    .setPositiveButton(context.getString(R.string.fillup_balance)) { dialog, which ->
                        //open activity fillup balance
                        val intent = Intent(context, FillupBalanceActivity::class.java)
                        context.startActivity(intent)
                    }
                    .setNegativeButton(context.getString(R.string.close)) { dialog, which ->
                        dialog.dismiss()
                    }
                    .setOnCancelListener { dialog ->

                    }
                    .show()

                    Log.d("API_RESPONSE", "onError: " + apiErrorResponse)
                }
            })
    }

    /**
     * Shows a one-button dialog whose button only dismisses it.
     */
    fun showErrorAlert(title:String, message:String, context: Context) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Same two-button layout as the canCall error dialog, but with the caller's title and message.
     */
    fun showBalanceAlert(title:String, message:String, context: Context) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.fillup_balance)) { dialog, which ->
                val intent = Intent(context, FillupBalanceActivity::class.java)
                context.startActivity(intent)
            }
            .setNegativeButton(context.getString(R.string.close)) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Yes dials using the g-fields set by canCall, not the text shown, and only when gCalleeId is
     * non-null and not empty; it then stores that callee id through PrefUtils. No only dismisses.
     */
    fun doYouAgreeToCall(title:String, message:String, context: Context) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(android.R.string.no) { dialog, which ->
                Log.d("custom", "NO clicked");
                dialog.dismiss()
            }
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                Log.d("custom", "YES clicked");
                dialog.dismiss()
                gCalleeId?.let {
                    if(gCalleeId != "") {
                        CallService.dial(context, gCalleeId, gIsVideoCall, gMaxCallDuration)
                        PrefUtils.setCalleeId(context, gCalleeId)
                    }
                }
            }.show()
    }
}
