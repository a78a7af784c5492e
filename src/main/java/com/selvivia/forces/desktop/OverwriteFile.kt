/*
 * Replaces the target file's entire contents with the given text, in UTF-8.
 */
package com.selvivia.forces.desktop

import java.io.File

internal fun overwriteFile(target: File, content: String) {
    target.writeText(content)
}
