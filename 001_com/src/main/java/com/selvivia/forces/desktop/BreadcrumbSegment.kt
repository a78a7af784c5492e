package com.selvivia.forces.desktop

/**
 * One breadcrumb entry: its name, its full path, and whether it names a file.
 */
private data class BreadcrumbSegment(val name: String, val fullPath: String, val isFile: Boolean)
