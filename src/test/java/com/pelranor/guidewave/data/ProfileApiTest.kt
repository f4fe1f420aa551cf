/*
 * Checks profile updates through DefaultMeRepository: a name change needs no password, a new
 * password needs the right current one, failed updates leave the stored password untouched, and a
 * call with no token is unauthenticated.
 */
package com.pelranor.guidewave.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.repo.DefaultMeRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileApiTest : StubRepoTest() {
    private val repo = DefaultMeRepository(api)

    @Test
    fun profileChangesNeedTheRightCurrentPassword() = runBlocking<Unit> {
        stub.addUser("guide@example.com", "password123", name = "Old")
        stub.addUser("other@example.com", "password123")
        signIn("guide@example.com")

        // With both password arguments null only the name and email change, so no current password
        // is asked for.
        val renamed = repo.updateProfile("New Name", "guide@example.com", null, null).ok()
        assertEquals("New Name", renamed.name)

        val wrong = repo.updateProfile("New Name", "guide@example.com", "newpassword", "bad").failure(422)
        assertEquals(listOf("The current password is incorrect."), wrong.fieldErrors["current_password"])
        // A blank name, another user's email, a short new password and a missing current password
        // all fail at once.
        val mixed = repo.updateProfile("", "other@example.com", "short", null).failure(422)
        assertEquals(setOf("name", "email", "current_password", "password"), mixed.fieldErrors.keys)
        // After both failures the stub still holds the old password.
        assertEquals("password123", stub.user("guide@example.com")["password"])

        // Email and password change together, and the stub then finds the user under the new
        // address.
        repo.updateProfile("New Name", "mona@example.com", "newpassword", "password123").ok()
        assertEquals("newpassword", stub.user("mona@example.com")["password"])
    }

    @Test
    fun withoutTokenIsUnauthenticated() = runBlocking<Unit> {
        assertEquals(true, repo.updateProfile("x", null, null, null).failure(401).isUnauthenticated())
    }
}
