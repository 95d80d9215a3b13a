/*
 * Lets DataStore store a nullable value as text in the given StringFormat. It uses a serializer
 * looked up from a runtime reflection Type.
 */
package com.cytero.system.storage.impl

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import kotlin.io.readBytes
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer

class JsonDataStoreSerializer<T : Any>(
  typeOfT: Type,
  private val stringFormat: StringFormat,
  override val defaultValue: T?,
) : Serializer<T?> {
  /**
   * serializer(Type) looks up the KSerializer from the Java reflection type given at runtime.
   */
  private val serializer = serializer(typeOfT) as KSerializer<T?>

  override suspend fun readFrom(input: InputStream): T? {
    try {
      val jsonString = input.readBytes().decodeToString()

      // An empty file reads as null, and writeTo writes empty bytes for null, so null survives a
      // write and a read.
      if (jsonString.isEmpty()) return null
      return stringFormat.decodeFromString(
        deserializer = serializer,

        string = jsonString
      )
    } catch (e: SerializationException) {
      // The SerializationException is rethrown as CorruptionException, so DataStore reports text
      // that cannot be parsed as corrupted data.
      throw CorruptionException("Cannot read stored data", e)
    }
  }

  override suspend fun writeTo(t: T?, output: OutputStream) {
    output.write(
      (t?.let { stringFormat.encodeToString(serializer, it) } ?: "")
        .encodeToByteArray()
    )
  }
}
