/*
 * Shows a list of timing points from a VideoContext and lets the user clear it (with undo), share
 * it as CSV text, or save it as a CSV document. onCreate reads the context passed in the intent,
 * then swaps it for the one LookupService returns for the same uri. onDestroy stores that context
 * and writes the directory back to disk. Changes go back to the caller as the "updatedcontext"
 * extra on returnIntent through setResult. tableToCSV builds the CSV text, formatting each time
 * with processToTimecode.
 */
package co.belsaren.frameskip

import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import java.io.PrintWriter

class TableActivity : AppCompatActivity(), TableControlUpdateReceiver {

    lateinit var tableAdapter: RecentsAdapter
    @JvmField val returnIntent: Intent = Intent()

    lateinit var videoContext: VideoContext

    /**
     * Registered when the activity is constructed, since result launchers must be registered
     * before the activity starts. A null uri, such as when the picker is cancelled, or a null
     * stream writes nothing. The nested use blocks close the writer and then the stream.
     */
    val saveFile : ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
            if (uri != null) {
                contentResolver.openOutputStream(uri).use { out ->
                    if (out != null) {
                        PrintWriter(out).use { writer ->
                            writer.write(tableToCSV(videoContext.timingTablePoints))
                        }
                    }
                }
            }
        }

    companion object {
        /**
         * Splits milliseconds into minutes, seconds and leftover milliseconds. For example, 125432
         * gives 2 minutes, 5 seconds (5432 / 1000) and 432 ms.
         */
        fun processToTimecode(time: Long, resources: Resources): String {
            val minutes: Long = time / 60000
            val secs: Long = (time % 60000) / 1000
            val ms: Long = time % 1000
            return resources.getString(R.string.global_time_readout, minutes, secs, ms)
        }
    }

    fun displayUndoSnackbar(text: String)
    {
        // The undo action copies lastpoints back into points and empties lastpoints. It then shows
        // the content layout and rebuilds the menu so the toolbar actions return. Finally it
        // reloads the adapter and reports the restored context with RESULT_OK.
        Snackbar.make(findViewById(R.id.TableActivityRoot), text, Snackbar.LENGTH_LONG)
            .setAction(getText(R.string.timetable_undo_snack_action))
        {
            videoContext.points = ArrayList(videoContext.lastpoints)
            videoContext.lastpoints = listOf()
            findViewById<ConstraintLayout>(R.id.TimeTableContentConstraint).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.TimeTableEmptyConstraint).visibility = View.GONE
            this@TableActivity.invalidateOptionsMenu()
            runOnUiThread {
                tableAdapter.recents = videoContext.timingTablePoints
                tableAdapter.notifyDataSetChanged()
            }
            returnIntent.putExtra("updatedcontext", videoContext)
            setResult(RESULT_OK, returnIntent)
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_table)
        val toolbar: Toolbar = findViewById(R.id.TableActivityToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        videoContext = intent.extras?.get("videocontext") as? VideoContext ?: TODO()

        // Only the uri of the passed context is used; the instance LookupService returns replaces
        // it.
        videoContext = LookupService.summonContext(this, videoContext.uri)

        // With no points, the empty state is shown and the icon animation starts. The early return
        // skips the RecyclerView and adapter setup.
        if(videoContext.timingTablePoints.size < 1) {
            findViewById<ConstraintLayout>(R.id.TimeTableContentConstraint).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.TimeTableEmptyConstraint).visibility = View.VISIBLE
            setResult(RESULT_OK)
            (findViewById<ImageView>(R.id.tableiconthing).drawable as AnimatedVectorDrawable?)?.start()
            return
        }

        val rv = findViewById<RecyclerView>(R.id.TimingTableRecycler)
        rv.layoutManager = LinearLayoutManager(rv.context)

        tableAdapter = RecentsAdapter(videoContext.timingTablePoints, this as TableControlUpdateReceiver)
        rv.adapter = tableAdapter
    }

    /**
     * The menu is inflated only when points exist. invalidateOptionsMenu after a clear or an undo
     * re-runs this, which hides or shows clear, share and save.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if(videoContext.timingTablePoints.isNotEmpty())
            menuInflater.inflate(R.menu.timingtable_activity_menu, menu)
        return true
    }

    /**
     * The context is persisted here, so edits made in this screen reach LookupService.
     */
    override fun onDestroy() {
        super.onDestroy()
        LookupService.storeContext(videoContext)
        LookupService.saveDirectoryToDisk(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.timetable_toolbar_clear -> {
                // toList takes a separate snapshot before clear, so undo can restore the old
                // points.
                videoContext.lastpoints = videoContext.points.toList()
                videoContext.points.clear()
                displayUndoSnackbar(getString(R.string.timetable_undo_snack_message_cleared))
                findViewById<ConstraintLayout>(R.id.TimeTableContentConstraint).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.TimeTableEmptyConstraint).visibility = View.VISIBLE
                this@TableActivity.invalidateOptionsMenu()
                (findViewById<ImageView>(R.id.tableiconthing).drawable as AnimatedVectorDrawable?)?.start()
                returnIntent.putExtra("updatedcontext", videoContext)
                setResult(RESULT_CANCELED, returnIntent)
            }
            R.id.timetable_toolbar_share ->
            {
                Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, tableToCSV(videoContext.timingTablePoints))
                    type = "text/csv"
                }.also { export ->
                    this.startActivity(Intent.createChooser(export, null))
                }
            }
            R.id.timetable_toolbar_save ->
            {
                saveFile.launch("${videoContext.nameWithoutExtension} Timing Table.csv")
            }
        }
        // Every item, handled or not, falls through to false except home.
        return false
    }

    /**
     * Writes a header, then one row per point: its timecode, a comma, and the gap to the next
     * point. With points 1000 and 3500, the first row's difference is 2500 ms, shown as 0 minutes,
     * 2 seconds and 500 ms. The last row's difference is left empty.
     */
    fun tableToCSV(points: List<Long>): String
    {
        val buffer = StringBuilder()
        buffer.append("Time,Difference")
        buffer.append("\n")
        points.forEachIndexed{ index, it ->
            buffer.append(processToTimecode(it, resources))
            buffer.append(",")
            // Skipping the last index keeps points[index + 1] in range.
            if(index != points.size - 1)
            {
                val diff = points[index + 1] - it
                buffer.append(processToTimecode(diff, resources))
            }
            buffer.append("\n")
        }
        return buffer.toString()
    }

}
