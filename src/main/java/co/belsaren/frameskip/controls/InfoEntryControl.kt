/*
 * A compound row view fills its layout's icon, name and value from the view's styled attributes
 * and passes clicks on the row's root to a SharedClickListener built with this view, the context
 * and 2.
 */
package co.belsaren.frameskip.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import co.belsaren.frameskip.SharedClickListener
import co.belsaren.frameskip.R

class InfoEntryControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs, 0)
{

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the root attaches the inflated children, so the findViewById calls below
        // can find them.
        inflater.inflate(R.layout.control_info_entry, this)
        // A layout's own attributes come first.
        // With no attribute set and no default style, these values come only from the theme.
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.InfoEntryControl, 0, 0)
        // Indices 0, 1 and 2 follow the order of the InfoEntryControl styleable; an unset
        // attribute gives null, which leaves that view empty.
        findViewById<ImageView>(R.id.InfoEntryImage).setImageDrawable(attributes.getDrawable(0))
        findViewById<TextView>(R.id.InfoEntryName).text = attributes.getString(1)
        findViewById<TextView>(R.id.InfoEntryValue).text = attributes.getString(2)
        // This must follow the last read, because a recycled array goes back to a shared pool.
        attributes.recycle()
        findViewById<ConstraintLayout>(R.id.InfoEntryRoot).setOnClickListener(
            SharedClickListener(this, context, 2)
        )
    }

}
