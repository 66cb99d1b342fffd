/*
 * Displays a single credential passed in through the intent extras SERVICE, USERNAME, PASSWORD and
 * NOTES, with the password masked except while the show button is held down. The options menu can
 * copy the password to the clipboard and schedule ClipboardDeletionService 60 seconds later. It
 * can also reopen the credential in EncodeActivity, or open TargetSelectDialog, whose callbacks
 * save the credential to the device, a PDF or an NFC tag. Every save callback rebuilds a
 * Credential from the four string fields. Session timeouts are checked when the password is
 * revealed, when a menu item is chosen and in onResume; a timeout shows a dialog that cannot be
 * cancelled and closes the activity.
 */
package com.privavia.msafe.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.privavia.msafe.services.ClipboardDeletionService
import com.privavia.msafe.core.PdfExporter
import com.privavia.msafe.core.PreferenceStore
import com.privavia.msafe.core.SessionManager
import com.privavia.msafe.core.ShareHelper
import com.privavia.msafe.credentials.Credential
import com.privavia.msafe.dialogs.OverwriteTagDialog
import com.privavia.msafe.dialogs.OverwriteTagDialog.OverwriteTagListener
import com.privavia.msafe.dialogs.TargetSelectDialog
import com.privavia.msafe.dialogs.TargetSelectDialog.TargetSelectListener
import com.privavia.msafe.pro.R
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ResultActivity : Activity(), OverwriteTagListener, TargetSelectListener {

    /**
     * The device save finishes the activity right afterwards, returning to the previous screen.
     */
    override fun onDeviceSelected() {
        val credential = Credential(service, username, password, notes)
        ShareHelper.saveCredential(this, credential)
        finish()
    }

    override fun onFileSelected() {
        // not used for ResultActivity
    }

    /**
     * Any exception from building or sending the PDF is logged and its message shown as a toast;
     * the activity stays open.
     */
    override fun onPdfSelected() {
        try {
            val credential = Credential(service, username, password, notes)
            val pdfUri = ShareHelper.buildPdfUri(this, listOf(credential))
            PdfExporter.sendPdf(this, pdfUri, service)
        } catch (e: Exception) {
            Log.e(TAG, "error saving to PDF", e)
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * When the overwrite warning is enabled, nothing is written here; OverwriteTagDialog calls
     * onOverwriteTagConfirmed, which does the write.
     */
    override fun onTagSelected() {
        if (PreferenceStore.shouldShowOverwriteTagContentsWarning()) {
            OverwriteTagDialog().show(fragmentManager, "NoticeDialogFragment")
        } else {
            val credential = Credential(service, username, password, notes)
            writeToNfc(credential)
        }
    }

    /**
     * These four are filled by populateFields from the intent and read by every save, copy and
     * edit action.
     */
    private var service: String? = null
    private var username: String? = null
    private var password: String? = null
    private var notes: String? = null
    private var serviceView: TextView? = null
    private var usernameView: TextView? = null
    private var passwordView: TextView? = null
    private var notesView: TextView? = null
    private var nfcAdapter: NfcAdapter? = null
    /**
     * The device reports NFC hardware; nfcAdapter is fetched only when this is true, so it stays
     * null otherwise.
     */
    private var nfcAvailable: Boolean = false

    private var showPasswordButton: Button? = null

    /**
     * A missing SERVICE, USERNAME or PASSWORD extra makes the !! checks below throw, and the try
     * in onCreate then shows the decryption warning. An empty value leaves its view unchanged, and
     * notes are the only field checked for null.
     */
    private fun populateFields() {
        service = intent.getStringExtra("SERVICE")
        username = intent.getStringExtra("USERNAME")
        password = intent.getStringExtra("PASSWORD")
        notes = intent.getStringExtra("NOTES")

        if (service!!.isNotEmpty()) {
            serviceView!!.text = service
        }

        if (username!!.isNotEmpty()) {
            usernameView!!.text = username
        }

        if (password!!.isNotEmpty()) {
            // The view shows the fixed "*****" through the password transformation, so the real
            // password's length is not revealed.
            passwordView!!.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordView!!.text = "*****"
        }

        if (notes != null && notes!!.isNotEmpty()) {
            notesView!!.text = notes
        }
    }


    /**
     * The tag option is enabled in the dialog only when nfcAdapter is non-null, so this path
     * expects an adapter. A disabled adapter only shows a toast. Otherwise the keyboard is hidden
     * before encoding starts.
     */
    private fun writeToNfc(credential: Credential) {
        if(!nfcAdapter!!.isEnabled) {
            Toast.makeText(this, R.string.isNFCDisabled, Toast.LENGTH_LONG).show()
        } else {
            hideSoftKeyboard()
            ShareHelper.startSingleNfcEncoding(this, credential)
        }
    }

    override fun onOverwriteTagConfirmed() {
        val credential = Credential(service, username, password, notes)
        writeToNfc(credential)
    }

    /**
     * The window's decor view supplies the token, so this works whatever view has focus; failures
     * are only logged.
     */
    private fun hideSoftKeyboard() {
        try {
            val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
            Log.e(TAG,"error hiding soft keyboard")
        }
    }

    /**
     * The checks run in order and only the first failure is reported. For example, service "a|b"
     * with an empty password shows the empty-password message, because that check comes first. The
     * "|" checks cover only service and username, not password or notes.
     */
    private fun validateFields(): Boolean {
        var stringId : Int

        if (service == null || service!!.isEmpty()) {
            stringId = R.string.serviceFieldEmpty
        } else if (password == null || password!!.isEmpty()) {
            stringId = R.string.passwordFieldEmpty
        } else if (service!!.contains("|")) {
            stringId = R.string.invalidCharacterService
        } else if (username!!.contains("|")) {
            stringId = R.string.invalidCharacterUsername
        } else {
            return true
        }

        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show()
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception during setup is caught here and shown as the decryption warning, leaving
        // the activity open.
        try {
            // Screenshot protection
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

            setContentView(R.layout.result)

            // Check if Device supports NFC...
            nfcAvailable = this.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

            if (nfcAvailable) {
                nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            }

            serviceView = findViewById(R.id.textViewDecodedService) as TextView

            usernameView = findViewById(R.id.textViewDecodedUsername) as TextView

            passwordView = findViewById(R.id.textViewDecodedPassword) as TextView

            notesView = findViewById(R.id.textViewDecodedNotes) as TextView

            showPasswordButton = findViewById(R.id.buttonShowPassword) as Button
            // The listener returns true, so it consumes every touch on the button: pressing
            // reveals and releasing masks again.
            showPasswordButton!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        // On press, the real password is shown only if the session has not timed
                        // out; otherwise the timeout dialog closes the activity.
                        MotionEvent.ACTION_DOWN ->

                            // Check for timeout
                            if(SessionManager.checkTimeout()) {

                                val builder = AlertDialog.Builder(this@ResultActivity)
                                builder.setTitle(getString(R.string.app_name))
                                        .setMessage(getString(R.string.msg_timeout))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.button_ok, object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, id: Int) {
                                                this@ResultActivity.finish()
                                            }
                                        })

                                builder.show()
                            } else {
                                passwordView!!.transformationMethod = SingleLineTransformationMethod.getInstance()
                                passwordView!!.text = password
                            }

                        MotionEvent.ACTION_UP -> {
                            passwordView!!.transformationMethod = PasswordTransformationMethod.getInstance()
                            passwordView!!.text = "*****"
                            // performClick is called on release because the touch is consumed here
                            // and no click would fire otherwise.
                            v.performClick()
                        }
                    }
                    return true
                }
            })

            populateFields()
        } catch (e: Exception) {
            // This (sometimes) happens when the decryption goes awry
            Toast.makeText(this, R.string.decryptionFailedWarning, Toast.LENGTH_LONG).show()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.result_menu, menu)
        return true
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Back always finishes with RESULT_OK.
            KeyEvent.KEYCODE_BACK -> {
                setResult(Activity.RESULT_OK)
                finish()
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Check for timeout
        if(SessionManager.checkTimeout()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.msg_timeout))
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            this@ResultActivity.finish()
                        }
                    })

            builder.show()
            return true
        }

        when (menuItem.itemId) {
            R.id.menu_copyClipboard -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Msafe", password)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(this, getString(R.string.copiedClipboard), Toast.LENGTH_LONG).show()

                // Create an intent to clear the data and set the alarm
                val cal = Calendar.getInstance()
                val intent = Intent(this, ClipboardDeletionService::class.java)
                // The PendingIntent uses request code 0 and flags 0, so each copy creates the same
                // PendingIntent. Setting the alarm again with it replaces the earlier alarm, which
                // moves the clearing to 60 seconds after the latest copy.
                var pintent = PendingIntent.getService(this, 0, intent, 0)

                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // For example, a copy at time T ms starts the service at T + 60000 ms, and
                // RTC_WAKEUP wakes the device for it.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis + TimeUnit.SECONDS.toMillis(60), pintent)

                return true
            }

            R.id.menu_editPassword -> {
                val intent = Intent(this, EncodeActivity::class.java)
                intent.putExtra("SERVICE", service)
                intent.putExtra("USERNAME", username)
                intent.putExtra("PASSWORD", password)
                intent.putExtra("NOTES", notes)
                // NEW=false opens the editor on this existing credential. This activity finishes
                // right after launching it, so it is not left under the editor.
                intent.putExtra("NEW", false)
                startActivityForResult(intent, 1)
                finish()
                return true
            }

            R.id.menu_savePassword -> {
                // Save the password to NFC?
                val enableNfcOption = nfcAvailable && nfcAdapter != null

                // Validate fields
                if(!validateFields()) {
                    // A validation failure has already shown its toast, and false marks the item
                    // as not handled.
                    return false
                }

                val dialog = TargetSelectDialog()
                dialog.tagEnabled = enableNfcOption
                // Saving to a file is disabled here, which matches the empty onFileSelected.
                dialog.fileEnabled = false
                dialog.deviceEnabled = true
                dialog.show(fragmentManager, "NoticeDialogFragment")
            }

            else -> return super.onOptionsItemSelected(menuItem)
        }

        return true
    }

    override fun onResume() {
        super.onResume()

        // Everything should be disabled if we are not logged in!
        if (SessionManager.isLocked()) {
            finish()
        } else if (SessionManager.checkTimeout()) {
            serviceView!!.text = ""
            usernameView!!.text = ""
            passwordView!!.text = ""
            notesView!!.text = ""

            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.msg_timeout))
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            this@ResultActivity.finish()
                        }
                    })

            builder.show()
        }
    }

    companion object {
        private val TAG = ResultActivity::class.java.simpleName
    }

}
