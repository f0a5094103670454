/*
 * Turns text with ANSI CSI escape sequences into styled runs for the log view.
 * parseStringWithAnsiCsi emits the text between sequences under the current state. It passes each
 * SGR sequence (final byte m) to applySgr, which folds its codes into a new AnsiSegment and
 * resolves extended colours through xterm256 and level. toLogEntry maps a segment to console text
 * attributes, and stripAnsiCsi removes every sequence so plain text can be matched.
 */
package com.intellij.kubernetes.logs

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

/**
 * One CSI sequence as ECMA-48 lays it out: ESC [, any parameter bytes, any intermediate bytes,
 * then exactly one final byte.
 */
private val CSI = Regex("\u001B\\[[\\x30-\\x3F]*[\\x20-\\x2F]*[\\x40-\\x7E]")

fun String.containsAnsiCsi(): Boolean = contains("\u001B[")

fun String.stripAnsiCsi(): String = replace(CSI, "")

class KubernetesAnsiParsingException(message: String) : Exception(message)

private val BASIC = intArrayOf(0x000000, 0xCD3131, 0x0DBC79, 0xE5E510, 0x2472C8, 0xBC3FBC, 0x11A8CD, 0xE5E5E5)
private val BRIGHT = intArrayOf(0x666666, 0xF14C4C, 0x23D18B, 0xF5F543, 0x3B8EEA, 0xD670D6, 0x29B8DB, 0xFFFFFF)

/** A run of text with the SGR state it is shown in. */
data class AnsiSegment(val text: String, val fg: Color?, val bg: Color?, val bold: Boolean, val italic: Boolean, val underline: Boolean) {
  fun toLogEntry(): LogEntry {
    val font = (if (bold) Font.BOLD else 0) or (if (italic) Font.ITALIC else 0)
    // Underline reuses the foreground as its effect colour, so the underline colour is null
    // whenever fg is.
    val attributes = TextAttributes(fg, bg, if (underline) fg else null, if (underline) EffectType.LINE_UNDERSCORE else null, font)
    return LogEntry(text, lazy { ConsoleViewContentType("KUBERNETES_LOG_ANSI", attributes) })
  }
}

/** Splits the text at its SGR sequences; other CSI sequences are dropped, a malformed one throws. */
fun String.parseStringWithAnsiCsi(): List<AnsiSegment> {
  val result = mutableListOf<AnsiSegment>()
  var state = AnsiSegment("", null, null, false, false, false)
  var position = 0
  while (true) {
    val start = indexOf("\u001B[", position)
    val text = if (start == -1) substring(position) else substring(position, start)
    if (text.isNotEmpty()) result += state.copy(text = text)
    if (start == -1) return result
    // An introducer that does not start a full sequence throws. For example, "a" ESC[1;31m "b"
    // yields "a" unstyled and "b" bold with fg BASIC[1].
    val match = CSI.matchAt(this, start) ?: throw KubernetesAnsiParsingException("Malformed escape sequence at $start in: $this")
    position = match.range.last + 1
    // The substring drops ESC [ and the final m, leaving e.g. "1;31"; a sequence with any other
    // final byte leaves the state unchanged.
    if (match.value.last() == 'm') state = applySgr(state, match.value.substring(2, match.value.length - 1))
  }
}

private fun applySgr(initial: AnsiSegment, parameters: String): AnsiSegment {
  // An empty parameter list, as in ESC[m, means reset. An empty or non-numeric parameter, such as
  // the middle one in "1;;3", throws.
  val codes = if (parameters.isEmpty()) listOf(0) else parameters.split(';').map {
    it.toIntOrNull() ?: throw KubernetesAnsiParsingException("Bad SGR parameter '$it'")
  }
  var s = initial
  var i = 0
  // Reads the 38/48 arguments after index i and moves i past them, so the loop's i++ lands on the
  // next code: 5;n consumes two, 2;r;g;b consumes four.
  fun color(): Color = when (codes.getOrNull(i + 1)) {
    5 -> codes.getOrNull(i + 2)?.let { i += 2; xterm256(it) }
    2 -> if (i + 4 < codes.size) Color(codes[i + 2], codes[i + 3], codes[i + 4]).also { i += 4 } else null
    else -> null
  } ?: throw KubernetesAnsiParsingException("Incomplete extended colour in '$parameters'")
  while (i < codes.size) {
    // Codes not listed here are ignored.
    when (val code = codes[i]) {
      0 -> s = AnsiSegment("", null, null, false, false, false)
      1 -> s = s.copy(bold = true)
      3 -> s = s.copy(italic = true)
      4 -> s = s.copy(underline = true)
      22 -> s = s.copy(bold = false)
      23 -> s = s.copy(italic = false)
      24 -> s = s.copy(underline = false)
      in 30..37 -> s = s.copy(fg = Color(BASIC[code - 30]))
      in 90..97 -> s = s.copy(fg = Color(BRIGHT[code - 90]))
      39 -> s = s.copy(fg = null)
      in 40..47 -> s = s.copy(bg = Color(BASIC[code - 40]))
      in 100..107 -> s = s.copy(bg = Color(BRIGHT[code - 100]))
      49 -> s = s.copy(bg = null)
      38 -> s = s.copy(fg = color())
      48 -> s = s.copy(bg = color())
    }
    i++
  }
  return s
}

/**
 * For the cube, n = 196 gives c = 180, so levels 5, 0, 0 and Color(255, 0, 0). For the greys, 232
 * gives 8 and 255 gives 238.
 */
private fun xterm256(n: Int): Color = when (n) {
  in 0..7 -> Color(BASIC[n])
  in 8..15 -> Color(BRIGHT[n - 8])
  in 16..231 -> (n - 16).let { c -> Color(level(c / 36), level(c / 6 % 6), level(c % 6)) }
  in 232..255 -> (8 + (n - 232) * 10).let { Color(it, it, it) }
  else -> throw KubernetesAnsiParsingException("Colour $n out of range")
}

private fun level(v: Int) = if (v == 0) 0 else 55 + v * 40
