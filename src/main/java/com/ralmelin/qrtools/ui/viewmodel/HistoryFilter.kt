/*
 * Lists the four choices that a history list can be narrowed to.
 */
package com.ralmelin.qrtools.ui.viewmodel

enum class HistoryFilter { ALL, SCANNED, CREATED, FAVORITES }
