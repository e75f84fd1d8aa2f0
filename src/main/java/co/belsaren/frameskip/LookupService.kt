package co.belsaren.frameskip

import android.content.Context
import android.util.Log
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object LookupService {
    @JvmField
    var directory = mutableListOf<VideoContext>()

    /**
     * Checks against persistent permissions granted by the user to update permission fields in the
     * directory.
     * @param context The current context
     */
    @JvmStatic
    fun checkPersistentPermissions(context: Context) {
        // Entries match only when d.uri is the same string as the granted URI's toString().
        // Entries whose grant was revoked become false.
        val currentPermissions = List(context.contentResolver.persistedUriPermissions.size) { i ->
            context.contentResolver.persistedUriPermissions[i].uri.toString()
        }
        for (d in directory)
            d.hasPermission = currentPermissions.contains(d.uri)
    }

    /**
     * Reads directory from the serialized list object stored in the application private storage
     * @param context The current context
     */
    @JvmStatic
    fun readDirectoryFromDisk(context: Context) {
        if (File("${context.filesDir.path}/directory.ser").exists()) {
            try {
                // Both streams are closed also when reading throws.
                context.openFileInput("directory.ser").use { fis ->
                    ObjectInputStream(fis).use { ois ->
                        // The cast checks only that the object is a MutableList, not its element
                        // types. Any other result leaves the in-memory directory as it is.
                        val dir = ois.readObject() as? MutableList<VideoContext>
                        if (dir != null)
                            directory = dir
                    }
                }
            } catch (e: Exception) {
                Log.e("FSLOOK", e.toString())
                // An unreadable file is overwritten with the current in-memory directory, so the
                // next read succeeds.
                saveDirectoryToDisk(context)
            }
        } else
            saveDirectoryToDisk(context)
    }

    /**
     * Saves the in-memory directory as a serialized list in the application private storage.
     * @param context The current context
     */
    @JvmStatic
    fun saveDirectoryToDisk(context: Context) {
        // Both streams are closed also when writing throws; the exception still reaches the caller.
        context.openFileOutput("directory.ser", Context.MODE_PRIVATE).use { fos ->
            ObjectOutputStream(fos).use { oos -> oos.writeObject(directory) }
        }
    }

    /**
     * Stores a VideoContext in the directory
     * @param vc The VideoContext to store
     */
    @JvmStatic
    fun storeContext(vc: VideoContext) {
        for (i in directory.indices)
            // Replacing in place keeps one entry per URI and keeps its position.
            if (directory[i].uri == vc.uri) {
                directory[i] = vc
                return
            }
        directory.add(vc)
    }

    /**
     * Retrieves a VideoContext from the directory by its URI; creates one if none exists.
     * @param context The current context
     * @param uri The URI to retrieve the VideoContext object for
     * @return The retrieved VideoContext object
     */
    @JvmStatic
    fun summonContext(context: Context, uri: String) : VideoContext {
        for (vc in directory)
            if (vc.uri == uri)
                return vc
        // The new entry exists only in memory until saveDirectoryToDisk runs.
        val vc = VideoContext(uri)
        vc.resolveName(context)
        directory.add(vc)
        return vc
    }

    /**
     * Removes every VideoContext from the directory.
     */
    @JvmStatic
    fun clearAllContexts() {
        directory.clear()
    }
}
