/*
 * Initialises SendBirdCall with the app id from resources, then authenticates the user id with its
 * access token and reports the outcome through the caller's handler. On success
 * CallService.listenForCalls runs before the handler is told, so listening has started by the time
 * true arrives.
 */
package tj.agroinform.distanceconsultation.utils

import android.content.Context
import com.sendbird.calls.AuthenticateParams
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.call.CallService

/**
 * Signs the stored user in to the calls service; once signed in, incoming calls ring (CallService).
 */
object AuthenticationUtils {

    interface AuthenticateHandler {
        fun onResult(isSuccess: Boolean)
    }

    fun authenticate(context: Context?, userId: String, accessToken: String?, handler: AuthenticateHandler) {
        // A null context or a failed init reports false at once, with no authentication attempt.
        if (context == null || !SendBirdCall.init(context.applicationContext, context.getString(R.string.calls_app_id))) {
            handler.onResult(false)
            return
        }
        val params = AuthenticateParams(userId).setAccessToken(accessToken)
        SendBirdCall.authenticate(params, object : com.sendbird.calls.handler.AuthenticateHandler {
            override fun onResult(user: User?, e: SendBirdException?) {
                if (e == null) CallService.listenForCalls(context)
                handler.onResult(e == null)
            }
        })
    }
}
