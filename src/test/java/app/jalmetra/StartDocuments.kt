package app.jalmetra

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document

import java.io.File

import org.robolectric.Shadows.shadowOf

/**
 * The device's storage provider for [StartRunner]'s `pick` of a folder: it answers the document
 * and children addresses of a document tree with the local files. The run's storage
 * ([Environment.getExternalStorageDirectory]) is its primary volume, and a document's id is
 * `primary:` and its path from there, as on a device (a folder elsewhere on the host is reached
 * through `..`). Robolectric's content resolver hands a provider its queries in the form that a
 * [android.provider.DocumentsProvider] refuses, so this one takes them itself; and as it can't
 * close a provider's file (its file descriptors are out of its reach in java.io), each document
 * listed is opened as the file's own stream.
 */
class StartDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = file(DocumentsContract.getDocumentId(uri))
        val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE))
        for (document in if (uri.lastPathSegment == "children") file.listFiles().orEmpty().sorted() else listOf(file)) {
            val id = id(document)
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, document.name)
                .add(Document.COLUMN_MIME_TYPE, if (document.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_SIZE, document.length().takeIf { document.isFile })
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(uri, id)) { document.inputStream() }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** The device storage provider's authority, whose folders the app takes as paths too. */
        const val AUTHORITY = "com.android.externalstorage.documents"

        private fun storage() = Environment.getExternalStorageDirectory()

        fun id(file: File) = "primary:" + file.relativeTo(storage()).invariantSeparatorsPath

        private fun file(id: String) = File(storage(), id.substringAfter(':')).normalize()
    }
}
