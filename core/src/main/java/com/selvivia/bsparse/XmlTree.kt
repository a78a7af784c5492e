@file:OptIn(ExperimentalSerializationApi::class)

package com.selvivia.bsparse

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.w3c.dom.Document
import org.w3c.dom.Element

/*
 * The data files map onto the VO classes by their serial descriptors: a class is an element named
 * after its serial name, a list is a wrapper element named after the property holding one element
 * per item, a plain value is an attribute, except for the two marks below. The XML side goes
 * through a JSON tree so that kotlinx.serialization does all typing and defaults.
 */

/** The property is the element's own text (a characteristic's value). */
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
internal annotation class XmlText

/** The property is a child element holding text (`description`, `customNotes`). */
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
internal annotation class XmlChild

private inline fun <reified A> SerialDescriptor.has(i: Int) = getElementAnnotations(i).any { it is A }

private val Element.tag: String get() = localName ?: tagName

private fun Element.children(name: String): List<Element> =
    (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }.filter { it.tag == name }

internal fun Element.toJson(d: SerialDescriptor): JsonObject = buildJsonObject {
    for (i in 0 until d.elementsCount) {
        val name = d.getElementName(i)
        val kind = d.getElementDescriptor(i).kind
        when {
            d.has<XmlText>(i) -> put(name, textContent)
            d.has<XmlChild>(i) -> children(name).firstOrNull()?.let { put(name, it.textContent) }
            kind == StructureKind.LIST -> children(name).firstOrNull()?.let { list ->
                val item = d.getElementDescriptor(i).getElementDescriptor(0)
                put(name, JsonArray(list.children(item.serialName).map { it.toJson(item) }))
            }
            hasAttribute(name) -> {
                val text = getAttribute(name)
                val value: Any? = when (kind) {
                    PrimitiveKind.STRING -> text
                    PrimitiveKind.BOOLEAN -> text.toBooleanStrictOrNull()
                    else -> text.toBigDecimalOrNull()
                }
                put(
                    name,
                    when (value) {
                        is String -> JsonPrimitive(value)
                        is Boolean -> JsonPrimitive(value)
                        is Number -> JsonPrimitive(value)
                        else -> throw IllegalArgumentException("<$tag> has a bad $name: \"$text\"")
                    },
                )
            }
        }
    }
}

internal fun Document.toElement(json: JsonObject, d: SerialDescriptor): Element = createElement(d.serialName).also { el ->
    for (i in 0 until d.elementsCount) {
        val name = d.getElementName(i)
        val value = json[name]
        when {
            value == null || value is JsonNull -> Unit
            d.has<XmlText>(i) -> el.textContent = value.jsonPrimitive.content
            d.has<XmlChild>(i) -> el.appendChild(createElement(name)).textContent = value.jsonPrimitive.content
            value is JsonArray -> if (value.isNotEmpty()) {
                val item = d.getElementDescriptor(i).getElementDescriptor(0)
                val list = el.appendChild(createElement(name))
                value.forEach { list.appendChild(toElement(it.jsonObject, item)) }
            }
            else -> el.setAttribute(name, value.jsonPrimitive.content)
        }
    }
}
