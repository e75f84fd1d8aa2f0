/*
 * Feeds a RecyclerView with one row per entry of a list of millisecond time points. Each row shows
 * its point split into minutes, seconds and milliseconds on the left and, except for the last row,
 * the gap to the next point on the right. changePoints replaces the list and rebinds every row,
 * while each ViewHolder keeps its bound point and the shared receiver for its click listener.
 */
package co.belsaren.frameskip

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TimingTableAdapter internal constructor(
    private var points: List<Long>,
    private val receiver: TableControlUpdateReceiver
) : RecyclerView.Adapter<TimingTableAdapter.ViewHolder>() {

    class ViewHolder (
        view: View,
        @JvmField val receiver: TableControlUpdateReceiver
    ) : RecyclerView.ViewHolder(view) {
        @JvmField val leftText: TextView = view.findViewById(R.id.RecycledTimingTableRowLeftText)
        @JvmField val rightText: TextView = view.findViewById(R.id.RecycledTimingTableRowRightText)

        /**
         * Overwritten on every bind, because holders are recycled across positions.
         */
        @JvmField var point: Long = 0

        init {
            // The row's menu (Jump, Delete) is SharedClickListener's popup, handled by
            // SharedMenuItemClickListener, which reads the point when the item is clicked.
            view.setOnClickListener(SharedClickListener(view, this, 1))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.control_recycled_timingtable_row, parent, false)
        return ViewHolder(view, receiver)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.point = points[position]
        holder.leftText.text = processToTimecode(points[position], holder.leftText.resources)
        // The last point has no successor, so its text is cleared; otherwise a recycled holder
        // keeps a stale gap. For points 1000 and 4500, row 0 shows a gap of 3500.
        if (position != points.size - 1) holder.rightText.text = processToTimecode(points[position + 1] - points[position], holder.rightText.resources)
        else holder.rightText.text = ""
    }

    override fun getItemCount(): Int {
        return points.size
    }

    fun changePoints(newPoints: List<Long>) {
        this.points = newPoints
        // No diffing is done, so every visible row rebinds.
        notifyDataSetChanged()
    }

    /** Helper method **/

    private fun processToTimecode(time: Long, resources: Resources): String {
        // For 125250 this gives 2 minutes, 5 seconds and 250 milliseconds.
        val mins = (time) / 60000
        val secs = ((time) % 60000) / 1000
        val secsLeft = ((time) % 60000) % 1000

        return resources.getString(R.string.global_time_readout, mins, secs, secsLeft)
    }
}
