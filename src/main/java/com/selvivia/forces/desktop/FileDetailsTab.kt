/*
 * Two module-internal choices, where Info has ordinal 0 and Insights ordinal 1.
 */
package com.selvivia.forces.desktop

internal enum class FileDetailsTab { Info, Insights }
