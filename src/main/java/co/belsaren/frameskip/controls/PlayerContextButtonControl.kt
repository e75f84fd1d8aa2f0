/*
 * Inflates its own layout into itself, then copies the text, icon and padding choice from its XML
 * attributes onto the inflated children.
 */
package co.belsaren.frameskip.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import co.belsaren.frameskip.R

class PlayerContextButtonControl(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs, 0) { // 0 == Don't define a default style
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root attaches the inflated views directly to this layout, so the
        // findViewById calls below only find them after this line.
        inflater.inflate(R.layout.control_player_context_button, this)

        val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.PlayerContextButtonControl, 0, 0)

        val textView = findViewById<TextView>(R.id.ContextButtonTextView)
        textView.text = arr.getString(R.styleable.PlayerContextButtonControl_text)

        // A missing attribute counts as true, so the margin is only cleared when the XML sets it
        // to false.
        val iconHasPadding = arr.getBoolean(R.styleable.PlayerContextButtonControl_hasPadding, true)
        if (!iconHasPadding) {
            val paddingConstraint = findViewById<ConstraintLayout>(R.id.PlayerContextButtonPaddingConstaint)
            val params = paddingConstraint.layoutParams as LayoutParams
            params.leftMargin = 0
        }

        val buttonIcon = findViewById<ImageView>(R.id.PlayerContextButtonIcon)
        buttonIcon.setImageDrawable(arr.getDrawable(R.styleable.PlayerContextButtonControl_icon))
        // Recycled after the last attribute read, because the array can't be read once recycled.
        arr.recycle()
    }
}
