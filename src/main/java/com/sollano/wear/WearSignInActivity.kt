/*
 * Builds a scrollable sign-in form in code and signs in from it directly. The form has email,
 * password and server fields, a status line, and Sign in and Cancel buttons. onCreate installs the
 * tree from buildUi, which uses makeField, makeButton and lp to create and space each child.
 * Tapping Sign in runs submitSignIn, which calls WearGlucoseStore.signInStandalone on the IO
 * dispatcher inside lifecycleScope. On success the activity finishes; on failure the status line
 * shows the error. The signingIn flag and the disabled button stop a second tap from starting
 * another request while one is pending.
 */
package com.sollano.wear

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.view.ViewConfigurationCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/**
 * Full-screen sign-in on the watch itself — no phone companion needed:
 * email + password + server URL, signed in directly from the watch.
 */
class WearSignInActivity : ComponentActivity() {

    /**
     * These lateinit views are assigned in buildUi, which onCreate runs before any tap can reach
     * submitSignIn. Reading them earlier would throw.
     */
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var serverInput: EditText
    private lateinit var statusText: TextView
    private lateinit var signInBtn: TextView
    /**
     * Set when a request starts and cleared on the main thread when its result comes back, so
     * overlapping sign-ins are ignored.
     */
    private var signingIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    private fun buildUi(): ScrollView {
        val semiBold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val bold = Typeface.create("sans-serif-medium", Typeface.BOLD)

        val scroll = crownScrollView()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(26f), dp(22f), dp(26f), dp(48f))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val title = TextView(this).apply {
            text = "Sign in on watch"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = bold
            setTextColor(WearGlucoseStore.COLOR_TEXT_PRIMARY)
            gravity = Gravity.CENTER
        }
        val subtitle = TextView(this).apply {
            text = "Connect directly to Ahead Cloud without a phone"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            typeface = semiBold
            setTextColor(WearGlucoseStore.COLOR_MUTED)
            gravity = Gravity.CENTER
        }

        emailInput = makeField("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        passwordInput = makeField("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // The server field is prefilled with the URL that WearGlucoseStore has saved.
        serverInput = makeField("Server URL", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, WearGlucoseStore.savedServerUrl(this))

        // The status line starts empty. submitSignIn recolors it for progress and for errors.
        statusText = TextView(this).apply {
            text = ""
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            typeface = semiBold
            setTextColor(0xFFE0A030.toInt())
            gravity = Gravity.CENTER
        }

        // The sign-in button is kept in a field so submitSignIn can disable and relabel it during
        // a request. Cancel only finishes the activity.
        signInBtn = makeButton(bold, "Sign in", WearGlucoseStore.COLOR_ACCENT) { submitSignIn() }
        val cancelBtn = makeButton(bold, "Cancel", WearGlucoseStore.COLOR_MUTED) { finish() }

        // Children stack in this order, each full width, with the bottom margin given in dp.
        root.addView(title, lp(bottom = 2f))
        root.addView(subtitle, lp(bottom = 12f))
        root.addView(emailInput, lp(bottom = 8f))
        root.addView(passwordInput, lp(bottom = 8f))
        root.addView(serverInput, lp(bottom = 8f))
        root.addView(statusText, lp(bottom = 8f))
        root.addView(signInBtn, lp(bottom = 8f))
        root.addView(cancelBtn, lp())
        scroll.addView(root)
        return scroll
    }

    /**
     * All three fields are read on the main thread before launching, so the coroutine works on
     * these snapshots rather than the live views.
     */
    private fun submitSignIn() {
        if (signingIn) return
        val email = emailInput.text?.toString().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        val serverUrl = serverInput.text?.toString().orEmpty()
        signingIn = true
        signInBtn.isEnabled = false
        signInBtn.text = "Signing in…"
        statusText.setTextColor(WearGlucoseStore.COLOR_ACCENT2)
        statusText.text = "Connecting…"

        // lifecycleScope is cancelled when the activity is destroyed, so the result is not handled
        // after that point.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                WearGlucoseStore.signInStandalone(applicationContext, email, password, serverUrl)
            }
            // The button is reset before branching, so it is usable again after a failure.
            signingIn = false
            signInBtn.isEnabled = true
            signInBtn.text = "Sign in"

            result.onSuccess {
                finish()
            }.onFailure {
                statusText.setTextColor(0xFFE8552C.toInt())
                // Falls back to a fixed message when the failure carries no message.
                statusText.text = it.message ?: "Could not sign in"
            }
        }
    }
}

/**
 * Converts density-independent pixels to whole pixels, truncating any fraction. For example,
 * 26dp at density 2.0 gives 52px, and 0.4dp at density 2.0 gives 0.
 */
internal fun Context.dp(value: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

/** The screens' scroll view, built in code; rotary crown input scrolls it. */
internal fun Context.crownScrollView(): ScrollView {
    val scroll = object : ScrollView(this@crownScrollView) {
        // Only scroll events from a rotary encoder are handled here. Every other generic
        // motion event falls through to the default ScrollView handling.
        override fun onGenericMotionEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_SCROLL &&
                event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                // Scales the scroll axis by the platform's vertical scroll factor and negates
                // it. For example, an axis value of 1.0 with a factor of 64 gives a delta of
                // -64, which scrolls 64px toward the top.
                @Suppress("DEPRECATION")
                val delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL) *
                    ViewConfigurationCompat.getScaledVerticalScrollFactor(
                        ViewConfiguration.get(context), context
                    )
                scrollBy(0, delta.roundToInt())
                // Returning true marks the rotary event as consumed.
                return true
            }
            return super.onGenericMotionEvent(event)
        }
    }
    scroll.setBackgroundColor(WearGlucoseStore.COLOR_BG)
    scroll.isVerticalScrollBarEnabled = false
    // Rotary events go to the focused view, so the ScrollView must be able to hold focus for
    // onGenericMotionEvent to receive them.
    scroll.isFocusable = true
    scroll.isFocusableInTouchMode = true
    return scroll
}

internal fun Context.makeField(hint: String, inputType: Int, initial: String = ""): EditText = EditText(this).apply {
    this.hint = hint
    setText(initial)
    this.inputType = inputType
    isSingleLine = true
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
    setTextColor(WearGlucoseStore.COLOR_TEXT_PRIMARY)
    setHintTextColor(WearGlucoseStore.COLOR_MUTED)
    background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(14f).toFloat()
        setColor(WearGlucoseStore.COLOR_SURFACE)
        setStroke(dp(1f), WearGlucoseStore.COLOR_BORDER)
    }
    setPadding(dp(12f), dp(9f), dp(12f), dp(9f))
}

internal fun Context.makeButton(bold: Typeface, label: String, accent: Int, onTap: () -> Unit): TextView =
    TextView(this).apply {
        text = label
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        typeface = bold
        setTextColor(WearGlucoseStore.COLOR_TEXT_PRIMARY)
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(40f).toFloat()
            // The fill uses the accent color at alpha 56 of 255 and the stroke at 153, so the
            // color stays the same while the alpha changes.
            setColor(accent.tint(56))
            setStroke(dp(1f), accent.tint(153))
        }
        setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
        isClickable = true
        setOnClickListener { onTap() }
    }

internal fun Context.lp(top: Float = 0f, bottom: Float = 0f): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = dp(top)
        bottomMargin = dp(bottom)
    }

/**
 * Replaces the top alpha byte and keeps the RGB bits. For example, 0xFF8B5CF6 tinted with 56
 * gives 0x388B5CF6.
 */
private fun Int.tint(alpha: Int) = (this and 0xFFFFFF) or (alpha shl 24)
