// Stand-in for the IDE host API: the items of a completion list.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertionContext

enum class AutoCompletionPolicy { NEVER_AUTOCOMPLETE }

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

abstract class LookupElement {
  abstract val lookupString: String
  open val `object`: Any get() = this

  /** Called once the item's text has replaced the typed prefix. */
  open fun handleInsert(context: InsertionContext) {}
}

class LookupElementBuilder private constructor(private val lookupObject: Any, override val lookupString: String) : LookupElement() {
  var typeText: String? = null
    private set
  private var insertHandler: InsertHandler<LookupElement>? = null

  override val `object`: Any get() = lookupObject

  fun withTypeText(text: String?) = apply { typeText = text }
  fun withInsertHandler(handler: InsertHandler<LookupElement>) = apply { insertHandler = handler }
  // Whether a single item is inserted without asking is the host's matter.
  fun withAutoCompletionPolicy(policy: AutoCompletionPolicy) = this

  override fun handleInsert(context: InsertionContext) {
    insertHandler?.handleInsert(context, this)
  }

  companion object {
    @JvmStatic fun create(lookupObject: Any, lookupString: String) = LookupElementBuilder(lookupObject, lookupString)
    @JvmStatic fun create(lookupString: String) = LookupElementBuilder(lookupString, lookupString)
  }
}
