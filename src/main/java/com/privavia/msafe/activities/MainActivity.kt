/*
 * Runs the app's main screen: a searchable, multi-select list of stored credentials, plus the menu
 * entry points for adding, decoding, settings and help. Selected list positions become credential
 * ids through the adapter. Those ids then go to a CredentialStore read, which feeds one of the
 * selection actions: file export, PDF, NFC tag write, clipboard copy or delete. The activity
 * implements the listeners of several dialogs, so the user's choice in a dialog comes back here as
 * a callback, and actions that need a permission resume from onRequestPermissionsResult. onResume
 * rebuilds the list and cancels the file-deletion alarm that onDestroy sets five minutes ahead.
 * The session-timeout check in onResume, list clicks and menu clicks ends the screen instead of
 * acting.
 */
package com.privavia.msafe.activities

import android.Manifest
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
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.privavia.msafe.AppFlavor
import com.privavia.msafe.adapters.CredentialListAdapter
import com.privavia.msafe.core.AppSetup
import com.privavia.msafe.core.CredentialCodec
import com.privavia.msafe.core.ExportFormat
import com.privavia.msafe.core.ExportHelper
import com.privavia.msafe.core.PdfExporter
import com.privavia.msafe.core.PermissionHelper
import com.privavia.msafe.core.PreferenceStore
import com.privavia.msafe.core.SessionManager
import com.privavia.msafe.core.ShareHelper
import com.privavia.msafe.credentials.CredentialCache
import com.privavia.msafe.credentials.CredentialStore
import com.privavia.msafe.dialogs.ConfirmDeleteDialog
import com.privavia.msafe.dialogs.ExportDialog
import com.privavia.msafe.dialogs.FirstLaunchDialog
import com.privavia.msafe.dialogs.GoProDialog
import com.privavia.msafe.dialogs.HelpOnOpeningDialog
import com.privavia.msafe.dialogs.HelpOnSaveDialog
import com.privavia.msafe.dialogs.SourceSelectDialog
import com.privavia.msafe.dialogs.TargetSelectDialog
import com.privavia.msafe.pro.R
import com.privavia.msafe.services.ClipboardDeletionService
import com.privavia.msafe.services.FileDeletionService
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Each implemented listener is a callback target: the dialogs shown here report the user's pick by
 * calling the matching on...Selected, onDeleteConfirmed or onCountdownFinished method.
 */
class MainActivity : Activity(),
    ConfirmDeleteDialog.ConfirmDeleteListener,
    FirstLaunchDialog.FirstLaunchListener,
    SourceSelectDialog.SourceSelectListener,
    GoProDialog.GoProListener,
    TargetSelectDialog.TargetSelectListener
{
    // Assigned only in onCreate when the device reports the NFC feature; getDefaultAdapter can
    // still give null, so capability checks pair hasNfc with a null test.
    private var nfcAdapter: NfcAdapter? = null
    private var hasNfc = false
    private var hasCamera = false
    private var listView: ListView? = null
    private var noPasswordsView: TextView? = null
    // Replaced with a fresh adapter on every onResume and null before the first one, which is why
    // the search watcher reaches it through a safe call.
    private var adapter: CredentialListAdapter? = null
    private var searchField: EditText? = null
    // Set by onCreateActionMode; export, PDF and delete finish it afterwards, which ends the
    // selection mode and clears the checked items.
    private var actionMode: ActionMode? = null

    // Empties the in-memory CredentialCache; runs from onDestroy so decoded or imported entries do
    // not outlive the screen.
    private fun clearSessionData() {
        CredentialCache.INSTANCE.clear()
    }

    // Sets a one-shot RTC_WAKEUP alarm that starts FileDeletionService with the app's filesDir
    // path. For example, if the screen is destroyed at 12:00:00, the service is due at 12:05:00
    // unless onResume cancels it first.
    private fun scheduleFileDeletion() {
        val calendar = Calendar.getInstance()
        val pendingIntent = Intent(this, FileDeletionService::class.java).let { deleteFilesIntent ->
            deleteFilesIntent.putExtra("filesDir", this.filesDir.absolutePath)
            PendingIntent.getService(this, 0, deleteFilesIntent, 0)
        }
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis + TimeUnit.MINUTES.toMillis(5),
            pendingIntent
        )
    }

    // Builds the same PendingIntent (same service, request code 0) as scheduleFileDeletion so that
    // AlarmManager.cancel matches the pending alarm; extras play no part in that match.
    private fun cancelFileDeletion() {
        val pendingIntent = Intent(this, FileDeletionService::class.java).let { deleteFilesIntent ->
            deleteFilesIntent.putExtra("filesDir", this.filesDir.absolutePath)
            PendingIntent.getService(this, 0, deleteFilesIntent, 0)
        }
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    // The help dialog only appears while the preference asks for it; it is shown after a child
    // activity returns RESULT_OK under request code 1.
    private fun showFeatureNoticeIfNeeded() {
        if (PreferenceStore.shouldShowHelpOnSavingToDevice()) {
            HelpOnSaveDialog().show(fragmentManager, "NoticeDialogFragment")
        }
    }

    // Checked once at the end of onCreate, so the opening help appears when the screen is first
    // built.
    private fun showPermissionNoticeIfNeeded() {
        if (PreferenceStore.shouldShowHelpOnOpening()) {
            HelpOnOpeningDialog().show(fragmentManager, "NoticeDialogFragment")
        }
    }

    // Reached when the user picks a file target in TargetSelectDialog; the format is chosen in
    // ExportDialog, and exportToFile takes that format.
    override fun onFileSelected() {
        ExportDialog().show(fragmentManager, "ExportDialogFragment")
    }

    // Turns the checked positions into ids, reads those credentials from a store opened only for
    // the read, builds the export URI, then shares it with a MIME type chosen by the format. A
    // format other than MSAFE or TXT builds a URI but shares nothing. Any failure is logged and
    // shown as a toast, and the finally block ends the action mode in either case.
    fun exportToFile(format: ExportFormat) {
        try {
            val cs = CredentialStore(this)
            val positions = listView!!.checkedItemPositions
            val ids = adapter!!.getCheckedIds(positions)
            cs.open()
            val passwords = cs.getCredentials(ids)
            cs.close()
            val exportUri = ShareHelper.buildExportUri(this, passwords, format)
            if (format == ExportFormat.MSAFE) {
                ExportHelper.shareFile(this, exportUri, "application/msafe")
            } else if (format == ExportFormat.TXT) {
                ExportHelper.shareFile(this, exportUri, "text/plain")
            }
        } catch (ex: Exception) {
            Log.e(logTag, "error exporting file", ex)
            Toast.makeText(this, ex.localizedMessage, Toast.LENGTH_LONG).show()
        } finally {
            actionMode!!.finish()
        }
    }

    // Left empty; the save dialog is configured with deviceEnabled set to false.
    override fun onDeviceSelected() {
    }

    // Follows the same path as exportToFile, but builds a PDF URI and hands it to PdfExporter; the
    // action mode is finished whether or not this succeeds.
    override fun onPdfSelected() {
        try {
            val cs = CredentialStore(this)
            val positions = listView!!.checkedItemPositions
            val ids = adapter!!.getCheckedIds(positions)
            cs.open()
            val passwords = cs.getCredentials(ids)
            cs.close()
            val exportUri = ShareHelper.buildPdfUri(this, passwords)
            PdfExporter.sendPdf(this, exportUri, null)
        } catch (ex: Exception) {
            Log.e(logTag, "error creating pdf", ex)
            Toast.makeText(this, ex.localizedMessage, Toast.LENGTH_LONG).show()
        } finally {
            actionMode!!.finish()
        }
    }

    override fun onTagSelected() {
        // Returns true when the permission is already held. Otherwise the answer arrives in
        // onRequestPermissionsResult under requestCodeTagWrite, which calls writeNfcTag there.
        val granted = PermissionHelper.requestPermission(
            this,
            PermissionHelper.requestCodeTagWrite,
            Manifest.permission.NFC
        )
        // When the permission has to be requested, nothing happens here; the write is resumed from
        // onRequestPermissionsResult.
        if (granted) {
            writeNfcTag()
        }
    }

    // Reached either straight from onTagSelected or after the NFC permission is granted. If NFC is
    // switched off it only shows a toast; otherwise it hides the keyboard and passes the checked
    // ids to ShareHelper.startNfcEncoding. Exceptions are logged and shown as a toast.
    private fun writeNfcTag() {
        try {
            if (!nfcAdapter!!.isEnabled) {
                Toast.makeText(this, R.string.isNFCDisabled, Toast.LENGTH_LONG).show()
            } else {
                hideKeyboard()
                val positions = listView!!.checkedItemPositions
                val ids = adapter!!.getCheckedIds(positions)
                ShareHelper.startNfcEncoding(this, ids, false)
            }
        } catch (ex: Exception) {
            Log.e(logTag, "error saving to NFC tag", ex)
            Toast.makeText(this, ex.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    // Hides the soft keyboard using the decor view's window token, with HIDE_NOT_ALWAYS. A failure
    // is logged without its stack trace and otherwise ignored.
    fun hideKeyboard() {
        try {
            val inputManager: InputMethodManager = applicationContext
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(window.decorView.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (ex: Exception) {
            Log.e(logTag, "error hiding soft keyboard")
        }
    }

    // Request code 1 covers every child activity started here: editor, settings, NFC read, QR scan
    // and import results. When any of them returns RESULT_OK, the save help may be shown. Request
    // code 2 with a non-null intent is handled as a file whose lines are imported.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                showFeatureNoticeIfNeeded()
            }
        } else if (requestCode == 2 && intent != null) {
            try {
                val data = intent.data
                val items = ExportHelper.readLinesFromUri(this, data!!)
                // Clearing first means the cache holds only entries from this file, which the
                // results screen then lists.
                CredentialCache.INSTANCE.clear()
                // Blank lines are dropped before decoding; for example, file lines "a", "", "b"
                // lead to two decodeAny calls.
                val cleaned = items
                    .filter { it.isNotEmpty() }
                    .toList()
                for (item in cleaned) {
                    // An exception from decodeAny jumps to the catch: the results screen is not
                    // opened and the message appears as a toast.
                    val p = CredentialCodec.decodeAny(item)
                    CredentialCache.INSTANCE.add(p)
                }
                val listIntent = Intent(this@MainActivity, MultipleResultsActivity::class.java)
                // Started under request code 1, so an OK result from the results screen leads to
                // showFeatureNoticeIfNeeded.
                startActivityForResult(listIntent, 1)
            } catch (ex: Exception) {
                Log.e(logTag, "error opening file", ex)
                Toast.makeText(this, ex.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Wires up the views and listeners once. The list contents are loaded later in onResume, not
    // here.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App-wide setup runs only the first time any screen reaches this point.
        if (!AppSetup.isInitialized()) {
            AppSetup.initialize(this)
        }
        // FLAG_SECURE keeps this window out of screenshots and the recent-apps thumbnail.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.main)
        // Hardware capabilities are read once here; they drive the save and decode source choices
        // later.
        hasNfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
        hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        if (hasNfc) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        }
        noPasswordsView = findViewById(R.id.textViewNoPasswordsFound)
        listView = findViewById(R.id.listview)
        searchField = findViewById(R.id.searchText)
        searchField!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int,
                                       count: Int) {
            }
            // Reads the whole field on each change and refilters the adapter. Before the first
            // onResume there is no adapter, so typing then changes nothing.
            override fun afterTextChanged(editable: Editable) {
                val filterText = searchField?.text?.toString() ?: ""
                adapter?.let {
                    it.setFilter(filterText)
                    it.notifyDataSetChanged()
                }
            }
        })
        // In modal multiple-choice mode a long press starts the action mode handled by the
        // listener below, while a plain tap goes to onItemClick.
        listView!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int,
                                     id: Long) {
                // An expired session hides all list views and shows a dialog that cannot be
                // dismissed except through OK, which finishes the activity.
                if (SessionManager.checkTimeout()) {
                    noPasswordsView!!.visibility = View.GONE
                    searchField!!.visibility = View.GONE
                    listView!!.visibility = View.GONE
                    val builder = AlertDialog.Builder(this@MainActivity)
                    builder.setTitle(this@MainActivity.getString(R.string.app_name))
                    builder.setMessage(this@MainActivity.getString(R.string.msg_timeout))
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.button_ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            this@MainActivity.finish()
                        }
                    })
                    builder.show()
                } else {
                    // Opens the editor for the tapped row. The position indexes the adapter's
                    // filtered data, and NEW=false marks an edit rather than a new entry.
                    val intent = Intent(this@MainActivity, EncodeActivity::class.java)
                    val credentialId = adapter!!.getCredential(position).id
                    intent.putExtra("CREDENTIAL_ID", credentialId)
                    intent.putExtra("NEW", false)
                    this@MainActivity.startActivityForResult(intent, 1)
                }
            }
        }
        listView!!.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            // Updates the action-mode title and hides the copy action when more than one row is
            // checked. For example, 3 checked rows turn the plural string's "#1" into "3". A count
            // of 0 returns without touching the title.
            override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long,
                                                   checked: Boolean) {
                val checkedCount = listView!!.checkedItemCount
                val title: String?
                val menu = mode.menu
                when (checkedCount) {
                    1 -> {
                        title = this@MainActivity.getString(R.string.selectedSingular)
                        // Copying is offered only for a single selection, since the copy handler
                        // takes only the first credential.
                        menu.findItem(R.id.action_copyToClipboard).isVisible = true
                    }
                    else -> if (checkedCount > 1) {
                        val format = this@MainActivity.getString(R.string.selectedPlural)
                        title = format.replace("#1", "" + checkedCount)
                        menu.findItem(R.id.action_copyToClipboard).isVisible = false
                    } else {
                        return
                    }
                }
                mode.title = title
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.action_savePasswords -> {
                        // Uses the same check as recheckCapabilities, so the tag option is enabled
                        // only when an adapter object was actually obtained.
                        val hasNFC = hasNfc && nfcAdapter != null
                        val dialog = TargetSelectDialog()
                        dialog.tagEnabled = hasNFC
                        dialog.fileEnabled = true
                        dialog.deviceEnabled = false
                        dialog.show(this@MainActivity.fragmentManager, "NoticeDialogFragment")
                        true
                    }
                    R.id.action_copyToClipboard -> {
                        val clipboard = this@MainActivity.getSystemService(
                            Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val credentialStore = CredentialStore(this@MainActivity)
                        val positions = listView!!.checkedItemPositions
                        val ids = adapter!!.getCheckedIds(positions)
                        credentialStore.open()
                        val credentials = credentialStore.getCredentials(ids)
                        credentialStore.close()
                        // Puts the password of the first fetched credential on the clipboard as
                        // plain text.
                        val clip = ClipData.newPlainText("Msafe", credentials[0].password)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this@MainActivity,
                            this@MainActivity.getString(R.string.copiedClipboard),
                            Toast.LENGTH_LONG).show()
                        // The copied password gets a 60-second clearing alarm.
                        scheduleClipboardDeletion()
                        true
                    }
                    R.id.menu_deletePasswords -> {
                        val dialog = ConfirmDeleteDialog()
                        dialog.show(this@MainActivity.fragmentManager, "DeleteMultiplePasswordsWarningDialogFragment")
                        true
                    }
                    else -> false
                }
            }

            // Keeps the mode so that dialog callbacks outside this listener can finish it.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.main_menu_selection_multi, menu)
                this@MainActivity.actionMode = mode
                return true
            }

            // Returning false tells the framework the menu was not changed.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {

            }
        })
        hideKeyboard()
        showPermissionNoticeIfNeeded()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    // Clears the in-memory cache, then arms file deletion five minutes out. Returning to the
    // screen before then cancels it in onResume.
    override fun onDestroy() {
        clearSessionData()
        scheduleFileDeletion()
        super.onDestroy()
    }

    // The timeout check runs before the item is looked at, so every menu action is blocked once
    // the session has expired.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (SessionManager.checkTimeout()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
            builder.setMessage(getString(R.string.msg_timeout))
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.button_ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    finish()
                }
            })
            builder.show()
            return true
        }
        when (item.itemId) {
            R.id.menu_go_pro -> {
                // Opens the store listing for the pro package through the market URI scheme.
                val goToMarket = Intent(Intent.ACTION_VIEW).apply {
                    this.data = Uri.parse("market://details?id=com.privavia.msafe.pro")
                }
                startActivity(goToMarket)
                return true
            }
            R.id.menu_addPassword -> {
                openAddPassword()
                return true
            }
            R.id.menu_decodePassword -> {
                openDecodeDialog()
                return true
            }
            R.id.menu_settings -> {
                val intent = Intent(this, QuickPrefsActivity::class.java)
                startActivityForResult(intent, 1)
                return true
            }
            R.id.menu_help -> {
                val dialog = FirstLaunchDialog()
                dialog.setReady(false)
                dialog.show(fragmentManager, "NoticeDialogFragment")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openAddPassword() {
        val intent = Intent(this, EncodeActivity::class.java)
        intent.putExtra("NEW", true)
        startActivityForResult(intent, 1)
    }

    // Pro builds go straight to source selection. Other builds show an uncancelable GoProDialog
    // countdown, and onCountdownFinished then reaches the same recheckCapabilities.
    private fun openDecodeDialog() {
        if (AppFlavor.isPro()) {
            recheckCapabilities()
        } else {
            val dialog = GoProDialog()
            dialog.isCancelable = false
            dialog.show(fragmentManager, "SplashDialogFragment")
            dialog.startCountdown()
        }
    }

    private fun recheckCapabilities() {
        // As when saving: the feature flag may be set while getDefaultAdapter returned null.
        val hasNfc = hasNfc && nfcAdapter != null
        val fileEnabled = PreferenceStore.isExportToFile()
        // When no source is available, a toast is shown. When exactly one is available, it is
        // started directly. With two or more, the user chooses. For example, NFC plus camera
        // without file export opens SourceSelectDialog with tag and QR enabled.
        if (!hasNfc && !hasCamera && !fileEnabled) {
            Toast.makeText(this, R.string.noCameraAndNoNFCSupport, Toast.LENGTH_LONG).show()
        } else if (hasNfc && !hasCamera && !fileEnabled) {
            onTagSourceSelected()
        } else if (hasCamera && !hasNfc && !fileEnabled) {
            onQrCodeSelected()
        } else if (!hasCamera && !hasNfc && fileEnabled) {
            onFileSourceSelected()
        } else {
            val dialog = SourceSelectDialog()
            dialog.tagEnabled = hasNfc
            dialog.qrEnabled = hasCamera
            dialog.fileEnabled = fileEnabled
            dialog.show(this.fragmentManager, "NoticeDialogFragment")
        }
    }

    override fun onCountdownFinished() {
        recheckCapabilities()
    }

    // Same permission pattern as onTagSelected, but under the read request code, so a later grant
    // resumes with startNfcRead.
    override fun onTagSourceSelected() {
        val granted = PermissionHelper.requestPermission(
            this,
            PermissionHelper.requestCodeTagRead,
            Manifest.permission.NFC
        )
        if (granted) {
            startNfcRead()
        }
    }

    // Imported file contents come back through onActivityResult and are decoded there.
    override fun onFileSourceSelected() {
        ExportHelper.pickFile(this)
    }

    // Needs the CAMERA permission; if it is not yet held, the scan is started from
    // onRequestPermissionsResult.
    override fun onQrCodeSelected() {
        val granted = PermissionHelper.requestPermission(
            this,
            PermissionHelper.requestCodeQrScan,
            Manifest.permission.CAMERA
        )
        if (granted) {
            startQrScan()
        }
    }

    override fun onFirstLaunchNext() {
    }

    // Shows a toast if NFC is switched off; otherwise opens the tag-reading screen under request
    // code 1.
    fun startNfcRead() {
        if (!nfcAdapter!!.isEnabled) {
            Toast.makeText(this, R.string.isNFCDisabled, Toast.LENGTH_LONG).show()
        } else {
            val intent = Intent(this@MainActivity, DecodeFromNFCTagActivity::class.java)
            startActivityForResult(intent, 1)
        }
    }

    // Starts the scanner in QR mode under request code 1; decoding results are handled by the
    // started activity.
    fun startQrScan() {
        val cameraIntent = Intent(this, CaptureActivity::class.java).apply {
            putExtra("SCAN_MODE", "QR_CODE_MODE")
        }
        startActivityForResult(cameraIntent, 1)
    }

    // The PendingIntent targets ClipboardDeletionService, so it does not clash with the
    // file-deletion alarm. A second copy within the minute replaces the pending alarm with a new
    // 60-second one.
    private fun scheduleClipboardDeletion() {
        val calendar = Calendar.getInstance()
        val pendingIntent = Intent(this, ClipboardDeletionService::class.java).let { intent ->
            PendingIntent.getService(this, 0, intent, 0)
        }
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis + TimeUnit.SECONDS.toMillis(60),
            pendingIntent
        )
    }

    // Deletes the checked rows through the adapter, then queries the store again to switch between
    // the list and the empty-state view, and finally ends the action mode.
    override fun onDeleteConfirmed() {
        adapter!!.deleteChecked(listView!!.checkedItemPositions)
        adapter!!.notifyDataSetChanged()
        // Deleting may have emptied the store - reveal the empty state.
        val cs = CredentialStore(this)
        cs.open()
        val hasPasswords = cs.hasCredentials()!!
        cs.close()
        if (hasPasswords) {
            listView!!.visibility = View.VISIBLE
            searchField!!.visibility = View.VISIBLE
            noPasswordsView!!.visibility = View.GONE
        } else {
            noPasswordsView!!.visibility = View.VISIBLE
            searchField!!.visibility = View.GONE
            listView!!.visibility = View.GONE
        }
        actionMode!!.finish()
    }

    // For each request code, the parallel permissions and grantResults arrays are scanned; the
    // deferred action runs only if its permission is granted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionHelper.requestCodeTagWrite) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                val granted = PackageManager.PERMISSION_GRANTED == grantResults[i]
                if (Manifest.permission.NFC == permission && granted) {
                    writeNfcTag()
                }
            }
        } else if (requestCode == PermissionHelper.requestCodeTagRead) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                val granted = PackageManager.PERMISSION_GRANTED == grantResults[i]
                if (Manifest.permission.NFC == permission && granted) {
                    startNfcRead()
                }
            }
        } else if (requestCode == PermissionHelper.requestCodeQrScan) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                val granted = PackageManager.PERMISSION_GRANTED == grantResults[i]
                if (Manifest.permission.CAMERA == permission && granted) {
                    startQrScan()
                }
            }
        }
    }

    // A locked session ends the screen at once, and an expired one hides the list behind a dialog.
    // Only past both checks is the pending file deletion cancelled and the list rebuilt.
    override fun onResume() {
        super.onResume()
        if (SessionManager.isLocked()) {
            finish()
            return
        }

        if (SessionManager.checkTimeout()) {
            noPasswordsView!!.visibility = View.GONE
            searchField!!.visibility = View.GONE
            listView!!.visibility = View.GONE
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
            builder.setMessage(getString(R.string.msg_timeout))
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.button_ok,
                DialogInterface.OnClickListener { dialog, which -> finish() })
            builder.show()
            return
        }

        cancelFileDeletion()
        // A new adapter on each resume picks up edits, additions and imports made in child
        // activities.
        adapter = CredentialListAdapter(this)
        listView!!.adapter = adapter
        // Reapplying the current search text keeps the filter the user typed across trips to other
        // screens.
        val filterText = searchField!!.text.toString()
        adapter!!.setFilter(filterText)
        adapter!!.notifyDataSetChanged()
        val cs = CredentialStore(this)
        cs.open()
        // The list or the empty-state message is shown depending on whether the store holds any
        // credential at all, not on how many rows match the filter.
        val hasPasswords = cs.hasCredentials()!!
        cs.close()
        if (hasPasswords) {
            listView!!.visibility = View.VISIBLE
            searchField!!.visibility = View.VISIBLE
            noPasswordsView!!.visibility = View.GONE
        } else {
            noPasswordsView!!.visibility = View.VISIBLE
            searchField!!.visibility = View.GONE
            listView!!.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Tag for log entries, taken from the simple class name.
         */
        private val logTag = MainActivity::class.java.simpleName
    }
}
