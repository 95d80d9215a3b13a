/*
 * Robolectric tests for the span builders, the TextView and EditText helpers, the placeholder mask
 * and the TextInputLayout counter, each checked through the spans, paint state or view properties
 * they leave. Span effects are read by calling updateDrawState on a fresh TextPaint rather than by
 * drawing.
 */
package com.cytero.utils.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cytero.utils.ui.span.CustomTypefaceSpan
import com.cytero.utils.ui.span.bold
import com.cytero.utils.ui.span.clickable
import com.cytero.utils.ui.span.color
import com.cytero.utils.ui.span.font
import com.cytero.utils.ui.span.plus
import com.cytero.utils.ui.text.PlaceholderMaskTextWatcher
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextInputTest {

    private val activity = startHost()

    @Test
    fun spansStyleTheWholeTextAndSurviveConcatenation() {
        // Each builder spans its whole receiver, and + keeps the spans of both sides, shifting
        // those on the right by the left side's length.
        val text = "Hi ".bold() + "there".color(Color.RED).font(Typeface.MONOSPACE)
        assertEquals("Hi there", text.toString())
        assertEquals("builder text", SpannableStringBuilder("builder text").bold().toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD to (0 to 3), bold.style to (text.getSpanStart(bold) to text.getSpanEnd(bold)))
        val color = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        // "there" started at 0 before concatenation; after "Hi " it covers 3 to 8.
        assertEquals(3 to 8, text.getSpanStart(color) to text.getSpanEnd(color))

        // A typeface without the paint's italic style fakes it.
        val paint = TextPaint().apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC) }
        text.getSpans(0, text.length, CustomTypefaceSpan::class.java).single().updateDrawState(paint)
        assertEquals(-0.25f, paint.textSkewX)
        assertSame(Typeface.MONOSPACE, paint.typeface)

        var clicks = 0
        // The lambda runs on onClick, and with isDrawUnderline = false updateDrawState clears an
        // underline already set on the paint.
        val link = "go".clickable(isDrawUnderline = false) { clicks++ }
        val span = link.getSpans(0, 2, ClickableSpan::class.java).single()
        span.onClick(TextView(activity))
        assertEquals(1, clicks)
        assertFalse(TextPaint().apply { isUnderlineText = true }.also(span::updateDrawState).isUnderlineText)
    }

    @Test
    fun textViewDrawablesAndLinksKeepTheirOtherParts() {
        val view = TextView(activity)
        val start = ColorDrawable(Color.RED).apply { setBounds(0, 0, 1, 1) }
        val end = ColorDrawable(Color.BLUE).apply { setBounds(0, 0, 1, 1) }
        view.startDrawable = start
        view.endDrawable = end
        view.startDrawable = null
        // Relative order is start, top, end, bottom: clearing start left the end drawable in
        // place.
        assertEquals(listOf(null, null, end, null), view.compoundDrawablesRelative.toList())

        view.text = SpannableString("see docs").apply { setSpan(URLSpan("https://a.b"), 4, 8, 0) }
        // The spans found afterwards are still URLSpans but no longer underline the text they
        // cover.
        view.removeLinksUnderline()
        val paint = TextPaint()
        (view.text as Spanned).getSpans(0, 8, URLSpan::class.java).forEach { it.updateDrawState(paint) }
        assertFalse(paint.isUnderlineText)
    }

    @Test
    fun maskKeepsItsLengthWithDigitsFirst() {
        val field = EditText(activity)
        val mask = SpannableString("_").apply { setSpan(ForegroundColorSpan(Color.GRAY), 0, 1, 0) }
        // The watcher acts from construction and fills the field with four copies of the mask; the
        // instance is not kept.
        PlaceholderMaskTextWatcher(field, mask, 4)
        assertEquals("____", field.text.toString())
        field.text.insert(0, "1")
        // The letter is dropped and each digit takes a placeholder's place, so the length stays 4
        // and the cursor sits after the last digit.
        field.text.insert(1, "a2")
        assertEquals("12__", field.text.toString())
        assertEquals(2, field.selectionStart)
        // Each placeholder keeps the mask's colour.
        val slots = field.text.getSpans(0, 4, CharacterStyle::class.java).map { field.text.getSpanStart(it) }
        // The digits at 0 and 1 carry no style span; only the two remaining placeholders do.
        assertEquals(listOf(2, 3), slots.sorted())
        // Only two slots are left, so of "3456" the last two digits are dropped and the cursor
        // ends at 4.
        field.text.insert(2, "3456")
        assertEquals("1234", field.text.toString())
        assertEquals(4, field.selectionStart)
    }

    @Test
    fun counterShowsTheLengthAndTheErrorColourPastTheLimit() {
        val layout = TextInputLayout(activity).apply { addView(TextInputEditText(context)) }
        val counter = TextView(activity).apply { setTextColor(Color.GREEN) }
        layout.counter(counter, 3)
        assertEquals("0/3", counter.text.toString())
        layout.editText!!.setText("abcd")
        assertEquals("4/3", counter.text.toString())
        // Past the limit the counter takes Material's design_error colour; back under it, the
        // colour set before returns.
        val error = ContextCompat.getColor(activity, com.google.android.material.R.color.design_error)
        assertEquals(error, counter.currentTextColor)
        layout.editText!!.setText("ab")
        assertEquals(ColorStateList.valueOf(Color.GREEN), counter.textColors)

        // The input type has no multi-line flag, so the keyboard can show the action, yet maxLines
        // is unbounded.
        layout.multilineIme(EditorInfo.IME_ACTION_DONE)
        val field = layout.editText!!
        assertEquals(InputType.TYPE_CLASS_TEXT, field.inputType)
        assertEquals(EditorInfo.IME_ACTION_DONE, field.imeOptions)
        assertEquals(Int.MAX_VALUE, field.maxLines)
        // Text stops being selectable while the field stays focusable and clickable.
        field.disableSelectable()
        assertEquals(listOf(false, true, true, true),
            listOf(field.isTextSelectable, field.isFocusable, field.isFocusableInTouchMode, field.isClickable))
    }
}
