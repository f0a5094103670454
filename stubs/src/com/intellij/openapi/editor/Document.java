// Stand-in for the IDE host API: editable text (of a file or a text field) that tells its listeners when it changes.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Java, so that `text`, `getText()` and `setText(..)` all work from Kotlin.
public class Document {
  // Registered in plugin.xml as `<editorFactoryDocumentListener implementation=…/>`: they hear of every document.
  private static final ExtensionPointName<DocumentListener> EDITOR_FACTORY_LISTENERS = new ExtensionPointName<>("com.intellij.editorFactoryDocumentListener");
  private volatile String text;
  private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

  public Document(CharSequence text) { this.text = text.toString(); }

  public String getText() { return text; }

  /** Replaces the whole text; listeners hear of it only when the text really changes. */
  public void setText(CharSequence text) {
    // No write action is needed here, unlike the IDE, where changing a document outside one fails.
    String value = text.toString();
    if (value.equals(this.text)) return;
    this.text = value;
    DocumentEvent event = new DocumentEvent(this);
    for (DocumentListener listener : listeners) listener.documentChanged(event);
    for (DocumentListener listener : EDITOR_FACTORY_LISTENERS.getExtensionList()) listener.documentChanged(event);
  }

  public void addDocumentListener(DocumentListener listener) { listeners.add(listener); }

  public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }
}
