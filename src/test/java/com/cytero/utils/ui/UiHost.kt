/*
 * A Material-themed AppCompat activity for the tests, brought to the resumed state by
 * Robolectric's setup, and a fragment whose view is an empty FrameLayout.
 */
package com.cytero.utils.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric

/**
 * An activity with a Material theme, as a library caller would supply.
 */
class UiHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place when the activity first applies it.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

fun startHost(): UiHostActivity = Robolectric.buildActivity(UiHostActivity::class.java).setup().get()

class ViewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())
}
