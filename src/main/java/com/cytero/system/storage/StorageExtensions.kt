/*
 * Returns the stored value, or fetches, stores and returns a new one when it is null or doUpdate
 * returns true.
 */
package com.cytero.system.storage

suspend fun <T : Any> Storage<T>.getOrUpdate(
  doUpdate: (T) -> Boolean = { true }, fetcher: suspend () -> T
): T {
  val value = getOrNull()
  return if (value == null || doUpdate(value)) fetcher().also { update(it) }
  else value
}
