// Part of the stand-in for RootEncoder's RTMP client (not served by any registry): AMF0 encoding
// of the few value types RTMP commands use. Numbers are Double, objects are Map<String, Any?>,
// ECMA arrays are written from EcmaArray and read back as maps. The server stand-in's RTMPS ingest
// (stubs/elbedorserver/Rtmp.kt) uses it too.
package com.pedro.library.rtmp

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException

internal object Amf0 {
    private const val NUMBER = 0
    private const val BOOLEAN = 1
    private const val STRING = 2
    private const val OBJECT = 3
    private const val NULL = 5
    private const val UNDEFINED = 6
    private const val ECMA_ARRAY = 8
    private const val OBJECT_END = 9
    private const val STRICT_ARRAY = 10
    private const val LONG_STRING = 12

    class EcmaArray(val entries: Map<String, Any?>)

    /** Written as AMF0 undefined; read back as null. */
    object Undefined

    fun encode(vararg values: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        values.forEach { write(out, it) }
        out.flush()
        return bytes.toByteArray()
    }

    fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            Undefined -> out.writeByte(UNDEFINED)
            is Number -> {
                out.writeByte(NUMBER)
                out.writeDouble(value.toDouble())
            }
            is Boolean -> {
                out.writeByte(BOOLEAN)
                out.writeByte(if (value) 1 else 0)
            }
            is String -> {
                val utf8 = value.toByteArray(Charsets.UTF_8)
                if (utf8.size > 0xFFFF) {
                    out.writeByte(LONG_STRING)
                    out.writeInt(utf8.size)
                } else {
                    out.writeByte(STRING)
                    out.writeShort(utf8.size)
                }
                out.write(utf8)
            }
            is Map<*, *> -> {
                out.writeByte(OBJECT)
                writeProperties(out, value)
            }
            is EcmaArray -> {
                out.writeByte(ECMA_ARRAY)
                out.writeInt(value.entries.size)
                writeProperties(out, value.entries)
            }
            else -> throw IllegalArgumentException("no AMF0 encoding for ${value::class.java.name}")
        }
    }

    private fun writeProperties(out: DataOutputStream, map: Map<*, *>) {
        for ((key, v) in map) {
            writeKey(out, key.toString())
            write(out, v)
        }
        writeKey(out, "")
        out.writeByte(OBJECT_END)
    }

    private fun writeKey(out: DataOutputStream, key: String) {
        val utf8 = key.toByteArray(Charsets.UTF_8)
        out.writeShort(utf8.size)
        out.write(utf8)
    }

    /** Decodes every value in [payload]. */
    fun decodeAll(payload: ByteArray, offset: Int = 0): List<Any?> {
        val input = DataInputStream(payload.inputStream(offset, payload.size - offset))
        val values = ArrayList<Any?>()
        while (input.available() > 0) values.add(read(input))
        return values
    }

    /**
     * AMF0 also defines reference, date, typed-object, XML and AMF3-switch markers; this reader
     * throws IOException on each, and write has no branch for a List or a date, throwing
     * IllegalArgumentException.
     */
    fun read(input: DataInputStream): Any? =
        when (val type = input.readUnsignedByte()) {
            NUMBER -> input.readDouble()
            BOOLEAN -> input.readUnsignedByte() != 0
            STRING -> readUtf8(input, input.readUnsignedShort())
            LONG_STRING -> readUtf8(input, input.readInt())
            OBJECT -> readProperties(input)
            ECMA_ARRAY -> {
                input.readInt() // count hint; the end marker closes the list
                readProperties(input)
            }
            STRICT_ARRAY -> List(input.readInt()) { read(input) }
            NULL, UNDEFINED -> null
            else -> throw IOException("unsupported AMF0 type $type")
        }

    private fun readProperties(input: DataInputStream): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        while (true) {
            val key = readUtf8(input, input.readUnsignedShort())
            if (key.isEmpty()) {
                val marker = input.readUnsignedByte()
                if (marker == OBJECT_END) return map
                throw IOException("bad AMF0 object end marker $marker")
            }
            map[key] = read(input)
        }
    }

    private fun readUtf8(input: DataInputStream, length: Int): String {
        if (length < 0 || length > input.available()) throw EOFException("AMF0 string of $length bytes")
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
