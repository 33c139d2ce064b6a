package com.elvetec.easytype.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Stands for MediaStore: every insert returns [DOC]; a test reads what is written there. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?) = DOC
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        val DOC: Uri = Uri.parse("content://media/external/file/1")

        /** What the next document the app writes to the Documents folder holds. */
        fun captureNext(context: Context): ByteArrayOutputStream {
            Robolectric.setupContentProvider(Documents::class.java, "media")
            return ByteArrayOutputStream().also { shadowOf(context.contentResolver).registerOutputStream(DOC, it) }
        }
    }
}
