/*
 * Turns JSON into instances of classes whose chosen constructor names every parameter with @Wire,
 * and turns such instances back into JSONObjects. The constructor, wire names and generic
 * parameter types are looked up once per class and cached for both directions. Decoding matches
 * each wire name to a JSON key and converts its value recursively by declared type. Encoding reads
 * properties through componentN in constructor order.
 */
package com.zalvevex.app.files

import com.zalvevex.files.contract.Wire
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap

/**
 * Reflection-based JSON (de)serialisation for classes whose constructor
 * parameters carry [Wire] annotations, built on `org.json`.
 */
object WireJson {

    private class Shape(
        val ctor: Constructor<*>,
        val names: Array<String>,
        val types: Array<Type>,
    )

    private val shapes = ConcurrentHashMap<Class<*>, Shape>()

    private fun shape(cls: Class<*>): Shape = shapes.getOrPut(cls) {
        // Pick the constructor whose parameters are *all* @Wire-annotated.
        // A Kotlin data class with default values also has a synthetic
        // constructor with extra mask/marker parameters that carry no
        // annotations, so it is excluded here. Among the candidates the one
        // with the most parameters wins.
        val candidates = cls.declaredConstructors.filter { ctor ->
            val annotations = ctor.parameterAnnotations
            // Zero-parameter constructors are excluded, so a class needs at least one @Wire
            // parameter.
            annotations.isNotEmpty() && annotations.all { paramAnnotations ->
                paramAnnotations.any { it is Wire }
            }
        }
        val ctor = candidates.maxByOrNull { it.parameterCount }
            ?: error("${cls.name} has no @Wire constructor")
        ctor.isAccessible = true
        val names = Array(ctor.parameterCount) { i ->
            (ctor.parameterAnnotations[i].filterIsInstance<Wire>().first()).name
        }
        /**
         * Generic types keep List and Map type arguments, which value needs to convert elements.
         */
        Shape(ctor, names, ctor.genericParameterTypes)
    }

    fun <T> decode(text: String, cls: Class<T>): T {
        return decodeObject(JSONObject(text), cls)
    }

    fun <T> decodeObject(obj: JSONObject, cls: Class<T>): T {
        val shape = shape(cls)
        val args = Array(shape.names.size) { i ->
            val name = shape.names[i]
            // A missing key and a JSON null both become a null argument; whether that is accepted
            // is left to the constructor.
            if (obj.has(name) && !obj.isNull(name)) value(obj.get(name), shape.types[i]) else null
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            (shape.ctor.newInstance(*args) as T)
        } catch (e: InvocationTargetException) {
            // An exception thrown inside the constructor, such as a failed require, is unwrapped
            // and rethrown as IllegalArgumentException naming the class, with the original as
            // cause.
            throw IllegalArgumentException("Bad ${cls.simpleName}: ${e.targetException.message}", e.targetException)
        }
    }

    private fun value(raw: Any, type: Type): Any? {
        // A wildcard type such as ? extends Item is decoded as its upper bound.
        val resolved = if (type is WildcardType) type.upperBounds[0] else type
        if (resolved is ParameterizedType) {
            val rawClass = resolved.rawType as Class<*>
            if (List::class.java.isAssignableFrom(rawClass)) {
                val arr = raw as JSONArray
                // Each array element is converted with the list's single type argument.
                return MutableList(arr.length()) { i -> value(arr.get(i), resolved.actualTypeArguments[0]) }
            }
            if (Map::class.java.isAssignableFrom(rawClass)) {
                val o = raw as JSONObject
                // Keys keep the JSON object's iteration order; JSON nulls stay as null entries,
                // and other values use the map's value type argument.
                return LinkedHashMap<String, Any?>().apply {
                    for (k in o.keys()) put(k, if (o.isNull(k)) null
                        else value(o.get(k), resolved.actualTypeArguments[1]))
                }
            }
        }
        val c = resolved as Class<*>
        return when {
            // Any raw value is accepted for String through toString, e.g. the number 5 becomes
            // "5".
            c == String::class.java -> raw.toString()
            c == Long::class.javaPrimitiveType || c == Long::class.javaObjectType -> (raw as Number).toLong()
            // Numbers are narrowed without checks, e.g. 3.9 decodes to Int 3.
            c == Int::class.javaPrimitiveType || c == Int::class.javaObjectType -> (raw as Number).toInt()
            c == Double::class.javaPrimitiveType || c == Double::class.javaObjectType -> (raw as Number).toDouble()
            c == Boolean::class.javaPrimitiveType || c == Boolean::class.javaObjectType -> raw as Boolean
            c.isEnum -> enumFromWire(c, raw.toString())
            // Any receives the org.json value untouched, so nested values stay JSONObject or
            // JSONArray.
            c == Any::class.java -> raw
            else -> decodeObject(raw as JSONObject, c)
        }
    }

    private fun enumFromWire(cls: Class<*>, wire: String): Any {
        // The enum must expose a public getWire method, and constants are matched on its value
        // rather than their names; a value matching no constant throws.
        val getter = cls.getMethod("getWire")
        return cls.enumConstants.firstOrNull { getter.invoke(it) == wire }
            ?: throw IllegalArgumentException("Unknown ${cls.simpleName} value: $wire")
    }

    /** Encodes a @Wire object back to JSON, skipping null properties. */
    fun encode(value: Any): JSONObject {
        val shape = shape(value.javaClass)
        val obj = JSONObject()
        for (i in shape.names.indices) {
            // Property i is read through componentN, so componentN order must match the
            // constructor parameter order; null properties leave the key out entirely.
            val v = value.javaClass.getMethod("component${i + 1}").invoke(value) ?: continue
            obj.put(shape.names[i], jsonValue(v))
        }
        return obj
    }

    private fun jsonValue(v: Any): Any = when (v) {
        is String, is Boolean, is Long, is Int, is Double -> v
        is Enum<*> -> {
            val getter = v.javaClass.getMethod("getWire")
            getter.invoke(v) as String
        }
        is List<*> -> JSONArray().apply { v.forEach { put(if (it == null) JSONObject.NULL else jsonValue(it)) } }
        is Map<*, *> -> JSONObject().apply {
            for ((k, mv) in v) if (mv != null) put(k.toString(), jsonValue(mv))
        }
        else -> encode(v)
    }
}

/** Reified shorthand for [WireJson.decode]. */
inline fun <reified T : Any> String.wire(): T = WireJson.decode(this, T::class.java)
