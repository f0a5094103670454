// Stand-in for the IDE host API: a tree built from objects, with a search field that filters it.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The constructor builds the nodes under {@code root} from {@link #getChildren}, one {@link #createNode} per object.
 * Filtering keeps those very nodes: each node's full child list is remembered, and a search detaches the children
 * that neither match nor lead to a match, then re-attaches them when the text changes or is cleared. So the
 * nodes (and their check states) are never copied, and while filtered a node's children are just the shown ones.
 */
public abstract class FilteringTree<T extends DefaultMutableTreeNode, U> {
  private final JTree tree;
  private final T root;
  private final Map<T, List<T>> allChildren = new IdentityHashMap<>();

  protected FilteringTree(JTree tree, T root) {
    this.tree = tree;
    this.root = root;
    build(root);
    filter("");
  }

  public JTree getTree() {
    return tree;
  }

  public abstract Class<? extends T> getNodeClass();

  public abstract String getText(U object);

  public abstract Iterable<U> getChildren(U object);

  public abstract T createNode(U object);

  /** A search field whose text filters the tree as it is typed. */
  public SearchTextField installSearchField() {
    SearchTextField field = new SearchTextField();
    field.addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent e) { filter(field.getText()); }
      @Override public void removeUpdate(DocumentEvent e) { filter(field.getText()); }
      @Override public void changedUpdate(DocumentEvent e) { filter(field.getText()); }
    });
    return field;
  }

  @SuppressWarnings("unchecked")
  private void build(T node) {
    List<T> children = new ArrayList<>();
    for (U object : getChildren((U)node.getUserObject())) {
      T child = createNode(object);
      node.add(child);
      children.add(child);
      build(child);
    }
    allChildren.put(node, children);
  }

  /** Shows the nodes whose text contains {@code text} (ignoring case), their ancestors and everything under them. */
  private void filter(String text) {
    show(root, text.trim().toLowerCase(Locale.ROOT));
    if (tree.getModel() instanceof DefaultTreeModel model && model.getRoot() == root) model.reload();
    else tree.setModel(new DefaultTreeModel(root));
    for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
  }

  /** Re-attaches the children of {@code node} that are to be shown; returns whether the node itself is. */
  @SuppressWarnings("unchecked")
  private boolean show(T node, String query) {
    String text = query.isEmpty() ? null : getText((U)node.getUserObject());
    boolean matches = query.isEmpty() || (text != null && text.toLowerCase(Locale.ROOT).contains(query));
    List<T> shown = new ArrayList<>();
    for (T child : allChildren.getOrDefault(node, List.of())) {
      // Under a match everything is shown, so the children get an empty query.
      if (show(child, matches ? "" : query)) shown.add(child);
    }
    node.removeAllChildren();
    for (T child : shown) node.add(getNodeClass().cast(child));
    return matches || !shown.isEmpty();
  }
}
