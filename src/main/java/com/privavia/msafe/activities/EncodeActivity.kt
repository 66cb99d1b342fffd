/*
 * Lets the user create or edit one credential (service, username, password, notes), then save it
 * on the device, export it as a PDF, or write it to an NFC tag. onCreate wires up the views and
 * calls loadCredential, which fills the four String fields and the edit fields from a cached
 * temporary credential, from the database, or from intent extras. Before the target dialog opens,
 * validateFields copies the edit fields back into those Strings, and the dialog callbacks build a
 * Credential from them. Most user actions first call SessionManager.checkTimeout; on timeout, a
 * dialog that cannot be cancelled finishes the activity. A countdown shared through peekCountdown
 * and handler reveals the password for a limited time.
 */
package com.privavia.msafe.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.privavia.msafe.dialogs.DeletePasswordDialog
import com.privavia.msafe.dialogs.OverwritePasswordDialog
import com.privavia.msafe.dialogs.OverwriteTagDialog
import com.privavia.msafe.dialogs.TargetSelectDialog
import com.privavia.msafe.pro.R
import com.privavia.msafe.services.ClipboardDeletionService
import com.privavia.msafe.core.PdfExporter
import com.privavia.msafe.core.PreferenceStore
import com.privavia.msafe.core.SessionManager
import com.privavia.msafe.core.ShareHelper
import com.privavia.msafe.credentials.Credential
import com.privavia.msafe.credentials.CredentialCache
import com.privavia.msafe.credentials.CredentialStore

import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Acts as the listener for the four dialogs it opens, so their confirmations come back to this
 * activity as the on...Selected and on...Confirmed callbacks.
 */
class EncodeActivity : Activity(), View.OnClickListener, DeletePasswordDialog.DeletePasswordListener, OverwritePasswordDialog.OverwritePasswordListener, OverwriteTagDialog.OverwriteTagListener, TargetSelectDialog.TargetSelectListener {
    /**
     * Working copy of the credential; loadCredential sets it and validateFields overwrites it from
     * the edit fields before any save, export or tag write.
     */
    private var service: String? = null
    private var username: String? = null
    private var password: String? = null
    private var notes: String? = null
    private lateinit var serviceField: EditText
    private lateinit var passwordField: EditText
    private lateinit var usernameField: EditText
    private lateinit var notesField: EditText
    private lateinit var generatePasswordButton: Button
    private lateinit var showPasswordButton: Button
    private var nfcAdapter: NfcAdapter? = null
    /**
     * A value of -1 means no stored credential was passed in; otherwise it is the id used for
     * saving, deleting and tag writes.
     */
    private var credentialId: Long = 0
    private var nfcSupported = false
    /**
     * Set whenever an id was passed; combined with !temporary, it selects the save/delete menu and
     * the reveal-on-focus behaviour.
     */
    private var editingSaved = false
    /**
     * Marks a credential taken from CredentialCache: it is saved with id -1, and the back key goes
     * to MultipleResultsActivity.
     */
    private var temporary = false
    /**
     * Created while the activity is constructed, so it uses the main looper and the posted
     * countdown ticks touch views on the UI thread.
     */
    private val handler = Handler()
    /**
     * Seconds left in the current peek; 0 means the password is masked and no tick is pending.
     */
    private val peekCountdown = AtomicInteger(0)

    /**
     * Only the generate button registers this listener, and it asks for confirmation first;
     * onOverwritePasswordConfirmed performs the replacement.
     */
    override fun onClick(v: View) {
        if (SessionManager.checkTimeout()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
            builder.setMessage(getString(R.string.msg_timeout))
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.button_ok) { dialog, id -> this@EncodeActivity.finish() }
            builder.show()
        } else {
            when (v.getId()) {
                R.id.buttonGenerateRandomPassword -> OverwritePasswordDialog().show(fragmentManager, "PasswordOverwriteWarningDialogFragment")
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the credential out of screenshots and recent-apps thumbnails.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.encode)
        // nfcAdapter stays null on devices without NFC, and the save menu checks both values
        // before offering the tag target.
        nfcSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
        if (nfcSupported) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        }
        serviceField = findViewById(R.id.editTextAccount)
        usernameField = findViewById(R.id.editTextUsername)
        passwordField = findViewById(R.id.editTextPassword)
        notesField = findViewById(R.id.editTextNotes)
        generatePasswordButton = findViewById(R.id.buttonGenerateRandomPassword)
        showPasswordButton = findViewById(R.id.buttonShowPassword)
        generatePasswordButton.setOnClickListener(this)
        // Counts the peek time down once a second and hides the password again when it runs out
        val showPasswordCountdownRunnable = object : Runnable {
            override fun run() {
                // Starting from 15, each tick lowers the count and shows it (14, 13, …); the tick
                // that reaches 0 masks the field and stops reposting, so the password is visible
                // for about 15 seconds.
                if (peekCountdown.decrementAndGet() <= 0) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    showPasswordButton.setText(R.string.peek)
                    // Clamps the count to 0 so the next compareAndSet(0, 15) in the peek button
                    // can start a new peek.
                    peekCountdown.set(0)
                } else {
                    showPasswordButton.setText(getString(R.string.secondsPlaceholder, peekCountdown.get()))
                    handler.postDelayed(this, 1000)
                }
            }
        }
        showPasswordButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (SessionManager.checkTimeout()) {
                    val builder = AlertDialog.Builder(this@EncodeActivity)
                    builder.setTitle(getString(R.string.app_name))
                    builder.setMessage(getString(R.string.msg_timeout))
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.button_ok) { dialog, id -> this@EncodeActivity.finish() }
                    builder.show()
                } else {
                    // A count of 0 means no peek is running, so a tap starts one; any other value
                    // means a tap cancels it by removing the pending tick, masking the field and
                    // resetting the count.
                    if (peekCountdown.compareAndSet(0, 15)) {
                        passwordField.setTransformationMethod(SingleLineTransformationMethod.getInstance())
                        peekCountdown.set(15)
                        showPasswordButton.setText(getString(R.string.secondsPlaceholder, peekCountdown.get()))
                        handler.postDelayed(showPasswordCountdownRunnable, 1000)
                    } else {
                        handler.removeCallbacks(showPasswordCountdownRunnable)
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance())
                        showPasswordButton.setText(R.string.peek)
                        peekCountdown.set(0)
                    }
                }
            }
        })
        if (PreferenceStore.isRandomPasswordButtonShown()) {
            generatePasswordButton.setVisibility(View.VISIBLE)
        } else {
            generatePasswordButton.setVisibility(View.GONE)
        }
        if (PreferenceStore.isNotesFieldShown()) {
            notesField.setVisibility(View.VISIBLE)
        } else {
            notesField.setVisibility(View.GONE)
        }
        // Entries marked NEW get no peek button.
        if (intent.getBooleanExtra("NEW", false)) {
            showPasswordButton.setVisibility(View.GONE)
        } else {
            showPasswordButton.setVisibility(View.VISIBLE)
        }
        // Must run before the checks below and before the menu is inflated, because it sets
        // editingSaved and temporary.
        loadCredential()
        if (editingSaved && !temporary) {
            // For a stored, non-temporary credential, the password shows in plain text while the
            // field has focus and is masked otherwise; all other entries stay masked except during
            // a peek.
            passwordField.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View, hasFocus: Boolean) {
                    if (hasFocus) {
                        passwordField.setTransformationMethod(SingleLineTransformationMethod.getInstance())
                    } else {
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    }
                }
            })
        } else {
            passwordField.setTransformationMethod(PasswordTransformationMethod())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = getMenuInflater()
        if (editingSaved && !temporary) {
            inflater.inflate(R.menu.edit_credential_with_save_action, menu)
        } else {
            inflater.inflate(R.menu.edit_credential, menu)
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // For a temporary credential, back opens MultipleResultsActivity with request code 1
        // instead of closing, and returning true consumes the key.
        if (temporary && keyCode == KeyEvent.KEYCODE_BACK) {
            startActivityForResult(Intent(this, MultipleResultsActivity::class.java), 1)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (SessionManager.checkTimeout()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
            builder.setMessage(getString(R.string.msg_timeout))
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.button_ok) { dialog, id -> this@EncodeActivity.finish() }
            builder.show()
            return true
        }
        when (item.getItemId()) {
            R.id.menu_savePassword -> {
                // NFC availability controls only the tag target; the file target is always off and
                // the device target always on.
                val nfcAvailable = nfcSupported && nfcAdapter != null
                // Also refreshes the String fields the dialog callbacks read; on failure a toast
                // explains why and no dialog appears.
                if (!validateFields()) {
                    return false
                }
                val targetDialog = TargetSelectDialog()
                targetDialog.tagEnabled = nfcAvailable
                targetDialog.fileEnabled = false
                targetDialog.deviceEnabled = true
                targetDialog.show(fragmentManager, "NoticeDialogFragment")
                return true
            }
            R.id.menu_deletePassword -> {
                DeletePasswordDialog().show(fragmentManager, "DeletePasswordWarningDialogFragment")
                return true
            }
            R.id.menu_copyClipboard -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                val label = "Msafe"
                // Copies whatever is currently in the password field, including unsaved edits.
                val clip = ClipData.newPlainText(label, passwordField.getText().toString())
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, getString(R.string.copiedClipboard), Toast.LENGTH_LONG).show()
                // Set the time for this data to be deleted from the clipboard in 60 seconds
                val cal = Calendar.getInstance()
                val intent = Intent(this, ClipboardDeletionService::class.java)
                val pendingIntent = PendingIntent.getService(this, 0, intent, 0)
                val alarm = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC_WAKEUP uses wall-clock time and wakes the device, so the service starts 60
                // seconds after the copy even if the screen is off.
                alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + TimeUnit.SECONDS.toMillis(60), pendingIntent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // A locked session closes the activity at once; a timed-out one clears every field before
        // showing the dialog, so no values remain visible behind it.
        if (SessionManager.isLocked()) {
            finish()
        } else if (SessionManager.checkTimeout()) {
            serviceField.setText("")
            passwordField.setText("")
            usernameField.setText("")
            notesField.setText("")
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
            builder.setMessage(getString(R.string.msg_timeout))
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.button_ok) { dialog, id -> this@EncodeActivity.finish() }
            builder.show()
        }
    }

    override fun onDeviceSelected() {
        // A temporary credential is saved with id -1 rather than its cache id; RESULT_OK then
        // tells the caller that a save happened.
        val credential = Credential(service, username, password, notes)
        if (temporary) {
            credential.id = -1L
        } else {
            credential.id = credentialId
        }
        ShareHelper.saveCredential(this, credential)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onPdfSelected() {
        // Any failure while building or sending the PDF appears as a toast with the exception
        // message, and the activity stays open.
        try {
            val credential = Credential(service, username, password, notes)
            if (temporary) {
                credential.id = -1L
            } else {
                credential.id = credentialId
            }
            val credentials = listOf(credential)
            val pdfUri = ShareHelper.buildPdfUri(this, credentials)
            PdfExporter.sendPdf(this, pdfUri, service)
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The file target is disabled in the dialog, so this does nothing.
     */
    override fun onFileSelected() {}
    override fun onTagSelected() {
        // Shows the overwrite warning unless the preference turns it off; confirming it reaches
        // onOverwriteTagConfirmed, which performs the same write.
        if (PreferenceStore.shouldShowOverwriteTagContentsWarning()) {
            OverwriteTagDialog().show(fragmentManager, "NoticeDialogFragment")
        } else {
            val credential = Credential(service, username, password, notes)
            credential.id = credentialId
            writeToNfc(credential)
        }
    }

    override fun onOverwriteTagConfirmed() {
        val credential = Credential(service, username, password, notes)
        credential.id = credentialId
        writeToNfc(credential)
    }

    override fun onDeletePasswordConfirmed() {
        // Opens the store only for this single delete, closes it, then finishes without setting a
        // result.
        val dataSource = CredentialStore(this)
        dataSource.open()
        dataSource.deleteCredential(credentialId)
        dataSource.close()
        finish()
    }

    override fun onOverwritePasswordConfirmed() {
        // Changes only the field text; the password String picks it up at the next validateFields.
        val newPassword = SessionManager.generatePassword()
        passwordField.setText(newPassword)
    }

    /**
     * Chooses among three sources: with an id and TEMPORARY, the cache; with an id alone, the
     * database; with no id (-1), the SERVICE, USERNAME, PASSWORD and NOTES extras. For example,
     * CREDENTIAL_ID 5 with TEMPORARY false reads row 5 from CredentialStore.
     */
    private fun loadCredential() {
        val intent = getIntent()
        credentialId = intent.getLongExtra("CREDENTIAL_ID", -1)
        temporary = intent.getBooleanExtra("TEMPORARY", false)
        if (credentialId != -1L) {
            if (temporary) {
                editingSaved = true
                val credential = CredentialCache.INSTANCE.findById(credentialId)
                service = credential.title
                username = credential.username
                password = credential.password
                // Notes are filled from the credential's url property; the database branch does
                // the same.
                notes = credential.url
            } else {
                editingSaved = true
                val dataSource = CredentialStore(this)
                dataSource.open()
                val credential = dataSource.getCredential(credentialId)
                dataSource.close()
                // The result of getCredential is asserted non-null before use.
                service = credential!!.title
                username = credential.username
                password = credential.password
                notes = credential.url
            }
        } else {
            service = intent.getStringExtra("SERVICE")
            username = intent.getStringExtra("USERNAME")
            password = intent.getStringExtra("PASSWORD")
            notes = intent.getStringExtra("NOTES")
        }

        // Null or empty values leave the corresponding field as it was laid out.
        if (service != null && service!!.length > 0) {
            serviceField.setText(service)
        }
        if (username != null && username!!.length > 0) {
            usernameField.setText(username)
        }
        if (password != null && password!!.length > 0) {
            passwordField.setText(password)
        }
        if (notes != null && notes!!.length > 0) {
            notesField.setText(notes)
        }
    }

    /**
     * Checks run in order and only the first failure is reported. For example, service "a|b" with
     * a non-empty password gives invalidCharacterService. "|" is rejected only in service and
     * username, and an empty username passes.
     */
    private fun validateFields(): Boolean {
        service = serviceField.getText().toString()
        username = usernameField.getText().toString()
        password = passwordField.getText().toString()
        notes = notesField.getText().toString()
        if (service!!.length == 0) {
            Toast.makeText(this, R.string.serviceFieldEmpty, Toast.LENGTH_LONG).show()
            return false
        } else if (password!!.length == 0) {
            Toast.makeText(this, R.string.passwordFieldEmpty, Toast.LENGTH_LONG).show()
            return false
        } else if (service!!.contains("|")) {
            Toast.makeText(this, R.string.invalidCharacterService, Toast.LENGTH_LONG).show()
            return false
        } else if (username!!.contains("|")) {
            Toast.makeText(this, R.string.invalidCharacterUsername, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Any failure to hide the keyboard is only logged.
     */
    fun hideKeyboard() {
        try {
            val inputManager = getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (ignored: Exception) {
            Log.e(TAG, "error hiding soft keyboard")
        }
    }

    private fun writeToNfc(credential: Credential) {
        // Only reached through the tag target, which the save menu enables only when nfcAdapter is
        // non-null.
        if (!nfcAdapter!!.isEnabled) {
            Toast.makeText(this, R.string.isNFCDisabled, Toast.LENGTH_LONG).show()
        } else {
            // The keyboard is hidden before ShareHelper takes over the NFC write.
            hideKeyboard()
            ShareHelper.startSingleNfcEncoding(this, credential)
        }
    }

    companion object {
        /**
         * Simple class name used as the log tag.
         */
        private val TAG: String = EncodeActivity::class.java.getSimpleName()
    }
}
