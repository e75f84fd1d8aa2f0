/*
 * A custom layout holds a video player's controls: play/pause, frame steps, a seek bar, time
 * labels and a press-and-hold playback-rate panel, all sending user actions to an optional
 * VideoControlUpdateReceiver. Pressing play/pause stores a timestamp and opens one of two rate
 * panels. Two update methods then re-run every animation frame and derive scale, width and opacity
 * from the time since that shared timestamp. Dragging while held turns the finger's distance from
 * the bar's right end into a rate. Release then clicks, plays at 1x, or pauses with a fading
 * readout.
 */
package co.belsaren.frameskip.controls

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.AnimatedVectorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.math.MathUtils.clamp

import co.belsaren.frameskip.R
import co.belsaren.frameskip.VideoControlUpdateReceiver

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class PlayerControlsControl(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs, 0) {

    /**
     * The inflated layout is attached to this view. pausePlayButtonSize is refreshed on every
     * layout pass because the button's width read in onFinishInflate can still be zero before the
     * first layout.
     */
    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.control_player_controls, this)

        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            pausePlayButtonSize = playPauseButton.width
        }
    }

    // animation options
    private val animationOpenTimePaused: Double = 300.0
    /**
     * Growth ends at checkpoint 0.3, which is 90 ms into the 300 ms open time. The same 90 ms is
     * the short-tap limit on release and the point where dragging starts to change the rate.
     */
    private val animationGrowPercentPaused: Float =
        0.3f // reach full scale by this fraction of the open time

    private val animationOpenTimePlaying: Double = 300.0
    private val animationGrowPercentPlaying: Float = 0.3f // same as above

    private val animationRateDisplayOverrideOffset: Double = 1000.0 // delay before the fadeout
    private val animationRateDisplayOverrideTime: Double = 300.0 // how long the fadeout

    /**
     * This is five density-independent pixels in physical pixels, e.g. 10 px at density 2. The
     * rate readout slides down by up to this much as it fades out.
     */
    private val animationTextTranslate: Int =
        (5 * Resources.getSystem().displayMetrics.density).toInt()

    private lateinit var playbackRatePlaying: ConstraintLayout

    private lateinit var playbackRatePlayingInner: ConstraintLayout

    /**
     * Its measured width is the fully open width of the playing panel, and its size sets the drag
     * range. The panel widens from the button's size toward it.
     */
    private lateinit var playbackRatePlayingProbe: View

    private lateinit var playbackRatePaused: ConstraintLayout

    private lateinit var playbackRatePausedInner: ConstraintLayout

    private lateinit var playbackRatePausedProbe: View

    private lateinit var playbackRateDisplay: TextView

    lateinit var leftPlayerTime: TextView

    lateinit var rightPlayerTime: TextView

    lateinit var seekBar: SeekBar

    private lateinit var frameNext: ImageButton

    private lateinit var frameBack: ImageButton

    lateinit var playPauseButton: ImageButton

    /**
     * This is the starting width of both panels while closed.
     */
    var pausePlayButtonSize = 0

    var paused = true

    var playbackRatePlayingOpen = false

    var playbackRatePausedOpen = false

    /**
     * Holds the last rate computed during a drag. It is not reset on press, so a hold released
     * without a qualifying move uses the previous value to choose between 1x play and pause.
     */
    private var rate = 0.0f

    /**
     * This is added to the press timestamp, so every elapsed-time check for that press starts 225
     * ms after the finger goes down. Until then elapsed time is negative and the open animation
     * stays at checkpoint 0.
     */
    private val buttonActionDelay: Int = 225

    /**
     * Shared clock for both panel animations, the tap and hold thresholds and the readout fade.
     * Right after a press it holds a time in the future.
     */
    private var lastTouchPlayPause: Long = System.currentTimeMillis()

    /**
     * While true, the panel animations leave the readout's alpha and position alone, so the fade
     * is not overwritten. Only a new press clears it.
     */
    private var doingDisplayOverride: Boolean = false

    var receiver: VideoControlUpdateReceiver? = null

    var isTimeFunky: Boolean = false

    /**
     * Set only between the seek bar's start and stop tracking callbacks. Progress changes made
     * while the user is not dragging are therefore not sent to the receiver.
     */
    var doingSeekbarTrack: Boolean = false

    /**
     * Splits a millisecond count into whole minutes, leftover seconds and leftover milliseconds
     * for the format string, e.g. 125450 ms gives 2, 5 and 450.
     */
    fun processToTimecode(millis: Long): String {
        val minutes = millis / (60 * 1000)
        val seconds = (millis % (60 * 1000)) / 1000
        val milliseconds = (millis % (60 * 1000)) % 1000

        return resources.getString(R.string.global_time_readout, minutes, seconds, milliseconds)
    }

    fun setHostReceiver(receiver: VideoControlUpdateReceiver) {
        this.receiver = receiver
    }

    /**
     * Fades the readout after a hold ends in a pause. It reschedules itself each frame until the
     * readout is hidden or a new press clears doingDisplayOverride.
     */
    fun updateOverriddenDisplayHide() {
        // Example: 1150 ms after lastTouchPlayPause this is (1150 - 1000) / 300 = 0.5, so the
        // readout sits at alpha 0.5 and halfway down its shift. Before 1000 ms the value is
        // negative and clamps to fully visible.
        val nowInv = (System.currentTimeMillis() - animationRateDisplayOverrideOffset - lastTouchPlayPause) / animationRateDisplayOverrideTime

        val now = 1 - clamp(nowInv, 0.0, 1.0)

        playbackRateDisplay.translationY = lerp(1 - now.toFloat(), 0f, (animationTextTranslate).toFloat())

        playbackRateDisplay.alpha = lerp(now.toFloat(), 0f, 1f)

        if (doingDisplayOverride && now > 0.0) {
            postOnAnimation { updateOverriddenDisplayHide() }
        }
    }

    /**
     * Runs the paused panel's curve from lastTouchPlayPause: the checkpoint rises from 0 to 1 over
     * 300 ms while open and falls back while closed.
     */
    fun updatePlaybackRatePausedState() {
        val checkpoint =
            if (playbackRatePausedOpen) clamp((System.currentTimeMillis() - lastTouchPlayPause) / animationOpenTimePaused, 0.0, 1.0)
            else (1 - clamp((System.currentTimeMillis() - lastTouchPlayPause) / animationOpenTimePaused, 0.0, 1.0))

        // The first 30% of the checkpoint scales the panel up. Spread stays 0 during that part
        // because grow * 0.3 equals the checkpoint, and only afterwards runs to 1. Example:
        // checkpoint 0.65 gives grow 1 and spread (0.65 - 0.3) / 0.7 = 0.5.
        val grow = min(checkpoint.toFloat() / animationGrowPercentPaused, 1f)
        val spread =
            min(((checkpoint - (grow * animationGrowPercentPaused)) / (1 - animationGrowPercentPaused)).toFloat(), 1f)

        val constraintCache = playbackRatePaused.layoutParams as? ConstraintLayout.LayoutParams

        // The max width goes from the button's size to the probe's width as spread goes from 0 to
        // 1. Reassigning the params makes the layout pick up the change.
        constraintCache?.matchConstraintMaxWidth =
            lerp(
                spread,
                pausePlayButtonSize.toFloat(),
                playbackRatePausedProbe.width.toFloat()
            ).roundToInt()

        playbackRatePaused.layoutParams = constraintCache

        playbackRatePaused.scaleX = grow
        playbackRatePaused.scaleY = grow

        playbackRatePausedInner.alpha = spread

        // Both panel loops write the same readout, so it appears as a panel spreads and hides as
        // it closes, unless the pause fade has taken it over.
        if (!doingDisplayOverride) {
            playbackRateDisplay.translationY =
                lerp(1 - spread, 0f, (animationTextTranslate).toFloat())

            playbackRateDisplay.alpha = lerp(spread, 0f, 1f)
        }

        // Keeps posting while open, and while closing until the checkpoint reaches 0, so a fully
        // closed panel stops requesting frames.
        if (playbackRatePausedOpen || checkpoint > 0.0) {
            postOnAnimation { updatePlaybackRatePausedState() }
        }
    }

    /**
     * Uses the same curve as the paused panel, with the playing panel's constants and probe. Both
     * loops share lastTouchPlayPause and the readout.
     */
    fun updatePlaybackRatePlayingState() {
        val checkpoint =
            if (playbackRatePlayingOpen) clamp((System.currentTimeMillis() - lastTouchPlayPause) / animationOpenTimePlaying, 0.0, 1.0)
            else (1 - clamp((System.currentTimeMillis() - lastTouchPlayPause) / animationOpenTimePlaying, 0.0, 1.0))

        val grow = min(checkpoint.toFloat() / animationGrowPercentPlaying, 1f)
        val spread =
            min(((checkpoint - (grow * animationGrowPercentPlaying)) / (1 - animationGrowPercentPlaying)).toFloat(), 1f)

        val constraintCache = playbackRatePlaying.layoutParams as? ConstraintLayout.LayoutParams

        constraintCache?.matchConstraintMaxWidth =
            lerp(
                spread,
                pausePlayButtonSize.toFloat(),
                playbackRatePlayingProbe.width.toFloat()
            ).roundToInt()

        playbackRatePlaying.layoutParams = constraintCache

        playbackRatePlaying.scaleX = grow
        playbackRatePlaying.scaleY = grow

        playbackRatePlayingInner.alpha = spread

        if (!doingDisplayOverride) {
            playbackRateDisplay.translationY =
                lerp(1 - spread, 0f, (animationTextTranslate).toFloat())

            playbackRateDisplay.alpha = lerp(spread, 0f, 1f)
        }

        if (playbackRatePlayingOpen || checkpoint > 0.0) {
            postOnAnimation { updatePlaybackRatePlayingState() }
        }
    }

    /**
     * Sets the button drawable's level to 0 when paused and 1 when playing. It then starts the
     * drawable that level resolves to, as an AnimatedVectorDrawable.
     */
    fun updatePlayerState() {
        playPauseButton.drawable.level = if (paused) 0 else 1
        (playPauseButton.drawable.current as AnimatedVectorDrawable?)?.start()
    }

    /**
     * Binds the views and installs the listeners. This must happen before any update method runs,
     * since those methods read the lateinit views.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // views
        playbackRatePaused = findViewById(R.id.PlaybackRateControlPaused)
        playbackRatePausedProbe = findViewById(R.id.PlaybackRateControlPausedWidthProbe)
        playbackRatePlaying = findViewById(R.id.PlaybackRateControlPlaying)
        playbackRatePlayingProbe = findViewById(R.id.PlaybackRateControlPlayingWidthProbe)
        playbackRateDisplay = findViewById(R.id.PlaybackRateControlTimeDisplay)

        leftPlayerTime = findViewById(R.id.LeftPlayerTime)
        rightPlayerTime = findViewById(R.id.RightPlayerTime)

        seekBar = findViewById(R.id.SeekBar)

        frameNext = findViewById(R.id.imageButtonFrameForward)
        frameBack = findViewById(R.id.imageButtonFrameBack)

        playbackRatePausedInner = findViewById(R.id.PlaybackRateControlPausedInner)
        playbackRatePlayingInner = findViewById(R.id.PlaybackRateControlPlayingInner)

        playPauseButton = findViewById(R.id.imageButtonPlayPause)

        pausePlayButtonSize = playPauseButton.width

        // listeners

        playPauseButton.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                // Clearing the override hands the readout back to the panel animations. The first
                // readout shows 0.0 while paused and 1.0 while playing.
                MotionEvent.ACTION_DOWN -> {
                    doingDisplayOverride = false
                    lastTouchPlayPause = System.currentTimeMillis() + buttonActionDelay
                    // get ready for an action
                    if (paused) {
                        playbackRatePausedOpen = true
                        postOnAnimation { updatePlaybackRatePausedState() }
                        playbackRateDisplay.text =
                            playPauseButton.resources.getString(R.string.player_speed_readout_adjusting, 0.0f)
                    } else {
                        playbackRatePlayingOpen = true
                        postOnAnimation { updatePlaybackRatePlayingState() }
                        playbackRateDisplay.text =
                            playPauseButton.resources.getString(R.string.player_speed_readout_adjusting, 1.0f)
                    }
                }

                // Clearing both flags turns whichever loop is running into its closing curve on
                // its next frame.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A cancelled press only closes the rate panel: no click and no rate change.
                    val released = motionEvent.action == MotionEvent.ACTION_UP
                    playbackRatePausedOpen = false
                    playbackRatePlayingOpen = false
                    // short tap, treat as a click
                    if (released && System.currentTimeMillis() - lastTouchPlayPause < (if (paused) animationOpenTimePaused * animationGrowPercentPaused else animationOpenTimePlaying * animationGrowPercentPlaying)) {
                        playPauseButton.performClick()
                    }
                    // do we need to issue rate changes?
                    if (released && System.currentTimeMillis() - lastTouchPlayPause >= (if (paused) animationOpenTimePaused else animationOpenTimePlaying)) {
                        // Any rate within 0.2 of 1 snaps to normal play. Any other held rate ends
                        // in a pause with a paused readout that then fades.
                        if (rate > 0.8f && rate < 1.2f) {
                            // this is play, 1x
                            paused = false
                            receiver?.onSpeed(1.0f)
                            updatePlayerState()
                        } else {
                            paused = true
                            receiver?.onPause(true)
                            playbackRateDisplay.text =
                                playPauseButton.resources.getString(R.string.player_speed_readout_paused)
                            updatePlayerState()
                            // The posted fade runs on a later frame, after the timestamp rewind
                            // below, so it measures from the release moment.
                            doingDisplayOverride = true
                            postOnAnimation { updateOverriddenDisplayHide() }
                        }
                    }
                    // rewind the timestamp so the closing animation continues from its current point
                    lastTouchPlayPause =
                        (System.currentTimeMillis() - (1 - min((System.currentTimeMillis() - lastTouchPlayPause) / animationOpenTimePaused.toDouble(), 1.0)) * animationOpenTimePaused).toLong()
                }

                // Drags only act once the grow phase is over, 90 ms after the delayed timestamp.
                MotionEvent.ACTION_MOVE -> {
                    if (System.currentTimeMillis() - lastTouchPlayPause >= (if (paused) animationGrowPercentPaused * animationOpenTimePaused else animationOpenTimePlaying * animationGrowPercentPlaying)
                    ) {
                        // On screen, as the probe's location below is.
                        val xPos = motionEvent.rawX
                        val yPos = motionEvent.y

                        val barInUse: View

                        var overallLerpFactor: Float
                        var adjustmentLerpFactor: Float

                        // Paused mode maps the bar to rates 0 to 1 and playing mode to 0 to 2. The
                        // starting adjustment values set here are replaced below.
                        if (paused) {
                            barInUse = playbackRatePausedProbe
                            overallLerpFactor = 1.0f
                            adjustmentLerpFactor = 0.0f
                        } else {
                            barInUse = playbackRatePlayingProbe
                            overallLerpFactor = 2.0f
                            adjustmentLerpFactor = 1.0f
                        }

                        val coordinates = intArrayOf(0, 0)

                        playbackRatePausedProbe.getLocationOnScreen(coordinates)

                        // Moving left raises the adjustment and lowers the rate. For example,
                        // while playing with width minus height = 200 px and a left offset of 100
                        // px, the adjustment is 100 / 200 * 2 = 1.0, giving rate 1.0.
                        // The offset is taken from the bar's right end.
                        adjustmentLerpFactor = clamp((-(xPos - (coordinates.elementAt(0) + barInUse.width) + (barInUse.height / 2))) / (barInUse.width - barInUse.height) * overallLerpFactor, 0f, overallLerpFactor)

                        // The numerator is the distance left of the right end plus half the bar
                        // height. Paused example: width 300 and height 50 give a span of 250, and
                        // a finger 125 px left of the end gives (125 + 25) / 250 = 0.6, so the
                        // rate is 0.4.
                        rate = overallLerpFactor - adjustmentLerpFactor

                        playbackRateDisplay.text =
                            resources.getString(R.string.player_speed_readout_adjusting, rate)

                        // The receiver gets the rate on every qualifying move, before release
                        // decides the final state.
                        receiver?.onSpeed(rate)
                    }
                }
            }

            // Consuming every event keeps the button's built-in click detection from running, so
            // clicks only come from performClick above.
            return@setOnTouchListener true
        }

        // Toggles between pause and play. A short tap reaches it through performClick.
        playPauseButton.setOnClickListener { _ ->
            paused = !paused

            if (paused) {
                receiver?.onPause(true)
            } else {
                receiver?.onPlay(true, true)
            }

            updatePlayerState()
        }

        // One frame is 1000 / fps ms, rounded; at 30 fps that is 33 ms.
        // Without a known frame rate (no format, or ExoPlayer's -1) neither step moves.
        frameNext.setOnClickListener { _ ->
            // seek forward by a frame
            receiver?.onPosition(
                seekBar.progress + ((1.0f / (receiver?.getVideoFormat()?.frameRate?.takeIf { it > 0 } ?: return@setOnClickListener)) * 1000).roundToInt()
            )
        }

        // The result is held at 0, so stepping back near the start seeks to the beginning.
        frameBack.setOnClickListener { _ ->
            // seek back by a frame
            receiver?.onPosition(
                max(seekBar.progress - ((1.0f / (receiver?.getVideoFormat()?.frameRate?.takeIf { it > 0 } ?: return@setOnClickListener)) * 1000).roundToInt(), 0)
            )
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Reads seekBar.progress, which is the same value as the progress argument.
                if (doingSeekbarTrack) receiver?.onPosition(seekBar.progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                doingSeekbarTrack = true
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                doingSeekbarTrack = false
            }
        })

        // Only toggles the flag; nothing in this class reads it.
        rightPlayerTime.setOnClickListener { _ ->
            isTimeFunky = !isTimeFunky
        }

        findViewById<ImageButton>(R.id.imageButtonPlayerLeft).setOnClickListener { _ ->
            receiver?.onContext()
        }

        findViewById<ImageButton>(R.id.imageButtonPlayerRight).setOnClickListener { _ ->
            receiver?.onMove()
        }

        // initialize states

        updatePlaybackRatePausedState()
        // With both flags false, each call runs a closing curve from the construction-time
        // timestamp. The panels settle collapsed within 300 ms and the loops then stop.
        updatePlaybackRatePlayingState()

        updatePlayerState()
    }

    // interpolates from min to max by t, clamped to that range
    fun lerp(t: Float, min: Float, max: Float): Float{
        // Clamping also caps t outside 0 to 1, e.g. t 1.4 from 0 to 10 gives 10, not 14.
        return clamp((max - min) * t + min, min, max)
    }
}
