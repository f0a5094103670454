// Stand-in for the IDE host API: a text field with a "…" button that opens the file chooser (Java, so `text` reads as a platform type and takes null).
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBTextField;

import javax.swing.JButton;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.event.ActionListener;

public class TextFieldWithBrowseButton extends JPanel {
  private final JBTextField textField = new JBTextField();
  private final JButton button = new JButton("\u2026");

  /**
   * The parent disposable is ignored in this stub; IntelliJ ties the component's lifetime to it.
   */
  public TextFieldWithBrowseButton(ActionListener listener, Disposable parent) {
    super(new BorderLayout(4, 0));
    add(textField, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
    if (listener != null) button.addActionListener(listener);
  }

  public JBTextField getTextField() { return textField; }

  public String getText() { return textField.getText(); }

  public void setText(String text) { textField.setText(text); }

  /** The button opens the chooser; the chosen file's path goes into the field. */
  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) {
    button.addActionListener(e -> {
      VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, null);
      if (files.length > 0) setText(files[0].getPath());
    });
  }
}
