/*
 * Looks up an icon name through the view model and turns a null result into an empty string.
 */
package com.selvivia.forces.desktop

private class SliceIconNameReference(
    private val receiver: DesktopMetaViewModel,
) : (String) -> String {
    override fun invoke(name: String): String {
        return receiver.iconNameFor(name).orEmpty()
    }
}
