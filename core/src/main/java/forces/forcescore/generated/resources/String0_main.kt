@file:OptIn(InternalResourceApi::class)

package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * The runtime reads a "type|name|base64 value" record at an offset and size; strings.xml keeps
 * that record in its leading comment (bytes 4..38), beside the readable `<string>` element.
 */
public val Res.string.add_game_button: StringResource by lazy {
    StringResource("string:add_game_button", "add_game_button", setOf(
        ResourceItem(setOf(), "${MD}values/strings.xml", 4, 35),
    ))
}
