/*
 * Declares an ordered store of comparable items that can be sliced by value or by index, trimmed
 * at either end, merged with collections or other stores, and copied as a snapshot.
 */
package com.intellij.kubernetes.logs

interface SliceableStorageSet<T: Comparable<T>> {

  val size: Int

  fun add(value: T): Boolean

  fun subSet(from: T, to: T): List<T>

  fun sliceFrom(from: T, size: Int): List<T>

  fun sliceBetween(from: Int, to: Int): List<T>

  fun snapshot(): List<T>

  fun firstOrNull(): T?

  fun lastOrNull(): T?

  fun lowerBound(predicate: (T) -> Boolean): Int

  fun dropFirst(n: Int): Boolean

  fun dropLast(n: Int): Boolean

  fun clear()

  operator fun plusAssign(newLogs: Collection<T>)

  operator fun plusAssign(newLogs: SliceableStorageSet<T>)
}
