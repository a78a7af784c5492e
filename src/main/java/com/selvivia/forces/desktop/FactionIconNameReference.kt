/*
 * Forwards a name to iconNameFor and turns a null result into an empty string.
 */
package com.selvivia.forces.desktop

private class FactionIconNameReference(
    private val receiver: DesktopMetaViewModel,
) : (String) -> String {
    override fun invoke(name: String): String {
        return receiver.iconNameFor(name).orEmpty()
    }
}
