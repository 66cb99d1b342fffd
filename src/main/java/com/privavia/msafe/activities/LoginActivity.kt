/*
 * Runs the unlock screen: the OK button checks the typed master password against CredentialStore
 * and opens MainActivity on success, or counts failures and wipes stored credentials on the tenth.
 * The failure count is kept in the store, so it survives between launches. Each store operation is
 * wrapped in its own open()/close() pair. The reset path runs in order: the menu's
 * ResetPasswordDialog confirms, onResetPasswordConfirmed shows SetPasswordDialog, and
 * onPasswordSet installs the new password and deletes all credentials.
 */
package com.privavia.msafe.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.privavia.msafe.credentials.CredentialCache
import com.privavia.msafe.credentials.CredentialStore
import com.privavia.msafe.core.AppSetup
import com.privavia.msafe.core.PreferenceStore
import com.privavia.msafe.core.SessionManager
import com.privavia.msafe.dialogs.FirstLaunchDialog
import com.privavia.msafe.dialogs.FirstLaunchDialog.FirstLaunchListener
import com.privavia.msafe.dialogs.ResetPasswordDialog
import com.privavia.msafe.dialogs.ResetPasswordDialog.ResetPasswordListener
import com.privavia.msafe.dialogs.SetPasswordDialog
import com.privavia.msafe.dialogs.SetPasswordDialog.SetPasswordListener
import com.privavia.msafe.pro.R

class LoginActivity : Activity(), View.OnClickListener, FirstLaunchListener, ResetPasswordListener, SetPasswordListener {

    private var passwordField: EditText? = null
    private var okButton: Button? = null


    /**
     * The soft keyboard is shown only if the view actually takes focus; SHOW_IMPLICIT asks for it
     * without forcing it.
     */
    private fun showKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * The dialog reports back through onPasswordSet or onPasswordCancelled, both implemented
     * below.
     */
    private fun showResetDialog() {
        SetPasswordDialog().show(fragmentManager, "NoticeDialogFragment")
    }

    override fun onFirstLaunchNext() {

    }

    /**
     * The new master password is stored before every credential is deleted, and the session timer
     * is reset before MainActivity opens, as on a normal login.
     */
    override fun onPasswordSet(password: String) {
        Log.d(TAG, "setting new password")
        val cds = CredentialStore(this)
        cds.open()
        cds.setMasterPassword(password)
        Log.i(TAG, "deleting ALL credentials")
        cds.deleteAllCredentials()
        cds.close()
        Toast.makeText(this, R.string.passwordSaved, Toast.LENGTH_LONG).show()

        val intent = Intent(this, MainActivity::class.java)
        SessionManager.resetTimer()
        startActivity(intent)

    }

    override fun onPasswordCancelled() {
        Log.d(TAG, "canceled")
    }

    /**
     * This is reached only after the user confirms the ResetPasswordDialog opened from the menu.
     */
    override fun onResetPasswordConfirmed() {
        showResetDialog()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.buttonOk) {
            // Log in!
            val password = passwordField!!.text.toString()
            // One store instance is reused, but it is opened and closed around each read or write.
            val credStore = CredentialStore(this)
            var intent: Intent
            credStore.open()
            val validLogin = credStore.verifyMasterPassword(password)
            credStore.close()

            if (validLogin) {
                // Login success!
                credStore.open()
                // A success clears the failure count, so an earlier run of wrong guesses never
                // adds up across logins.
                credStore.setLoginAttempts(0) // reset login attempts
                credStore.close()

                intent = Intent(this, MainActivity::class.java)
                SessionManager.resetTimer()
                startActivity(intent)
            } else {
                // Login fail
                credStore.open()
                // The stored count plus this failure; for example, a stored 3 becomes 4.
                val loginAttempts = credStore.loginAttempts!! + 1 // increment attempts
                credStore.close()
                if (loginAttempts < 10) {
                    // Not yet 10 failed login attempts, continue the count...
                    var toast = ""
                    // A stored 8 becomes 9 here, which leaves one try before the wipe, so the
                    // last-attempt message is shown instead of a count.
                    if (loginAttempts == 9) {
                        toast = getString(R.string.invalidPasswordLastAttempt)
                    } else {
                        toast = getString(R.string.invalidPassword)
                        // The "#1" placeholder is replaced with the tries left: with 4 failures
                        // the message shows 6.
                        toast = toast.replace("#1", (10 - loginAttempts).toString())
                    }
                    Toast.makeText(this, toast, Toast.LENGTH_LONG).show()
                    credStore.open()
                    credStore.setLoginAttempts(loginAttempts)
                    credStore.close()
                    // Below 10 failures the new count is saved and the method ends here, so the
                    // wipe below is reached only on the tenth failure or later.
                    return
                }

                // 10 (or more) failed login attempts -- wipe everything...
                credStore.open()
                // The wipe removes every credential and zeroes the counter, so a fresh setup
                // starts a new count. The in-memory CredentialCache is then cleared as well.
                credStore.deleteAllCredentials()
                credStore.setLoginAttempts(0)
                credStore.close()

                CredentialCache.INSTANCE.clear()

                Toast.makeText(this, getString(R.string.reset), Toast.LENGTH_LONG).show()

                intent = Intent(this, FirstLaunchActivity::class.java)
                startActivity(intent)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Screenshot protection
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.login)
        // This runs before the first-launch preference check below.
        AppSetup.initialize(this)

        passwordField = findViewById(R.id.editTextPassword) as EditText
        okButton = findViewById(R.id.buttonOk) as Button
        okButton!!.setOnClickListener(this)

        // FirstLaunchActivity is started on top of this one without finishing it, so the login
        // screen stays underneath.
        if (PreferenceStore.isFirstLaunch()) {
            startActivity(Intent(this, FirstLaunchActivity::class.java))
        }

        showKeyboard(passwordField!!)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.not_logged_in_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Handle item selection
        when (menuItem.itemId) {
            R.id.menu_help -> {
                // The help item reuses FirstLaunchDialog with setReady(false).
                val helpDialog = FirstLaunchDialog()
                helpDialog.setReady(false)
                helpDialog.show(fragmentManager, "NoticeDialogFragment")
                return true
            }
            R.id.menu_resetPassword -> {
                ResetPasswordDialog().show(fragmentManager, "NoticeDialogFragment")
                return true
            }
            else -> return super.onOptionsItemSelected(menuItem)
        }
    }

    companion object {
        private val TAG = LoginActivity::class.java.simpleName
    }
}
