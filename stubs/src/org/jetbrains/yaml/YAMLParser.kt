// Stand-in for the IDE host API: a small lexer and parser of block YAML into a tree whose leaves give back the text exactly.
package org.jetbrains.yaml

import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.impl.source.tree.PsiCommentImpl
import org.jetbrains.yaml.YAMLElementTypes as N
import org.jetbrains.yaml.YAMLTokenTypes as T
import org.jetbrains.yaml.psi.YAMLPsiElement

internal class Tok(val type: YAMLElementType, val start: Int, val end: Int, val column: Int, val lineStart: Boolean, val blockText: Boolean) {
  val trivia: Boolean get() = type == T.EOL || type == T.INDENT || type == T.WHITESPACE || type == T.COMMENT
}

internal class YAMLLexer(private val text: String) {
  val toks = ArrayList<Tok>()
  private var lineBegin = 0
  private var flowDepth = 0
  private var lineOwner = 0
  private var blockOwner = -1

  private fun emit(type: YAMLElementType, start: Int, end: Int, blockText: Boolean = false) {
    if (end <= start) return
    val lineStart = type != T.INDENT && type != T.EOL && toks.lastOrNull()?.let { it.type == T.EOL || it.type == T.INDENT } ?: true
    toks += Tok(type, start, end, start - lineBegin, lineStart, blockText)
  }

  fun lex(): List<Tok> {
    var pos = 0
    while (pos < text.length) {
      lineBegin = pos
      val nl = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
      val end = if (nl > pos && text[nl - 1] == '\r') nl - 1 else nl
      var indent = pos
      while (indent < end && text[indent] == ' ') indent++
      if (blockOwner >= 0 && (indent == end || indent - pos > blockOwner)) {
        emit(T.INDENT, pos, indent)
        emit(T.TEXT, indent, end, blockText = true)
      } else {
        blockOwner = -1
        lexLine(pos, end)
      }
      if (nl < text.length) emit(T.EOL, end, nl + 1) else if (end < nl) emit(T.EOL, end, nl)
      pos = nl + 1
    }
    return toks
  }

  private fun isSpace(i: Int, end: Int) = i >= end || text[i] == ' ' || text[i] == '\t'

  private fun valuePosition(): Boolean = toks.lastOrNull { it.type != T.WHITESPACE }
    ?.let { it.start < lineBegin || it.type == T.INDENT || it.type == T.SEQUENCE_MARKER || it.type == T.COLON || it.type == T.DOCUMENT_MARKER } ?: true

  private fun lexLine(start: Int, end: Int) {
    var i = start
    while (i < end && text[i] == ' ') i++
    emit(T.INDENT, start, i)
    lineOwner = i - start
    if (i == start && text.startsWith("---", i) && isSpace(i + 3, end)) { flowDepth = 0; emit(T.DOCUMENT_MARKER, i, i + 3); i += 3 }
    while (i < end) {
      val c = text[i]
      val flow = flowDepth > 0
      // No `?` explicit-key indicator is lexed, so such a key reads as plain text, where the YAML
      // plugin has a token of its own for it.
      when {
        c == ' ' || c == '\t' -> { var j = i; while (j < end && (text[j] == ' ' || text[j] == '\t')) j++; emit(T.WHITESPACE, i, j); i = j }
        c == '#' && (i == start || isSpace(i - 1, end)) -> { emit(T.COMMENT, i, end); i = end }
        !flow && c == '-' && isSpace(i + 1, end) && valuePosition() -> { lineOwner = i - lineBegin; emit(T.SEQUENCE_MARKER, i, i + 1); i++ }
        c == '[' || c == '{' -> { flowDepth++; emit(if (c == '[') T.LBRACKET else T.LBRACE, i, i + 1); i++ }
        flow && (c == ']' || c == '}') -> { flowDepth--; emit(if (c == ']') T.RBRACKET else T.RBRACE, i, i + 1); i++ }
        flow && c == ',' -> { emit(T.COMMA, i, i + 1); i++ }
        !flow && (c == '|' || c == '>') && valuePosition() -> {
          var j = i + 1
          while (j < end && !isSpace(j, end)) j++
          emit(if (c == '|') T.SCALAR_LIST else T.SCALAR_TEXT, i, j)
          blockOwner = lineOwner
          i = j
        }
        // A quoted scalar stops at the end of its line here, even when it is not closed there,
        // though YAML lets quoted scalars run over several lines.
        c == '"' || c == '\'' -> {
          var j = i + 1
          while (j < end && (text[j] != c || c == '\'' && text.startsWith("''", j))) j += if (c == '"' && text[j] == '\\' || c == '\'' && text[j] == '\'') 2 else 1
          j = minOf(j + 1, end)
          var k = j
          while (k < end && text[k] == ' ') k++
          val key = k < end && text[k] == ':' && (isSpace(k + 1, end) || flow || text[k + 1] in ",]}")
          if (key) { lineOwner = i - lineBegin; emit(T.SCALAR_KEY, i, j) } else emit(if (c == '"') T.SCALAR_DSTRING else T.SCALAR_STRING, i, j)
          emit(T.WHITESPACE, j, k)
          if (key) { emit(T.COLON, k, k + 1); k++ }
          i = k
        }
        c == ':' -> { emit(T.COLON, i, i + 1); i++ }
        else -> i = plain(i, end, flow)
      }
    }
  }

  /**
   * Anchors (`&a`), aliases (`*a`) and tags (`!t`) are not told apart here and lex as plain TEXT,
   * unlike in the YAML plugin, which gives each its own token.
   */
  private fun plain(start: Int, end: Int, flow: Boolean): Int {
    var j = start
    while (j < end) {
      val c = text[j]
      if (c == ':' && (isSpace(j + 1, end) || flow && text[j + 1] in ",[]{}")) {
        var keyEnd = j
        while (keyEnd > start && text[keyEnd - 1] == ' ') keyEnd--
        lineOwner = start - lineBegin
        emit(T.SCALAR_KEY, start, keyEnd)
        emit(T.WHITESPACE, keyEnd, j)
        emit(T.COLON, j, j + 1)
        return j + 1
      }
      if (c == '#' && j > start && isSpace(j - 1, end)) break
      if (flow && c in ",[]{}") break
      j++
    }
    var textEnd = j
    while (textEnd > start && (text[textEnd - 1] == ' ' || text[textEnd - 1] == '\t')) textEnd--
    emit(T.TEXT, start, textEnd)
    return textEnd
  }
}

/** Parses the text into the children of a file: documents, and the line break after each document outside it. */
internal fun parseYaml(text: String, createNode: (YAMLElementType) -> YAMLPsiElement): List<PsiElementBase> {
  val toks = YAMLLexer(text).lex()
  val starts = toks.indices.filter { toks[it].type == T.DOCUMENT_MARKER }.toMutableList()
  if (starts.firstOrNull() != 0) starts.add(0, 0)
  val result = ArrayList<PsiElementBase>()
  for ((n, from) in starts.withIndex()) {
    val to = starts.getOrNull(n + 1) ?: toks.size
    if (from == to && toks.isNotEmpty()) continue
    val lastEol = to > from && toks[to - 1].type == T.EOL
    result += YAMLTreeParser(text, toks, from, if (lastEol) to - 1 else to, createNode).document()
    if (lastEol) result += leaf(text, toks[to - 1])
  }
  return result
}

private fun leaf(text: String, tok: Tok): PsiElementBase = text.substring(tok.start, tok.end).let {
  when (tok.type) {
    T.COMMENT -> PsiCommentImpl(tok.type, it)
    T.DOCUMENT_MARKER -> DocumentMarker(it)
    else -> LeafPsiElement(tok.type, it)
  }
}

/** `---`; deleting it also deletes the line break after it. */
private class DocumentMarker(text: String) : LeafPsiElement(T.DOCUMENT_MARKER, text) {
  override fun copyNode(): PsiElementBase = DocumentMarker(leafText)

  override fun delete() {
    nextSibling?.takeIf { it.node.elementType == T.EOL }?.delete()
    super.delete()
  }
}

private class YAMLTreeParser(
  val text: String, val toks: List<Tok>, val from: Int, val end: Int, val createNode: (YAMLElementType) -> YAMLPsiElement,
) {
  class Mark(val start: Int, val order: Int) {
    var end = -1
    lateinit var type: YAMLElementType
  }

  var pos = from
  val marks = ArrayList<Mark>()
  var order = 0

  fun mark() = Mark(pos, order++)

  fun Mark.done(type: YAMLElementType) {
    var e = pos
    while (e > start && toks[e - 1].trivia) e--
    if (e == start) return
    this.end = e
    this.type = type
    marks += this
  }

  fun at(type: YAMLElementType) = pos < end && toks[pos].type == type

  /** Next non-trivia token index, and whether a line break lies before it. */
  fun peek(): Pair<Int, Boolean> {
    var j = pos
    var crossed = false
    while (j < end && toks[j].trivia) { if (toks[j].type == T.EOL) crossed = true; j++ }
    return j to crossed
  }

  fun skipTrivia() { pos = peek().first }

  fun isValueStart(t: Tok) = t.type in VALUE_STARTS

  fun document(): PsiElementBase {
    if (at(T.DOCUMENT_MARKER)) pos++
    skipTrivia()
    while (pos < end) {
      if (!(isValueStart(toks[pos]) && value(-1))) pos++
      skipTrivia()
    }
    val doc = createNode(N.DOCUMENT)
    val stack = ArrayList<Pair<PsiElementBase, Int>>().apply { add(doc to end) }
    val sorted = marks.sortedWith(compareBy<Mark>({ it.start }, { -it.end }, { it.order }))
    var m = 0
    for (i in from until end) {
      while (stack.last().second <= i) stack.removeAt(stack.size - 1)
      while (m < sorted.size && sorted[m].start == i) {
        val node = createNode(sorted[m].type)
        node.sourceColumn = toks[i].column
        stack.last().first.rawAppend(node)
        stack += node to sorted[m].end
        m++
      }
      stack.last().first.rawAppend(leaf(text, toks[i]))
    }
    return doc
  }

  /** Parses the value at pos (a non-trivia token); [parentCol] is the column of the owning key or item. */
  fun value(parentCol: Int): Boolean {
    val t = toks[pos]
    when (t.type) {
      T.SEQUENCE_MARKER -> blockSequence(t.column)
      T.SCALAR_KEY -> blockMapping(t.column)
      T.LBRACKET -> flowSequence()
      T.LBRACE -> flowMapping()
      T.SCALAR_LIST, T.SCALAR_TEXT -> blockScalar()
      T.TEXT, T.SCALAR_STRING, T.SCALAR_DSTRING -> scalar(parentCol)
      else -> return false
    }
    return true
  }

  fun blockMapping(col: Int) {
    val m = mark()
    while (true) {
      keyValue(col)
      val (j, _) = peek()
      if (j < end && toks[j].type == T.SCALAR_KEY && toks[j].column == col && toks[j].lineStart) pos = j else break
    }
    m.done(N.MAPPING)
  }

  fun keyValue(col: Int) {
    val kv = mark()
    pos++
    if (at(T.WHITESPACE)) pos++
    if (at(T.COLON)) pos++
    val (j, crossed) = peek()
    if (j < end && isValueStart(toks[j]) && (!crossed || toks[j].column > col || toks[j].column == col && toks[j].type == T.SEQUENCE_MARKER)) {
      pos = j
      value(col)
    }
    kv.done(N.KEY_VALUE_PAIR)
  }

  fun blockSequence(col: Int) {
    val s = mark()
    while (true) {
      val item = mark()
      pos++
      val (j, crossed) = peek()
      if (j < end && isValueStart(toks[j]) && (!crossed || toks[j].column > col)) {
        pos = j
        value(col)
      }
      item.done(N.SEQUENCE_ITEM)
      val (k, _) = peek()
      if (k < end && toks[k].type == T.SEQUENCE_MARKER && toks[k].column == col && toks[k].lineStart) pos = k else break
    }
    s.done(N.SEQUENCE)
  }

  fun scalar(parentCol: Int) {
    val m = mark()
    val type = toks[pos].type
    pos++
    while (type == T.TEXT) {
      var k = pos
      var crossed = false
      while (k < end && toks[k].type.let { it == T.EOL || it == T.INDENT || it == T.WHITESPACE }) { if (toks[k].type == T.EOL) crossed = true; k++ }
      if (crossed && k < end && toks[k].type == T.TEXT && toks[k].lineStart && toks[k].column > parentCol) pos = k + 1 else break
    }
    m.done(if (type == T.TEXT) N.SCALAR_PLAIN_VALUE else N.SCALAR_QUOTED_STRING)
  }

  fun blockScalar() {
    val m = mark()
    val type = if (toks[pos].type == T.SCALAR_LIST) N.SCALAR_LIST_VALUE else N.SCALAR_TEXT_VALUE
    pos++
    while (true) {
      val (j, _) = peek()
      if (j < end && toks[j].blockText) pos = j + 1 else break
    }
    m.done(type)
  }

  fun flowSequence() {
    val m = mark()
    pos++
    while (true) {
      skipTrivia()
      if (pos >= end) break
      when (toks[pos].type) {
        T.RBRACKET -> { pos++; break }
        T.COMMA, T.RBRACE, T.COLON -> pos++
        else -> {
          val item = mark()
          if (!flowValue()) pos++
          item.done(N.SEQUENCE_ITEM)
        }
      }
    }
    m.done(N.ARRAY)
  }

  fun flowMapping() {
    val m = mark()
    pos++
    while (true) {
      skipTrivia()
      if (pos >= end) break
      when (toks[pos].type) {
        T.RBRACE -> { pos++; break }
        T.COMMA, T.RBRACKET, T.COLON -> pos++
        T.SCALAR_KEY -> flowPair()
        else -> if (!flowValue()) pos++
      }
    }
    m.done(N.HASH)
  }

  fun flowPair() {
    val kv = mark()
    pos++
    skipTrivia()
    if (at(T.COLON)) pos++
    val (j, _) = peek()
    if (j < end && toks[j].type != T.SCALAR_KEY && isValueStart(toks[j])) { pos = j; flowValue() }
    kv.done(N.KEY_VALUE_PAIR)
  }

  fun flowValue(): Boolean {
    when (toks[pos].type) {
      T.LBRACKET -> flowSequence()
      T.LBRACE -> flowMapping()
      T.TEXT, T.SCALAR_STRING, T.SCALAR_DSTRING -> { val m = mark(); pos++; m.done(if (toks[pos - 1].type == T.TEXT) N.SCALAR_PLAIN_VALUE else N.SCALAR_QUOTED_STRING) }
      T.SCALAR_KEY -> { val m = mark(); flowPair(); m.done(N.HASH) }
      else -> return false
    }
    return true
  }

  companion object {
    val VALUE_STARTS = setOf(T.SEQUENCE_MARKER, T.SCALAR_KEY, T.LBRACKET, T.LBRACE, T.SCALAR_LIST, T.SCALAR_TEXT, T.TEXT, T.SCALAR_STRING, T.SCALAR_DSTRING)
  }
}
