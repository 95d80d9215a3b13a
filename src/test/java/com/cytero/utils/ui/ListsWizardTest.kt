/*
 * Checks the fragment-backed list adapters, the paging controller, the grid spacing decoration and
 * the wizard built on ViewPager2. Each test places its views inside one ViewFragment added to a
 * shared activity, so adapters that create fragments have a parent fragment to own them. Step is
 * the shared item type: its id decides identity and its whole value decides content, as StepDiff
 * spells out.
 */
package com.cytero.utils.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.LoadStates
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cytero.idleUntil
import com.cytero.utils.ui.list.FragmentListAdapter
import com.cytero.utils.ui.list.FragmentPagingDataAdapter
import com.cytero.utils.ui.list.PagingController
import com.cytero.utils.ui.list.SpaceItemDecoration
import com.cytero.utils.ui.wizard.ViewPagerWizardHost
import com.cytero.utils.ui.wizard.WizardManager
import com.cytero.utils.ui.wizard.WizardStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * title defaults to id, so Step("a") and Step("a", "A again") share an id but differ in content.
 */
data class Step(override val id: String, val title: String = id) : WizardStep

private object StepDiff : DiffUtil.ItemCallback<Step>() {
    /**
     * A matching id means the same item, so a changed title counts as an update, not a new entry.
     */
    override fun areItemsTheSame(oldItem: Step, newItem: Step) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Step, newItem: Step) = oldItem == newItem
}

@RunWith(RobolectricTestRunner::class)
class ListsWizardTest {

    private val activity = startHost()
    /**
     * Added with commitNow so its view exists before any test calls requireView.
     */
    private val fragment = ViewFragment().also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    /**
     * Each pager goes into the fragment's view, so it is attached and can lay out its pages.
     */
    private fun pager() = ViewPager2(activity).also { (fragment.requireView() as ViewGroup).addView(it) }

    @Test
    fun listAdapterPagesFollowTheSubmittedList() {
        val changes = mutableListOf<List<Step>>()
        val adapter = object : FragmentListAdapter<Step>(fragment, StepDiff) {
            override fun createFragment(position: Int, item: Step): Fragment = ViewFragment()
            // The test records each current list it is called with.
            override fun onCurrentListChanged(previousList: List<Step>, currentList: List<Step>) {
                changes += currentList
            }
        }
        pager().adapter = adapter
        adapter.submitList(listOf(Step("a"), Step("b")))
        // Diffing does not finish synchronously, so the main loop is idled until both items are
        // in.
        idleUntil { adapter.itemCount == 2 }
        // One submission gives exactly one callback, carrying the list as submitted.
        assertEquals(listOf(listOf(Step("a"), Step("b"))), changes)
        assertEquals(listOf(Step("a"), Step("b")), adapter.getCurrentList())
    }

    @Test
    fun pagingControllerSeesTheAdaptersLoadStates() {
        val adapter = object : FragmentPagingDataAdapter<Step>(fragment, StepDiff) {
            override fun createFragment(position: Int, item: Step?): Fragment = ViewFragment()
        }
        pager().adapter = adapter
        val controller = PagingController()
        // Attached to the adapter so that loadStateFlow reports that adapter's load states.
        controller.attach(adapter)
        val states = mutableListOf<CombinedLoadStates>()
        CoroutineScope(Dispatchers.Main.immediate).launch { controller.loadStateFlow.collect { states += it } }
        val done = LoadState.NotLoading(endOfPaginationReached = true)
        // Static data whose refresh, prepend and append states are all finished, so the refresh
        // state the controller reports must equal done.
        adapter.submitData(fragment.lifecycle, PagingData.from(listOf(Step("a"), Step("b")), LoadStates(done, done, done)))
        idleUntil { adapter.itemCount == 2 && states.isNotEmpty() }
        assertEquals(done, states.last().refresh)
        controller.release()
    }

    /**
     * Lays out six 30 by 30 items in a three-column grid inside a 300 by 300 list and waits until
     * all six are children. It then asks the decoration for each item's offsets; types sets the
     * view type of each position.
     */
    private fun offsets(decoration: SpaceItemDecoration, types: List<Int> = List(6) { 0 }): List<Rect> {
        val list = RecyclerView(activity).apply {
            layoutManager = GridLayoutManager(activity, 3)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 6
                override fun getItemViewType(position: Int) = types[position]
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(30, 30) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            }
        }
        (fragment.requireView() as FrameLayout).addView(list, 300, 300)
        idleUntil { list.childCount == 6 }
        return (0 until 6).map { Rect().apply { decoration.getItemOffsets(this, list.getChildAt(it), list, RecyclerView.State()) } }
    }

    @Test
    fun spacesSplitTheGapsOfAGrid() {
        val inner = offsets(SpaceItemDecoration(12))
        // Without edges, each item gets col × 12 / 3 on the left and 12 − (col + 1) × 12 / 3 on
        // the right, giving 0/8, 4/4 and 8/0, so every gap between columns adds up to 12.
        assertEquals(listOf(0 to 8, 4 to 4, 8 to 0), inner.take(3).map { it.left to it.right })
        // Only rows after the first get the 12 px space on top.
        assertEquals(listOf(0, 0, 0, 12, 12, 12), inner.map { it.top })
        val edges = offsets(SpaceItemDecoration(12, includeEdge = true))
        // With edges, the left is 12 − col × 12 / 3 and the right is (col + 1) × 12 / 3, giving
        // 12/4, 8/8 and 4/12, so the outer edges also get a full 12.
        assertEquals(listOf(12 to 4, 8 to 8, 4 to 12), edges.take(3).map { it.left to it.right })
        // With edges, the first row gets the top space and every item gets a 12 px bottom.
        assertEquals(listOf(12, 12, 12, 0, 0, 0), edges.map { it.top })
        assertTrue(edges.all { it.bottom == 12 })
        val typed = offsets(SpaceItemDecoration(12, forViewType = 1), types = listOf(1, 2, 1, 2, 1, 2))
        // Only type-1 items at positions 0, 2 and 4 get offsets, spaced as if they were columns 0,
        // 1 and 2 of a single row; type-2 items get an empty Rect.
        assertEquals(listOf(Rect(0, 0, 8, 0), Rect(), Rect(4, 0, 4, 0), Rect(), Rect(8, 0, 0, 0), Rect()), typed)

        val list = RecyclerView(activity)
        // The itemSpaces extension adds a SpaceItemDecoration as the list's first decoration.
        list.itemSpaces(8)
        assertTrue(list.getItemDecorationAt(0) is SpaceItemDecoration)
    }

    @Test
    fun wizardSelectsReplacesAndMovesBetweenSteps() {
        val pager = pager()
        val created = mutableListOf<String>()
        // The factory records each step's title so the test can see which fragments were created.
        val host = pager.asWizardHost(fragment, object : ViewPagerWizardHost.StepFragmentFactory<Step> {
            override fun create(step: Step): Fragment = ViewFragment().also { created += step.title }
        }, StepDiff)
        // The wizard host turns off swiping, so only the wizard moves the pager.
        assertFalse(pager.isUserInputEnabled)
        val wizard = WizardManager()
        wizard.register(host)
        wizard.toStep(Step("a"))
        wizard.toStep(Step("b"))
        idleUntil { pager.currentItem == 1 }
        // This step has the first step's id with new content: the pager returns to it and the list
        // stays at two items, while a new fragment with the new title is created.
        wizard.toStep(Step("a", "A again"))
        idleUntil { pager.currentItem == 0 }
        assertEquals(2, pager.adapter!!.itemCount)
        assertTrue("A again" in created)
        // next moves to b at index 1; at the last step next returns false and stays put.
        assertTrue(wizard.next())
        assertEquals(Step("b"), wizard.currentStep.value)
        assertEquals(1, pager.currentItem)
        assertFalse(wizard.next())
        // previous returns true and moves back to index 0.
        assertTrue(wizard.previous())
        assertEquals(0, pager.currentItem)
    }
}
