/*
 * Drives DefaultAuthRepository against the backend stub through sign-in, profile fetch, sign-out
 * and both registration forms. It checks which token ends up in the TokenStore after each call and
 * how validation errors come back per field.
 */
package com.pelranor.guidewave.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.repo.DefaultAuthRepository
import com.pelranor.guidewave.domain.PickedFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthApiTest : StubRepoTest() {
    private val repo = DefaultAuthRepository(api, tokenStore)
    /**
     * Every picked file is the same three bytes; only the name changes, so the stub tells uploads
     * apart by the field they go to.
     */
    private fun file(name: String) = PickedFile(byteArrayOf(1, 2, 3), "$name.jpg", "image/jpeg")

    @Test
    fun signInMeAndSignOut() = runBlocking<Unit> {
        stub.addUser("guide@example.com", "password123", name = "Mona")
        // A wrong password must leave no token cached.
        val wrong = repo.login("guide@example.com", "nope").failure(401)
        assertEquals("These credentials do not match our records.", wrong.message)
        assertNull(tokenStore.cachedToken())

        // The address differs in case from the registered one and still signs in, and the returned
        // token is the one cached.
        val auth = repo.login("Guide@example.com", "password123").ok()
        assertEquals(auth.token, tokenStore.cachedToken())
        val me = repo.me().ok()
        assertEquals(listOf("Mona", "individual", "approved"), listOf(me.name, me.accountType, me.status))

        // After logout the local token is gone and me() fails as unauthenticated.
        repo.logout()
        assertNull(tokenStore.cachedToken())
        assertEquals(true, repo.me().failure(401).isUnauthenticated())
        tokenStore.save(auth.token) // the server revoked it too
        repo.me().failure(401)
    }

    @Test
    fun registrationSendsDocumentsAndStartsPending() = runBlocking<Unit> {
        // The token is stored straight away even though the new account starts pending.
        val ind = repo.registerIndividual("Ali", "ali@example.com", "+20 100 123 4567", "secret123",
            file("front"), file("back"), file("license")).ok()
        assertEquals(listOf("individual", "pending"), listOf(ind.user.accountType, ind.user.status))
        assertEquals(ind.token, tokenStore.cachedToken())
        // The stub records the document field names in upload order: front, back, then licence.
        assertEquals(listOf("national_id_front", "national_id_back", "tourism_license"), stub.user("ali@example.com")["documents"])

        val co = repo.registerCompany("Nile Tours", "Sara", "sara@example.com", "0100 555 1234", "secret123",
            file("register"), file("tax")).ok().user
        assertEquals("company_owner", co.accountType)
        // Company registration also creates a company record, and the stub's document lookup is
        // keyed by its id.
        assertEquals("Nile Tours" to "pending", co.company?.name to co.company?.status)
        assertNotNull(co.companyId)
        assertEquals(listOf("commercial_register", "tax_card"), stub.company(co.companyId!!)["documents"])
    }

    @Test
    fun registrationErrorsComeByField() = runBlocking<Unit> {
        stub.addUser("taken@example.com", "password123")
        // A blank name, a taken email, a short phone and a short password each fail; the three
        // files pass, so no document key appears.
        val ind = repo.registerIndividual(" ", "taken@example.com", "12", "short",
            file("a"), file("b"), file("c")).failure(422)
        assertEquals(setOf("name", "email", "phone", "password"), ind.fieldErrors.keys)
        assertEquals("The email has already been taken.", ind.fieldErrors["email"]?.single())
        // The empty tax-card PDF fails while the non-empty register file passes, so tax_card is
        // the only file key flagged.
        val co = repo.registerCompany("", "", "not-an-email", "0100 555 1234", "secret123",
            file("a"), PickedFile(ByteArray(0), "tax.pdf", "application/pdf")).failure(422)
        assertEquals(setOf("company_name", "owner_name", "email", "tax_card"), co.fieldErrors.keys)
        // The message is the first field error followed by a count of the rest: four failing
        // fields give three more.
        assert(co.message!!.startsWith("The company name field is required. (and 3 more errors)"))
        assert(repo.me() is ApiResult.Failure) // no token was stored
    }
}
