package com.sendbird.calls

/**
 * Parameters used upon authenticating a user.
 */
class AuthenticateParams(internal val userId: String) {

    /**
     * Null until set, and setAccessToken also accepts null, which clears an earlier token.
     */
    internal var accessToken: String? = null
    /**
     * Only the deprecated setPushToken writes these two, always together; isUnique stays false
     * otherwise.
     */
    internal var pushToken: String? = null
    internal var isUnique = false

    /**
     * Sets an access token for authentication.
     *
     * @param accessToken An access token used to authenticate the user.
     * @return This [AuthenticateParams] instance for chaining.
     */
    fun setAccessToken(accessToken: String?): AuthenticateParams = apply {
        this.accessToken = accessToken
    }

    /**
     * Sets a push token and whether it is registered as unique.
     *
     * @param pushToken A token for push notifications.
     * @param unique Whether the push token is registered as unique.
     * @return This [AuthenticateParams] instance for chaining.
     */
    @Deprecated("As of 1.0.2, refer to {@link SendBirdCall#registerPushToken(String, boolean, CompletionHandler)}.")
    fun setPushToken(pushToken: String, unique: Boolean): AuthenticateParams = apply {
        this.pushToken = pushToken
        this.isUnique = unique
    }

}
