/*
 * Steps are compared only by id when the manager finds or replaces them.
 */
package com.cytero.utils.ui.wizard

interface WizardStep {
    val id: String
}
