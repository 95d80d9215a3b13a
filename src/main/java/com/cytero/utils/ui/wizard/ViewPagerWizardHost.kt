/*
 * Connects a WizardManager to a ViewPager2. Construction installs a diffing fragment adapter on
 * the pager, and each step list the manager sends is submitted to it. The manager's callback runs
 * only after the adapter commits the list. Each step's page fragment comes from the supplied
 * factory.
 */
package com.cytero.utils.ui.wizard

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.widget.ViewPager2
import com.cytero.utils.ui.list.FragmentListAdapter

/**
 * [WizardManager.Host] specialized in [ViewPager2].
 */
class ViewPagerWizardHost<T : WizardStep>(
    fragment: Fragment,
    private val viewPager: ViewPager2,
    stepFragmentFactory: StepFragmentFactory<T>,
    diffCallback: DiffUtil.ItemCallback<T>,
) : WizardManager.Host {

    interface StepFragmentFactory<T : WizardStep> {
        fun create(step: T): Fragment
    }

    private val adapter = WizardAdapter<T>(fragment, diffCallback, stepFragmentFactory)

    init {
        // The adapter must be set before the manager pushes steps or selects pages.
        viewPager.adapter = adapter
    }

    override fun updateSteps(steps: List<WizardStep>, committed: (() -> Unit)?) {
        @Suppress("UNCHECKED_CAST")
        adapter.submitList(steps as List<T>) {
            // Runs after the adapter commits the new list, so a selection issued here finds its
            // position already present.
            committed?.invoke()
        }
    }

    override fun select(position: Int) {
        // The one-argument ViewPager2 overload scrolls smoothly.
        viewPager.setCurrentItem(position)
    }

    private class WizardAdapter<T : WizardStep>(
        fragment: Fragment,
        diffCallback: DiffUtil.ItemCallback<T>,
        private val stepFragmentFactory: StepFragmentFactory<T>,
    ) : FragmentListAdapter<T>(fragment, diffCallback) {
        override fun createFragment(position: Int, item: T): Fragment {
            return stepFragmentFactory.create(item)
        }
    }
}
