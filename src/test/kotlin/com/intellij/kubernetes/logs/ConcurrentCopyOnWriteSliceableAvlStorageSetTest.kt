/*
 * Checks the sorted set used for log storage. Covered are ordering and duplicate refusal on add,
 * range and slice queries, dropping from either end, and isolation between a set and its copy.
 * Each test builds a small integer set and compares whole snapshots.
 */
package com.intellij.kubernetes.logs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConcurrentCopyOnWriteSliceableAvlStorageSetTest {
  /**
   * Builds a set by adding all values in a single += call.
   */
  private fun setOf(values: Iterable<Int>) = ConcurrentCopyOnWriteSliceableAvlStorageSet<Int>().also { it += values.toList() }

  @Test
  fun `keeps values sorted and drops duplicates`() {
    val set = ConcurrentCopyOnWriteSliceableAvlStorageSet<Int>()
    listOf(5, 1, 9, 3, 7, 2, 8).forEach { assertTrue(set.add(it)) }
    // A duplicate is refused with false and leaves the size at 7.
    assertFalse(set.add(3))
    assertEquals(listOf(1, 2, 3, 5, 7, 8, 9), set.snapshot())
    assertEquals(7, set.size)
    assertEquals(1, set.firstOrNull())
    assertEquals(9, set.lastOrNull())
    // subSet takes its lower bound inclusive and its upper bound exclusive: 3, 5 and 7, but not 8.
    assertEquals(listOf(3, 5, 7), set.subSet(3, 8))
    // sliceFrom starts at the first value not below 6, which is 7, and takes 2 values.
    assertEquals(listOf(7, 8), set.sliceFrom(6, 2))
  }

  @Test
  fun `stays ordered after many ascending inserts`() {
    // Ascending inserts are the hard case for keeping a tree balanced; 1000 of them must still
    // give full order.
    val set = setOf(0 until 1000)
    assertEquals((0 until 1000).toList(), set.snapshot())
    assertEquals((500 until 510).toList(), set.sliceBetween(500, 510))
  }

  @Test
  fun `sliceBetween clamps to the set`() {
    val set = setOf(0 until 10)
    // The slice is half-open and clamped to the set; equal bounds, or bounds wholly past the end,
    // give an empty list.
    assertEquals(listOf(0, 1, 2, 3), set.sliceBetween(-3, 4))
    assertEquals(listOf(8, 9), set.sliceBetween(8, 20))
    assertEquals(emptyList<Int>(), set.sliceBetween(6, 6))
    assertEquals(emptyList<Int>(), set.sliceBetween(12, 20))
  }

  @Test
  fun `lowerBound finds the first match or -1`() {
    val set = setOf((0 until 20).map { it * 2 })
    // Returns the index of the first element matching the predicate. The values are 0, 2, …, 38,
    // and 10 at index 5 is the first one at least 9; with no match the result is -1.
    assertEquals(5, set.lowerBound { it >= 9 })
    assertEquals(0, set.lowerBound { it >= -1 })
    assertEquals(-1, set.lowerBound { it > 100 })
  }

  @Test
  fun `dropFirst and dropLast remove from the ends`() {
    val set = setOf(0 until 10)
    // Each drop returns whether anything was removed. Dropping 0 removes nothing, and dropping 100
    // of the 5 remaining values empties the set and returns true.
    assertTrue(set.dropFirst(3))
    assertTrue(set.dropLast(2))
    assertEquals((3 until 8).toList(), set.snapshot())
    assertFalse(set.dropFirst(0))
    assertTrue(set.dropLast(100))
    assertEquals(0, set.size)
    assertFalse(set.dropFirst(1))
  }

  @Test
  fun `a copy is isolated from later writes on either side`() {
    val original = setOf(listOf(1, 2, 3))
    // The constructor copies an existing set. Later writes on either side stay invisible to the
    // other and to a snapshot taken earlier.
    val copy = ConcurrentCopyOnWriteSliceableAvlStorageSet(original)
    val before = original.snapshot()
    original.add(4)
    copy.dropFirst(1)
    assertEquals(listOf(1, 2, 3), before)
    assertEquals(listOf(1, 2, 3, 4), original.snapshot())
    assertEquals(listOf(2, 3), copy.snapshot())
  }
}
