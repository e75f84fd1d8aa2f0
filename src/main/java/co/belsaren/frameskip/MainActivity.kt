/*
 * Declares a top-level integer constant, RESULT_FAB_OPEN, with the value 10.
 */
package co.belsaren.frameskip

const val RESULT_FAB_OPEN = 10
