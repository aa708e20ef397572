package com.torlanor.player

import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FamilyProfilesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private var root = ""

    @Before fun signIn() {
        root = TestApp.signIn(context)
        SessionStore.save(context, BackendClient.exportDirect()!!)
    }

    // The lockout lives in memory for the whole process: leave none to the next tests.
    @After fun unlock() { ReflectionHelpers.setStaticField(FamilyStore::class.java, "blockedUntil", 0L); ReflectionHelpers.setStaticField(FamilyStore::class.java, "failures", 0) }

    // From MainActivity's "Profils", a profile is created with a PIN and chosen with it, the app then
    // works under that profile's own account; back on the main one, five wrong PINs lock the choice.
    @Test fun createChooseAndLockOut() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's background sync saves the profiles too: let it finish first.
        TestApp.until { FamilyStore.data(context, root).has("clock") }
        fun profiles(): AlertDialog { TestApp.button(main, "Profils").performClick(); return TestApp.dialog("Profils familiaux") }
        shadowOf(profiles()).clickOnItem(1)
        val form = TestApp.dialog("Nouveau profil")
        val (name, pin) = TestApp.views(form).filterIsInstance<EditText>()
        name.setText("Léo"); pin.setText("2468")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        assertEquals("Léo · PIN", shadowOf(TestApp.dialog("Profils familiaux")).items[1].toString())
        fun open(code: String) {
            shadowOf(profiles()).clickOnItem(1)
            val ask = TestApp.dialog("Léo")
            TestApp.views(ask).filterIsInstance<EditText>().single().setText(code)
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        open("2468")
        val id = FamilyStore.active(context)
        assertNotEquals(FamilyStore.MAIN, id)
        assertEquals(FamilyStore.account(root, id), ParentalSession.currentAccount())
        assertNotEquals(root, ParentalSession.currentAccount())
        assertTrue("Profil : Léo" in TestApp.texts(main))
        shadowOf(profiles()).clickOnItem(0); ShadowLooper.idleMainLooper()
        assertEquals(root, ParentalSession.currentAccount())
        // Opening the main profile (no PIN) between wrong PINs does not reset their count.
        repeat(5) {
            open("1111"); assertEquals("Code PIN incorrect.", ShadowToast.getTextOfLatestToast())
            if (it == 3) { shadowOf(profiles()).clickOnItem(0); ShadowLooper.idleMainLooper() }
        }
        open("2468")
        assertEquals("Patientez une minute avant de réessayer.", ShadowToast.getTextOfLatestToast())
        assertEquals(root, ParentalSession.currentAccount())
    }
}
