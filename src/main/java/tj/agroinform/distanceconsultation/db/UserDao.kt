/*
 * Declares Room access to the users table: insert a user, update a user by id, read one row and
 * delete every row.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import tj.agroinform.distanceconsultation.model.User

@Dao
interface UserDao {

    @Insert
    fun insert(user: User)

    @Update
    fun update(user: User)

    @Query("SELECT * FROM users LIMIT 1")
    fun getUser(): User

    @Query("Delete from users")
    fun deleteAll()
}
