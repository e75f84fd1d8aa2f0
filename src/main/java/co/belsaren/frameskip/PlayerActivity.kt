/*
 * Plays one video with ExoPlayer on a TextureView inside a zoomable layout, taking the source from
 * a VideoContext extra or else from an ACTION_SEND stream or ACTION_VIEW data URI. A long press
 * opens an animated context menu whose state lives in contextMenuOpen, animationProgress and
 * animationLast, and a tap on the full-screen catcher closes it. Once ready is set, updateSeeking
 * reposts itself every animation frame to keep the seek bar, time labels and pause state in step
 * with the player. A first-run tutorial fades out when dismissed, and results from launched
 * screens either replace the VideoContext and seek, or start a frame export on a worker thread.
 */
package co.belsaren.frameskip

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible

import co.belsaren.frameskip.controls.PlayerContextButtonControl
import co.belsaren.frameskip.controls.PlayerControlsControl

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Timeline
import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomLayout

import kotlin.concurrent.thread

class PlayerActivity : AppCompatActivity() {
    lateinit var videoContext: VideoContext
    lateinit var player: ExoPlayer
    lateinit var playerControls: PlayerControlsControl
    lateinit var playerControlsBuffer: View
    lateinit var playerControlsCutoutBuffer: View
    lateinit var playerFrame: FrameLayout
    lateinit var contextMenuBonk: ConstraintLayout

    /**
     * Milliseconds for the context menu to go fully closed to fully open, so progress moves by
     * elapsed ms divided by this.
     */
    val animationTime = 100f
    var ready = false
    var seekwhenreadylong: Long = 0

    var insetsTop: Int? = null

    /**
     * Milliseconds the tutorial takes to shrink and fade out after its close button is pressed.
     */
    val tutorialCloseAnimationLength = 200f
    /**
     * Set to the click time when the tutorial closes; updateTutorialAnimation measures elapsed
     * time from it.
     */
    var tutorialCloseAnimationTime: Long = 0

    lateinit var playerSurface: TextureView
    lateinit var zoomLayout: ConstraintLayout
    lateinit var zoomBox: ZoomLayout
    lateinit var contextMenu: LinearLayout
    var contextMenuOpen: Boolean = false
    /**
     * Timestamp of the previous updateAnimContext step, so each step advances by real elapsed time
     * rather than per call.
     */
    var animationLast: Long = System.currentTimeMillis()
    /**
     * 0 means the menu is fully closed and hidden, 1 means fully open; updateAnimContext keeps it
     * clamped to that range.
     */
    var animationProgress: Float = 0f

    var previouslySetWidth: Int? = null
    var previouslySetHeight: Int? = null
    var previouslySetRotationDegrees: Int? = null
    var previouslyUsedPlayerFrameWidth: Int? = null
    var previouslyUsedPlayerFrameHeight: Int? = null

    var exportBitmap: Bitmap? = null

    /**
     * Converts dp to pixels with the system density and truncates, e.g. 20.getDp() at density 2.75
     * is 55.
     */
    fun Int.getDp(): Int {
        return (this * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * Maps a 0..1 progress onto a..b and clamps, so 0.5f.lerp(0.8f, 1f) gives 0.9f.
     * coerceIn throws if a > b, so every caller passes a below b.
     */
    fun Float.lerp(a: Float, b: Float): Float {
        return (this * (b - a) + a).coerceIn(a, b)
    }

    // advances the context menu animation by the time elapsed since the last call
    fun updateAnimContext() {
        // dt is Long and animationTime is Float, so the division below is floating point; 50 ms
        // while opening adds 0.5.
        val dt = System.currentTimeMillis() - animationLast
        animationProgress += dt / animationTime * (if (contextMenuOpen) 1 else -1)
        animationLast = System.currentTimeMillis()
        // Clamping makes the menu stop at its end states even when a long gap between frames
        // overshoots.
        animationProgress = animationProgress.coerceIn(0f, 1f)

        // scale
        contextMenu.scaleX = animationProgress.lerp(0.8f, 1f)
        // Shrinks to 80% when closed and grows to full size when open.
        contextMenu.scaleY = animationProgress.lerp(0.8f, 1f)

        // pos
        contextMenu.translationX = animationProgress.lerp(-40f * Resources.getSystem().displayMetrics.density, 0f)
        // Offsets are in pixels from dp, so the closed menu sits 40 dp left and 50 dp down, e.g.
        // 0.5 progress at density 2 gives -40 px and 50 px.
        contextMenu.translationY = (1f - animationProgress).lerp(0f, 50f * Resources.getSystem().displayMetrics.density)

        // alpha
        contextMenu.alpha = animationProgress.lerp(0f, 1f)
        // GONE only at exactly 0, so a partly closed menu still draws and takes touches until it
        // finishes.
        contextMenu.visibility = if (animationProgress == 0f) View.GONE else View.VISIBLE

        // bonk
        contextMenuBonk.visibility = if (animationProgress == 1f) View.VISIBLE else View.GONE
    }

    // refreshes the seek bar and time labels, then reschedules itself while the player is ready
    fun updateSeeking() {
        // For ads the player's own duration is used; otherwise the current window's duration, or
        // C.TIME_UNSET when the timeline is empty.
        val progress = player.currentPosition

        var duration: Long
        if (player.isPlayingAd) {
            duration = player.duration
        } else {
            if (player.currentTimeline.isEmpty) {
                duration = C.TIME_UNSET
            } else {
                duration = player.currentTimeline.getWindow(player.currentMediaItemIndex, Timeline.Window()).durationMs
            }
        }

        val playWhenReady = player.playWhenReady

        // The seek bar works in milliseconds truncated to Int, with max set to the duration.
        playerControls.seekBar.max = duration.toInt()
        playerControls.seekBar.progress = progress.toInt()

        playerControls.leftPlayerTime.text = playerControls.processToTimecode(progress)
        // When isTimeFunky is set the right label shows time remaining, e.g. duration 90000 and
        // progress 30000 give "-" plus the timecode of 60000.
        playerControls.rightPlayerTime.text = if (!playerControls.isTimeFunky) { playerControls.processToTimecode(duration) } else { "-" + playerControls.processToTimecode(duration - progress) }

        // The pause state is rewritten only when it disagrees with playWhenReady, and not while
        // either playback rate panel is open.
        if (playerControls.paused == playWhenReady && !playerControls.playbackRatePausedOpen && !playerControls.playbackRatePlayingOpen) {
            playerControls.paused = !playWhenReady
            playerControls.updatePlayerState()
        }

        // ready is never set back to false, so once started, this reschedules on every animation
        // frame for the life of the activity, animating the context menu too.
        if (ready) {
            playerControls.postOnAnimation(PlayerActivityAction(this, 2))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        zoomLayout = findViewById<ConstraintLayout>(R.id.PlayerBackZoomLayout)
        zoomBox = findViewById<ZoomLayout>(R.id.PlayerBackZoom)
        playerControlsBuffer = findViewById<View>(R.id.PlayerBottomPaddingRepeat)
        playerControlsCutoutBuffer = findViewById<View>(R.id.PlayerTopPaddingRepeat)
        playerControls = findViewById<PlayerControlsControl>(R.id.PlayerControls)
        playerSurface = findViewById<TextureView>(R.id.PlayerVideoTextureView)
        playerFrame = findViewById<FrameLayout>(R.id.PlayerFramebox)
        contextMenu = findViewById<LinearLayout>(R.id.PlayerContextMenu)
        contextMenuBonk = findViewById<ConstraintLayout>(R.id.PlayerContextReturnDetectYouAreATerrablePerson)

        // Main
        player = ExoPlayer.Builder(this).build()

        // if the incoming intent has "videocontext" specified, we load from that
        val incomingContext: VideoContext? = intent.extras?.get("videocontext") as? VideoContext

        if (incomingContext == null) {
            // Only this path reads the directory from disk before summonContext is called; the
            // VideoContext extra path skips it.
            LookupService.readDirectoryFromDisk(this)
            // otherwise we should set videotables up with the URL supplied in the intent if possible
            when (intent?.action) {
                Intent.ACTION_SEND -> {
                    // check if it's media
                    val intentData: Uri? = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    // Only a Uri in EXTRA_STREAM is used; any other extra type casts to null and
                    // nothing is loaded.
                    if (intentData != null) {
                        videoContext = LookupService.summonContext(this, intentData.toString())
                        player.setMediaItem(
                            MediaItem.Builder()
                                .setUri(intentData)
                                .build()
                        )
                    }
                }
                Intent.ACTION_VIEW -> {
                    // these are entirely composed of URIs. we'll try sniffing the video one
                    if (intent?.data != null) {
                        videoContext = LookupService.summonContext(this, intent.data.toString())
                        player.setMediaItem(
                            MediaItem.Builder()
                                .setUri(intent.data)
                                .build()
                        )
                    }

                    // unlikely to be the case, but it can't hurt to check
                    if (intent?.data == null) {
                        val errorToast = Toast.makeText(this, "Attempted to open a file, but it was not provided. Please report.", Toast.LENGTH_LONG)
                        errorToast.show()
                    }
                }
                else -> {
                    // Any action other than SEND or VIEW ends onCreate with this exception.
                    throw Exception("Attempted to load activity with unsupported intent")
                }
            }
        } else {
            // The incoming context's uri string is both looked up through summonContext and parsed
            // into the media item.
            videoContext = LookupService.summonContext(this, incomingContext.uri)
            player.setMediaItem(
                MediaItem.Builder()
                    .setUri(Uri.parse(incomingContext.uri))
                    .build()
            )
        }

        player.addListener(PlayerStateListener(this))

        // Width over height is NaN or 0 before the video size is known, so the max zoom is only
        // set once a real size exists; at zoom 1.0 it becomes 2.0, and it is not changed while
        // zoomed in.
        zoomBox.addOnLayoutChangeListener { zb, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val aspect = player.videoSize.width.toFloat() / player.videoSize.height.toFloat()
            if (aspect > 0f) {
                if (zoomBox.zoom <= 1.0f) {
                    zoomBox.setMaxZoom(zoomBox.zoom + 1f, ZoomApi.TYPE_ZOOM)
                }
            }
        }

        // we need to round some corners
        contextMenu.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, 20.getDp().toFloat())
            }
        }
        // Clipping to the outline is what makes the 20 dp rounded corners actually cut the menu's
        // children.
        contextMenu.clipToOutline = true

        // add listeners for our context menu controls
        // Request codes 12 (table) and 20 (export) must match the branches in onActivityResult.
        findViewById<PlayerContextButtonControl>(R.id.PlayerContextButtonTimingTable).setOnClickListener(ContextMenuClickListener(this, 0))
        findViewById<PlayerContextButtonControl>(R.id.PlayerContextButtonTimingTableAdd).setOnClickListener(ContextMenuClickListener(this, 1))
        findViewById<PlayerContextButtonControl>(R.id.PlayerContextButtonExportFrame).setOnClickListener(ContextMenuClickListener(this, 2))
        findViewById<PlayerContextButtonControl>(R.id.PlayerContextButtonInfo).setOnClickListener(ContextMenuClickListener(this, 3))

        // ok now the touch events
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Opening only flips the direction; updateAnimContext advances one step and the
            // updateSeeking frame loop carries the rest.
            override fun onLongPress(e: MotionEvent) {
                contextMenuOpen = true
                updateAnimContext()
            }
        })
        gestureDetector.setOnDoubleTapListener(DoubleTapZoomListener(this))
        zoomBox.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // Returning false lets the ZoomLayout still handle the same events, so pinch and pan
            // keep working alongside long press and double tap.
            false
        }

        // The texture view is attached before prepare so frames have a surface from the start.
        player.setVideoTextureView(playerSurface)
        player.prepare()

        if (savedInstanceState != null) {
            // Restores the position stored under "pos" by onSaveInstanceState after a recreation.
            player.seekTo(savedInstanceState.getLong("pos"))
        }

        contextMenuBonk.setOnClickListener {
            // close the context menu
            contextMenuOpen = false
            updateAnimContext()
        }

        // API 30 and up hides system bars through the insets controller here; older versions use
        // the legacy flags in onResume instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, findViewById(R.id.PlayerMain)).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }

            // feed the insets to the view
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.PlayerMain)) { v: View, windowInsets: WindowInsetsCompat ->
                val cutout = windowInsets.displayCutout
                if (cutout != null) {
                    // The bottom buffer takes the combined navigation bar and cutout bottom inset
                    // so the controls sit above both.
                    playerControlsBuffer.layoutParams.height = windowInsets.getInsets(
                        WindowInsetsCompat.Type.navigationBars() + WindowInsetsCompat.Type.displayCutout()
                    ).bottom
                    playerControlsBuffer.requestLayout()

                    // The top buffer is the cutout's safe top inset less 8 dp, never negative,
                    // e.g. 100 px at density 3 gives 76 px.
                    playerControlsCutoutBuffer.layoutParams.height = (cutout.safeInsetTop - 8.getDp()).coerceAtLeast(
                        0
                    )
                    playerControlsCutoutBuffer.requestLayout()
                }
                // The insets are returned unconsumed, so child views still receive them.
                windowInsets
            }
        }

        // Drawing waits until the video is ready; each layout of the controls fits the surface to
        // the frame above them.
        val playerMain = findViewById<ConstraintLayout>(R.id.PlayerMain)
        playerMain.viewTreeObserver.addOnPreDrawListener(ReadyPreDrawListener(this, playerMain))
        playerControls.addOnLayoutChangeListener(ControlsLayoutListener(this, 0))

        // finally, let's check to see if we've ever seen this person before.
        val shared = this.getSharedPreferences("upstat", Context.MODE_PRIVATE)
        // The tutorial shows until the "tutorial" key in the "upstat" preferences holds 1 or more.
        if (shared.getInt("tutorial", 0) < 1) {
            val tutorial = findViewById<ConstraintLayout>(R.id.Tutorial)
            // this is mostly straight code from earlier
            tutorial.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 20.getDp().toFloat())
                }
            }
            tutorial.clipToOutline = true
            tutorial.isVisible = true
            findViewById<Button>(R.id.TutorialCloseButton).apply {
                setOnClickListener {
                    with(shared.edit()) {
                        putInt("tutorial", 1)
                        // commit writes synchronously, so the flag is stored before the fade-out
                        // begins.
                        commit()
                    }

                    // Starting the clock here makes the first animation step land at progress 0,
                    // the fully visible state.
                    tutorialCloseAnimationTime = System.currentTimeMillis()
                    updateTutorialAnimation(tutorial)
                }
            }

            class TutorialAnimEntry(val id: Int, val delay: Long)

            // After each run TutorialAnim1 waits 1000 ms before replaying, while TutorialAnim2
            // restarts at once, so both loop for as long as the tutorial is shown.
            val anims = arrayOf(
                TutorialAnimEntry(R.id.TutorialAnim1, 1000),
                TutorialAnimEntry(R.id.TutorialAnim2, 0),
            )

            anims.forEach { anim ->
                findViewById<ImageView>(anim.id).apply image@{
                    (drawable as AnimatedVectorDrawable).apply {
                        start()
                        registerAnimationCallback(object : Animatable2.AnimationCallback() {
                            override fun onAnimationEnd(drawable: Drawable?) {
                                // replay the animation after its delay
                                this@image.postDelayed({
                                    (this@image.drawable as AnimatedVectorDrawable).start()
                                }, anim.delay)
                            }
                        })
                    }
                }
            }
        } else {
            // get rid of the tutorial completely, then forget it
            findViewById<ConstraintLayout>(R.id.Tutorial).apply {
                (parent as ViewGroup).removeView(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Flags are ORed onto the current ones; this runs on every resume because these legacy
            // flags can be cleared while the activity is away.
            window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    override fun onPause() {
        super.onPause()

        // Pausing clears playWhenReady, and the next updateSeeking frame then updates the pause
        // control to match.
        player.playWhenReady = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The directory is written to disk on every state save as well as when the table screen
        // returns a context.
        LookupService.saveDirectoryToDisk(this@PlayerActivity)

        outState.putLong("pos", player.currentPosition)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releasing the player frees its codecs and surface; it is not used after this.
        player.release()
    }

    fun toggleCurrentTimingTablePoint() {
        // The toast follows the returned flag: true shows the added string and false the removed
        // one.
        val added = videoContext.toggleTimingTablePoints(player.currentPosition)
        val toast = if (added) {
            Toast.makeText(applicationContext, getString(R.string.player_timetable_added), Toast.LENGTH_SHORT)
        } else {
            Toast.makeText(applicationContext, getString(R.string.player_timetable_removed), Toast.LENGTH_SHORT)
        }
        toast.show()
    }

    fun updateTutorialAnimation(tutorial: ConstraintLayout) {
        val deltaTime = System.currentTimeMillis() - tutorialCloseAnimationTime
        // Progress runs 0 to 1 over 200 ms, e.g. 100 ms gives 0.5, so scale 0.975 and alpha 0.5.
        var animationProgress = (deltaTime / tutorialCloseAnimationLength).coerceIn(0f, 1f)
        val animationProgressInverse = 1f - animationProgress

        // scale
        tutorial.scaleX = animationProgressInverse.lerp(0.95f, 1f)
        tutorial.scaleY = animationProgressInverse.lerp(0.95f, 1f)

        // alpha
        tutorial.alpha = animationProgressInverse.lerp(0f, 1f)

        // Each frame reposts itself until progress reaches exactly 1, which the clamp guarantees,
        // then the tutorial is removed from its parent.
        if (animationProgress != 1f) {
            tutorial.postOnAnimation {
                updateTutorialAnimation(tutorial)
            }
        } else {
            val parent = tutorial.parent
            if (parent is ViewGroup) parent.removeView(tutorial)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            12 -> if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    // A returned VideoContext replaces the current one and is stored and saved to
                    // disk at once.
                    val updatedContext: VideoContext? = extras.get("updatedcontext") as? VideoContext
                    if (updatedContext is VideoContext) {
                        videoContext = updatedContext
                        LookupService.storeContext(updatedContext)
                        LookupService.saveDirectoryToDisk(this)
                    }

                    // RESULT_FIRST_USER from the table screen means seek to the time under
                    // "jumptime", in milliseconds.
                    if (resultCode == RESULT_FIRST_USER) {
                        val jumpTime: Long = extras.getLong("jumptime")
                        player.seekTo(jumpTime)
                    }
                }
            }
            20 -> if (resultCode == RESULT_OK) {
                // The in-progress toast is shown before the worker thread starts, so it appears
                // even if the export takes a while.
                Toast.makeText(this, getString(R.string.player_exportframe_toast_in_progress), Toast.LENGTH_SHORT).show()
                // Compression and file I/O run off the main thread; ExportBitmapAction writes the
                // grabbed frame into the chosen document and alerts how it went.
                thread(block = ExportBitmapAction(this, data))
            }
        }
    }
}
