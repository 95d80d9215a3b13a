/*
 * Turns a ViewPager2 into a wizard host and returns a ViewPagerWizardHost built from the fragment,
 * this pager, the step factory and the diff callback. Swiping is turned off first, so the user
 * cannot move between steps by swiping.
 */
package com.cytero.utils.ui

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.widget.ViewPager2
import com.cytero.utils.ui.wizard.ViewPagerWizardHost
import com.cytero.utils.ui.wizard.WizardManager
import com.cytero.utils.ui.wizard.WizardStep

fun <T : WizardStep> ViewPager2.asWizardHost(
    fragment: Fragment,
    stepFragmentFactory: ViewPagerWizardHost.StepFragmentFactory<T>,
    diffCallback: DiffUtil.ItemCallback<T>,
): WizardManager.Host {
    // disable swiping between steps
    isUserInputEnabled = false

    return ViewPagerWizardHost(fragment, this, stepFragmentFactory, diffCallback)
}
