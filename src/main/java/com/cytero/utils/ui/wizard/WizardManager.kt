/*
 * Keeps an ordered list of wizard steps matched by id, and publishes the current step as a
 * StateFlow. Every change is mirrored to an optional Host. toStep replaces or appends a step, then
 * has the host select it once the new list is committed. next and previous move within the
 * existing list.
 */
package com.cytero.utils.ui.wizard

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WizardManager {
    interface Host {
        fun updateSteps(steps: List<WizardStep>, committed: (() -> Unit)? = null)
        fun select(position: Int)
    }

    private var host: Host? = null
    private val steps = mutableListOf<WizardStep>()

    private val _currentStep = MutableStateFlow<WizardStep?>(null)
    val currentStep = _currentStep.asStateFlow()

    fun register(host: Host) {
        this.host = host
        // Replaying the current step sends the whole list to the new host and reselects that step.
        currentStep.value?.let { toStep(it) }
    }

    fun unregister() {
        host = null
    }

    fun toStep(step: WizardStep) {
        val position = indexByStep(step)
        if (position >= 0) {
            steps[position] = step
            // The position stays valid because replacing a step never changes the list's size.
            host?.updateSteps(steps.toList()) { host?.select(position) }
        } else {
            steps.add(step)
            // An appended step is always last; with three steps it selects index 2.
            host?.updateSteps(steps.toList()) { host?.select(steps.size - 1) }
        }
        _currentStep.value = step
    }

    /**
     * With no current step, the index is -1, so this selects position 0 if any step exists.
     */
    fun next() = select(indexByStep(currentStep.value) + 1)

    fun previous() = select(indexByStep(currentStep.value) - 1)


    /**
     * Matching by id lets a step with new content replace the old one in place.
     */
    private fun indexByStep(step: WizardStep?) = if (step == null) -1 else steps.indexOfFirst { it.id == step.id }

    /**
     * Out-of-range positions change nothing and return false; for example, previous at index 0
     * tries -1.
     */
    private fun select(position: Int): Boolean {
        return if (position in 0 until steps.size) {
            host?.select(position)
            _currentStep.value = steps[position]
            true
        } else {
            false
        }
    }

}
