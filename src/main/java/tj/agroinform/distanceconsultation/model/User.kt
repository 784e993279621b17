/*
 * Holds a user's account data both for JSON handled by Gson and for the Room table users.
 * Properties marked @Ignore (password, hash, confirmation_code, roleId and status) are carried in
 * JSON but get no column, so a user loaded from the database has them null. access_token maps to
 * the JSON key accessToken but to the column access_token.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "users")
class User (
    @Expose
    @SerializedName("name")
    @ColumnInfo(name = "name")
    var name: String? = null,

    @Expose
    @SerializedName("email")
    @ColumnInfo(name = "email")
    var email: String? = null,

    @Expose
    @SerializedName("password")
    @Ignore
    var password: String? = null,

    @Expose
    @SerializedName("phone")
    @ColumnInfo(name = "phone")
    var phone: String? = null,

    @Expose
    @SerializedName("hash")
    @Ignore
    var hash: String? = null,

    @Expose
    @SerializedName("token")
    @ColumnInfo(name = "token")
    var token: String? = null,

    @Expose
    @SerializedName("confirmation_code")
    @Ignore
    var confirmation_code: Int? = null,

    @Expose
    @SerializedName("user_id")
    @ColumnInfo(name = "user_id")
    var user_id:Int?=null,

    @Expose
    @SerializedName("accessToken")
    @ColumnInfo(name = "access_token")
    var access_token:String? = null
){

    @PrimaryKey
    var id: Int? = null

    @Expose
    @SerializedName("role_id")
    @Ignore
    var roleId: Int? = null

    @Expose
    @SerializedName("status")
    @Ignore
    var status: Int? = null

    /**
     * No-argument constructor that passes null for all nine parameters, which matches their
     * defaults.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null)

    override fun toString(): String {
        return "User(id=$id, name=$name, email=$email, phone=$phone, token=$token, password=$password, roleId=$roleId, status=$status, hash=$hash, confirmation_code=$confirmation_code, access_token=$access_token)"
    }
}
