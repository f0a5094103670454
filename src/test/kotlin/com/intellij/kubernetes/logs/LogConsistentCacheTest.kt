/*
 * Checks the log cache's windowed reads, its consistent-range bookkeeping and its forwarding to
 * subscribers. The lines used carry an integer timestamp and a source compared by name.
 */
package com.intellij.kubernetes.logs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LogConsistentCacheTest {
  private data class Source(val name: String) : ILogSource {
    override fun compareTo(other: ILogSource): Int = name.compareTo((other as Source).name)
  }

  private data class Line(override val timestamp: Int, override val sourceObject: Source = Source("a")) : ILogItem<Source, Int> {
    /**
     * Orders by source first and timestamp second, so the lines of one source stay together in
     * time order.
     */
    override fun compareTo(other: ILogItem<Source, Int>): Int =
      compareValuesBy(this, other as Line, { it.sourceObject }, { it.timestamp })
  }

  /**
   * All lines come from source a, with timestamps taken from the range.
   */
  private fun cacheOf(range: IntRange) = LogConsistentCache<Int, Line, Source>().also { it += range.map { t -> Line(t) } }

  @Test
  fun `getLogsAround puts the match into a window of 250`() {
    val cache = cacheOf(0 until 1000)
    // The window holds 250 lines with 100 before the match, so 500 gives 400 up to 649.
    assertEquals((400 until 650).toList(), cache.getLogsAround(500).map { it.timestamp })
    // Near the end the window shifts back to stay full.
    assertEquals((750 until 1000).toList(), cache.getLogsAround(990).map { it.timestamp })
    // Past the last line: the tail.
    assertEquals((750 until 1000).toList(), cache.getLogsAround(5000).map { it.timestamp })
    // A timestamp before the first line gives the head, 0 up to 249.
    assertEquals((0 until 250).toList(), cache.getLogsAround(-5).map { it.timestamp })
  }

  @Test
  fun `takeLast gives the last 250 lines`() {
    assertEquals((750 until 1000).toList(), cacheOf(0 until 1000).takeLast().map { it.timestamp })
    // With fewer than 250 lines, every line is returned.
    assertEquals((0 until 30).toList(), cacheOf(0 until 30).takeLast().map { it.timestamp })
  }

  @Test
  fun `consistent range widens on relax and narrows back to the held lines`() {
    val cache = cacheOf(10..20)
    assertEquals(IdRange(10, 20), cache.consistentLogsRange)
    // Relaxing only widens: the lows and highs combine to 5 and 30, and a null bound leaves that
    // side unchanged.
    cache.relaxConsistentLogsRange(IdRange(5, 15))
    cache.relaxConsistentLogsRange(IdRange(null, 30))
    assertEquals(IdRange(5, 30), cache.consistentLogsRange)
    // Unrelaxing sets the range back to the first and last held timestamps, 10 and 20.
    cache.unrelaxConsistentLogsRangeByLogsArrayBounderies()
    assertEquals(IdRange(10, 20), cache.consistentLogsRange)
    cache.clear()
    assertEquals(IdRange.EMPTY<Int>(), cache.consistentLogsRange)
    // On an empty cache, unrelaxing leaves both bounds null, which differs from the EMPTY range
    // that clear sets.
    cache.unrelaxConsistentLogsRangeByLogsArrayBounderies()
    assertEquals(IdRange<Int>(null, null), cache.consistentLogsRange)
  }

  @Test
  fun `a subscribable cache hands what it takes to its subscribers`() {
    val perContainer = LogSubscribableConsistentCache<Int, Line, Source>()
    val merged = LogConsistentCache<Int, Line, Source>()
    perContainer.addSubscriber(merged)
    perContainer += listOf(Line(1), Line(2))
    merged += listOf(Line(0, Source("b")))
    // Forwarded lines and lines added directly share one ordering, with source a before b.
    assertEquals(listOf(Line(1), Line(2), Line(0, Source("b"))), merged.snapshot)
    // The range covers the timestamps of both sources, 0 up to 2.
    assertEquals(IdRange(0, 2), merged.consistentLogsRange)
    perContainer.removeSubscriber(merged)
    perContainer += listOf(Line(3))
    assertEquals(3, merged.size)
    assertEquals(3, perContainer.size)
  }
}
