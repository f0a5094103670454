// Stand-in for the IDE host API: the YAML tree (documents, mappings, key-values, sequences, scalars).
package org.jetbrains.yaml.psi

import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.tree.IElementType
import org.jetbrains.yaml.YAMLElementType
import org.jetbrains.yaml.YAMLElementTypes as N
import org.jetbrains.yaml.YAMLTokenTypes as T

abstract class YAMLPsiElement(type: IElementType) : PsiElementBase(type) {
  /** The column this node started at where it was parsed; copies keep it, so a formatter can move their lines. */
  internal var sourceColumn = -1

  override fun copyNode(): PsiElementBase = createYamlNode(elementType as YAMLElementType).also { it.sourceColumn = sourceColumn }

  /** Moves every line of this node after its first by the distance the node moved from its parsed column. */
  fun reindent() {
    val text = containingFile?.text ?: return
    val start = textRange.startOffset
    val delta = start - (text.lastIndexOf('\n', start - 1) + 1) - sourceColumn
    if (sourceColumn < 0 || delta == 0) return
    val leaves = ArrayList<LeafPsiElement>().also { collectLeaves(this, it) }
    for (i in 0 until leaves.size - 1) {
      if (leaves[i].elementType != T.EOL) continue
      val next = leaves[i + 1]
      when {
        next.elementType == T.INDENT -> next.leafText = " ".repeat(maxOf(0, next.leafText.length + delta))
        next.elementType != T.EOL && delta > 0 -> (next.parent as PsiElementBase).rawInsertBefore(LeafPsiElement(T.INDENT, " ".repeat(delta)), next)
      }
    }
  }

  private fun collectLeaves(e: PsiElementBase, out: MutableList<LeafPsiElement>) {
    if (e is LeafPsiElement) out += e else e.children.forEach { collectLeaves(it as PsiElementBase, out) }
  }
}

internal fun createYamlNode(type: YAMLElementType): YAMLPsiElement = when (type) {
  N.DOCUMENT -> YAMLDocument()
  N.MAPPING, N.HASH -> YAMLMapping(type)
  N.KEY_VALUE_PAIR -> YAMLKeyValue()
  N.SEQUENCE, N.ARRAY -> YAMLSequence(type)
  N.SEQUENCE_ITEM -> YAMLSequenceItem()
  else -> YAMLScalar(type)
}

class YAMLDocument internal constructor() : YAMLPsiElement(N.DOCUMENT) {
  val topLevelValue: YAMLValue? get() = children.firstNotNullOfOrNull { it as? YAMLValue }
}

abstract class YAMLValue(type: IElementType) : YAMLPsiElement(type)

/** Block (`key: v` lines) or flow (`{k: v}`) mapping. */
class YAMLMapping internal constructor(type: IElementType) : YAMLValue(type) {
  val keyValues: Collection<YAMLKeyValue> get() = children.filterIsInstance<YAMLKeyValue>()
}

class YAMLKeyValue internal constructor() : YAMLPsiElement(N.KEY_VALUE_PAIR) {
  /** The key token. */
  val key: com.intellij.psi.PsiElement? get() = children.firstOrNull { it.node.elementType == T.SCALAR_KEY }
  val keyText: String get() = key?.text?.let { unquote(it) } ?: ""
  val value: YAMLValue? get() = children.firstNotNullOfOrNull { it as? YAMLValue }
  val parentMapping: YAMLMapping? get() = parent as? YAMLMapping
}

/** Block (`- ` lines) or flow (`[a, b]`) sequence. */
class YAMLSequence internal constructor(type: IElementType) : YAMLValue(type) {
  val items: List<YAMLSequenceItem> get() = children.filterIsInstance<YAMLSequenceItem>()
}

class YAMLSequenceItem internal constructor() : YAMLPsiElement(N.SEQUENCE_ITEM) {
  val value: YAMLValue? get() = children.firstNotNullOfOrNull { it as? YAMLValue }
}

/** Plain, quoted or block (`|`, `>`) scalar. */
class YAMLScalar internal constructor(type: IElementType) : YAMLValue(type) {
  /** The value without quotes, escapes or block indentation. */
  val textValue: String get() = when (elementType) {
    // Lines are joined with single spaces, so an empty line inside a plain scalar gives two spaces
    // here, whereas YAML line folding turns that empty line into a line break.
    N.SCALAR_PLAIN_VALUE -> text.lines().joinToString(" ") { it.trim() }
    N.SCALAR_QUOTED_STRING -> unquote(text)
    else -> blockValue()
  }

  private fun blockValue(): String {
    val lines = text.lines()
    val header = lines.first().trim()
    val content = lines.drop(1).map { it.trimEnd('\r') }
    val indent = content.filter { it.isNotBlank() }.minOfOrNull { line -> line.length - line.trimStart(' ').length } ?: 0
    val stripped = content.map { if (it.length >= indent) it.substring(indent) else "" }
    val body = if (header.startsWith("|")) stripped.joinToString("\n")
      else stripped.fold("") { acc, line -> when { acc.isEmpty() -> line; line.isEmpty() -> "$acc\n"; acc.endsWith("\n") -> acc + line; else -> "$acc $line" } }
    return if (header.contains('-') || body.isEmpty()) body else "$body\n"
  }
}

internal fun unquote(s: String): String = when {
  s.length >= 2 && s.startsWith("'") && s.endsWith("'") -> s.substring(1, s.length - 1).replace("''", "'")
  s.length >= 2 && s.startsWith("\"") && s.endsWith("\"") -> buildString {
    var i = 1
    while (i < s.length - 1) {
      val c = s[i++]
      if (c != '\\' || i >= s.length - 1) { append(c); continue }
      // Only n, t, r, 0 and u escapes are decoded; any other escaped character is kept as itself,
      // so \b gives b and \x41 gives x41, whereas YAML's escape rules give a backspace and A.
      when (val e = s[i++]) {
        'n' -> append('\n'); 't' -> append('\t'); 'r' -> append('\r'); '0' -> append('\u0000')
        'u' -> { append(s.substring(i, minOf(i + 4, s.length - 1)).toIntOrNull(16)?.toChar() ?: 'u'); i += 4 }
        else -> append(e)
      }
    }
  }
  else -> s
}
