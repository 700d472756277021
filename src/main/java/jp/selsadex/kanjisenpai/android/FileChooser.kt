/*
 * Shows a dialog for browsing the file system and picking a file, or for typing a new file name in
 * the current directory. listDirectory fills entries for currentPath using the hidden,
 * directory-only and extension filters. createDialog wraps that list in an adapter, and tapping a
 * directory relists it and refreshes the adapter. Tapping a file, or pressing OK after typing a
 * name, goes through confirm to the listener. Options are read when the dialog is built, so set
 * them before show; setExtension and setShowHidden relist at once.
 */
package jp.selsadex.kanjisenpai.android

import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.Locale

/**
 * A stateless Cancel handler shared by every chooser that only closes the dialog.
 */
private object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/**
 * The starting directory is listed during construction; a null initialPath throws at the !! in
 * init.
 */
class FileChooser(private val activity: Activity, initialPath: String? = Environment.getExternalStorageDirectory().absolutePath) {
    private var dialog: AlertDialog? = null
    private var adapter: ArrayAdapter<String>? = null

    private var currentPath: File? = null
    private var entries: MutableList<String>? = null

    /**
     * Matched as a substring anywhere in the lower-cased name, so ".txt" also keeps "a.txt.bak".
     */
    private var extensionFilter: String? = null // lower-case
    private var listener: FileSelectedListener? = null
    private var dirsOnly: Boolean = false
    private var allowNewFile: Boolean = false
    private var showHidden: Boolean = false
    /**
     * Holds the typed name that confirm(null) turns into a file in currentPath.
     */
    private var newFileInput: EditText? = null

    interface FileSelectedListener {
        fun fileSelected(file: File)
    }

    init {
        listDirectory(File(initialPath!!))
    }

    private val isAllowNewFile: Boolean
        get() = allowNewFile

    private fun createDialog(): AlertDialog {
        // dialog is reassigned only after b.show(), so the text watcher and click handlers, which
        // use dialog!!, reach the dialog that is on screen.
        dialog = null
        val b = AlertDialog.Builder(activity)
        b.setTitle(currentPath!!.path)
        val view = (activity.layoutInflater.inflate(R.layout.file_dialog, null) as ViewGroup)

        newFileInput = view.findViewById<EditText>(R.id.newFile)
        if (isAllowNewFile) {
            newFileInput!!.visibility = View.VISIBLE
            newFileInput!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    // OK is enabled only while the typed name is non-empty.
                    dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !TextUtils.isEmpty(s.toString())
                }
            })
        }

        val listView = view.findViewById<ListView>(R.id.listView)

        b.setView(view)

        // The adapter keeps the list it was given, but listDirectory swaps entries for a new list,
        // so the click handler must clear and refill the adapter.
        adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, entries!!) {
            override fun getView(pos: Int, convertView: View?, viewGroup: ViewGroup): View {
                val v = super.getView(pos, convertView, viewGroup) as TextView
                // Each row stats the file to choose between a folder icon and no icon.
                if (resolveFile(entries!![pos]).isDirectory) {
                    v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_folder, 0, 0, 0)
                } else {
                    v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                return v
            }
        }
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, which, _ ->
            val fileName = entries!![which]
            val sel = resolveFile(fileName)
            if (sel.isDirectory) {
                listDirectory(sel)
                adapter!!.clear()
                adapter!!.addAll(entries!!)
            } else {
                // confirm returns true in every case, so choosing a file always closes the dialog.
                if (confirm(sel)) {
                    dialog!!.dismiss()
                }
            }
        }

        b.setNegativeButton(R.string.cancel, DismissListener)
        if (isAllowNewFile) {
            b.setPositiveButton(R.string.ok) { dialog, which ->
                if (confirm(null)) {
                    dialog.dismiss()
                }
            }
        }
        val alertDialog = b.show()
        dialog = alertDialog
        // OK starts disabled so an empty name can't be confirmed until the text watcher enables
        // it.
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = false

        return alertDialog
    }

    private fun resolveFile(fileName: String): File {
        // ".." is only listed when a parent exists, so parentFile is non-null here.
        return if (fileName == "..") {
            currentPath!!.parentFile
        } else {
            File(currentPath, fileName)
        }
    }

    /**
     * Rebuilds entries for a directory: ".." first, then the names File.list returns, in that
     * order. Unreadable entries are skipped, and so are hidden ones unless showHidden is set. With
     * filter ".csv", "Words.CSV" becomes "words.csv" and is kept, "notes.txt" is dropped, and
     * folder "docs" is kept because it is a directory. A missing directory yields an empty list.
     */
    private fun listDirectory(file: File) {
        // current file/directory
        if (dialog != null) {
            dialog!!.setTitle(file.toString())
        }
        currentPath = file

        // List sub directories
        entries = ArrayList()

        if (file.exists()) {
            if (file.parentFile != null) {
                entries!!.add("..")
            }

            val list = file.list { dir, filename ->
                val f = File(dir, filename)

                if (!f.canRead() || (f.isHidden && !showHidden)) {
                    return@list false
                }

                if (dirsOnly) {
                    return@list f.isDirectory()
                }

                (extensionFilter?.let { filename.lowercase(Locale.getDefault()).contains(it) } ?: true) || f.isDirectory()

            }
            // File.list returns null on an I/O error, leaving at most "..".
            if (list != null) {
                entries!!.addAll(list)
            }
        }
    }

    /**
     * A null file means the OK button was pressed, so the file is built from the typed name. The
     * listener gets the file if one is set.
     */
    private fun confirm(file: File?): Boolean {
        var fileVar:File? = file
        if (fileVar == null && newFileInput != null)
        {
            val fileName = newFileInput!!.text.toString()
            fileVar = File(currentPath, fileName)
        }

        if (listener != null && fileVar != null) {
            listener!!.fileSelected(fileVar)
        }
        return true
    }

    /**
     * Must be set before show, since createDialog reads it.
     */
    fun setAllowNewFile(b: Boolean) {
        allowNewFile = b
    }

    fun setExtension(s: String?) {
        // A null argument clears the filter.
        extensionFilter = s?.lowercase(Locale.getDefault())
        if (currentPath != null) {
            listDirectory(currentPath!!)
        }
    }

    fun setFileSelectedListener(l: FileSelectedListener?) {
        listener = l
    }

    /**
     * Lists hidden files too, re-listing the current directory.
     */
    fun setShowHidden(b: Boolean) {
        showHidden = b
        // currentPath is set in init, so it is non-null here.
        listDirectory(currentPath!!)
    }

    fun show() {
        // A new dialog is built from the current options on each call.
        createDialog().show()
    }

}
