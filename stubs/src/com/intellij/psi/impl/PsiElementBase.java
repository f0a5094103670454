// Stand-in for the IDE host API: the tree behind code-model elements (ordered children, text from the leaves, edits on copies).
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

// Java, so that Kotlin callers get platform types from the navigation getters, as with the real host.
public abstract class PsiElementBase implements PsiElement {
  private final IElementType elementType;
  private PsiElementBase parentNode;
  private final List<PsiElementBase> nodes = new ArrayList<>();

  protected PsiElementBase(IElementType elementType) { this.elementType = elementType; }

  public IElementType getElementType() { return elementType; }

  /** The children as stored; a file may parse first. */
  protected List<PsiElementBase> kids() { return nodes; }

  /** Called before a file hands out its children or text; a file may parse again there. */
  protected void beforeRead() {}

  /** Called on the file after every edit under it. */
  protected void treeChanged() {}

  /** A copy of this node alone; {@link #deepCopy} adds copies of the children. */
  protected abstract PsiElementBase copyNode();

  @Override public PsiElement getParent() { return parentNode; }
  @Override public PsiElement[] getChildren() { beforeRead(); return kids().toArray(new PsiElement[0]); }
  @Override public PsiElement getFirstChild() { beforeRead(); List<PsiElementBase> k = kids(); return k.isEmpty() ? null : k.get(0); }
  @Override public PsiElement getLastChild() { beforeRead(); List<PsiElementBase> k = kids(); return k.isEmpty() ? null : k.get(k.size() - 1); }

  @Override public PsiElement getNextSibling() {
    if (parentNode == null) return null;
    List<PsiElementBase> s = parentNode.kids();
    int i = s.indexOf(this);
    return i + 1 < s.size() ? s.get(i + 1) : null;
  }

  @Override public PsiElement getPrevSibling() {
    if (parentNode == null) return null;
    List<PsiElementBase> s = parentNode.kids();
    int i = s.indexOf(this);
    return i > 0 ? s.get(i - 1) : null;
  }

  @Override public String getText() { beforeRead(); return leafText(); }

  protected final String leafText() {
    StringBuilder out = new StringBuilder();
    appendLeaves(out);
    return out.toString();
  }

  protected void appendLeaves(StringBuilder out) { for (PsiElementBase kid : kids()) kid.appendLeaves(out); }

  @Override public int getTextLength() { return getText().length(); }

  @Override public TextRange getTextRange() {
    int start = startOffset();
    return new TextRange(start, start + getTextLength());
  }

  private int startOffset() {
    if (parentNode == null) return 0;
    int offset = parentNode.startOffset();
    for (PsiElementBase sibling : parentNode.kids()) {
      if (sibling == this) break;
      offset += sibling.getTextLength();
    }
    return offset;
  }

  @Override public ASTNode getNode() { return new ASTNode(this, elementType); }

  /**
   * A detached element that is not a file gives null here; the host's PsiElementBase throws
   * PsiInvalidElementAccessException instead.
   */
  @Override public PsiFile getContainingFile() {
    if (this instanceof PsiFile) return (PsiFile) this;
    return parentNode == null ? null : parentNode.getContainingFile();
  }

  @Override public Project getProject() {
    PsiFile file = getContainingFile();
    if (file == null) throw new IllegalStateException(this + " is in no file");
    return file.getProject();
  }

  public PsiElementBase deepCopy() {
    PsiElementBase copy = copyNode();
    for (PsiElementBase kid : kids()) copy.insert(copy.nodes.size(), kid.deepCopy());
    return copy;
  }

  private PsiElementBase insert(int index, PsiElementBase child) {
    child.parentNode = this;
    nodes.add(index, child);
    return child;
  }

  /** Structural edits without copying, for parsers and formatters; callers report the change themselves. */
  public void rawSetChildren(List<? extends PsiElementBase> children) {
    for (PsiElementBase node : nodes) node.parentNode = null;
    nodes.clear();
    for (PsiElementBase child : children) insert(nodes.size(), child);
  }

  public void rawAppend(PsiElementBase child) { insert(nodes.size(), child); }

  public void rawInsertBefore(PsiElementBase child, PsiElementBase anchor) { insert(nodes.indexOf(anchor), child); }

  private static void changed(PsiFile file) {
    if (file instanceof PsiElementBase) ((PsiElementBase) file).treeChanged();
  }

  @Override public PsiElement add(PsiElement element) {
    List<PsiElementBase> k = kids();
    return addAfter(element, k.isEmpty() ? null : k.get(k.size() - 1));
  }

  @Override public PsiElement addAfter(PsiElement element, PsiElement anchor) {
    kids();
    PsiElementBase copy = insert(anchor == null ? 0 : nodes.indexOf(anchor) + 1, ((PsiElementBase) element).deepCopy());
    changed(getContainingFile());
    return copy;
  }

  @Override public PsiElement addRange(PsiElement first, PsiElement last) {
    PsiElementBase from = (PsiElementBase) first;
    List<PsiElementBase> siblings = from.parentNode == null ? List.of(from) : from.parentNode.kids();
    List<PsiElementBase> range = new ArrayList<>(siblings.subList(siblings.indexOf(from), siblings.indexOf((PsiElementBase) last) + 1));
    kids();
    PsiElementBase firstCopy = null;
    for (PsiElementBase e : range) {
      PsiElementBase copy = insert(nodes.size(), e.deepCopy());
      if (firstCopy == null) firstCopy = copy;
    }
    changed(getContainingFile());
    return firstCopy;
  }

  @Override public PsiElement replace(PsiElement element) {
    PsiElementBase parent = parentNode;
    if (parent == null) throw new IllegalStateException(this + " has no parent");
    PsiFile file = getContainingFile();
    int index = parent.nodes.indexOf(this);
    parent.nodes.remove(index);
    parentNode = null;
    PsiElementBase copy = parent.insert(index, ((PsiElementBase) element).deepCopy());
    changed(file);
    return copy;
  }

  @Override public void delete() {
    PsiElementBase parent = parentNode;
    if (parent == null) return;
    PsiFile file = getContainingFile();
    parent.nodes.remove(this);
    parentNode = null;
    changed(file);
  }

  @Override public String toString() { return getClass().getSimpleName() + "(" + elementType + ")"; }
}
