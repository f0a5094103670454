// Stand-in for the IDE host API: YAML token and node kinds.
package org.jetbrains.yaml

import com.intellij.psi.tree.IElementType

open class YAMLElementType(debugName: String) : IElementType(debugName)

/**
 * The YAML plugin also has tokens for anchors, aliases, tags and the `?` key indicator; this stub
 * has none of them.
 */
object YAMLTokenTypes {
  @JvmField val COMMENT = YAMLElementType("COMMENT")
  @JvmField val WHITESPACE = YAMLElementType("WHITESPACE")
  /** Spaces at the start of a line. */
  @JvmField val INDENT = YAMLElementType("INDENT")
  @JvmField val EOL = YAMLElementType("EOL")
  /** `---`, without its line break. */
  @JvmField val DOCUMENT_MARKER = YAMLElementType("DOCUMENT_MARKER")
  @JvmField val SCALAR_KEY = YAMLElementType("SCALAR_KEY")
  @JvmField val COLON = YAMLElementType("COLON")
  @JvmField val SEQUENCE_MARKER = YAMLElementType("SEQUENCE_MARKER")
  /** A plain scalar, or one line of a block scalar. */
  @JvmField val TEXT = YAMLElementType("TEXT")
  @JvmField val SCALAR_STRING = YAMLElementType("SCALAR_STRING")
  @JvmField val SCALAR_DSTRING = YAMLElementType("SCALAR_DSTRING")
  /** `|` block scalar header. */
  @JvmField val SCALAR_LIST = YAMLElementType("SCALAR_LIST")
  /** `>` block scalar header. */
  @JvmField val SCALAR_TEXT = YAMLElementType("SCALAR_TEXT")
  @JvmField val LBRACKET = YAMLElementType("LBRACKET")
  @JvmField val RBRACKET = YAMLElementType("RBRACKET")
  @JvmField val LBRACE = YAMLElementType("LBRACE")
  @JvmField val RBRACE = YAMLElementType("RBRACE")
  @JvmField val COMMA = YAMLElementType("COMMA")
}

/**
 * Nor are the plugin's anchor and alias nodes here.
 */
object YAMLElementTypes {
  @JvmField val DOCUMENT = YAMLElementType("DOCUMENT")
  @JvmField val MAPPING = YAMLElementType("MAPPING")
  @JvmField val HASH = YAMLElementType("HASH")
  @JvmField val KEY_VALUE_PAIR = YAMLElementType("KEY_VALUE_PAIR")
  @JvmField val SEQUENCE = YAMLElementType("SEQUENCE")
  @JvmField val ARRAY = YAMLElementType("ARRAY")
  @JvmField val SEQUENCE_ITEM = YAMLElementType("SEQUENCE_ITEM")
  @JvmField val SCALAR_PLAIN_VALUE = YAMLElementType("SCALAR_PLAIN_VALUE")
  @JvmField val SCALAR_QUOTED_STRING = YAMLElementType("SCALAR_QUOTED_STRING")
  @JvmField val SCALAR_LIST_VALUE = YAMLElementType("SCALAR_LIST_VALUE")
  @JvmField val SCALAR_TEXT_VALUE = YAMLElementType("SCALAR_TEXT_VALUE")
}
