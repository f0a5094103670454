// Stand-in for the IDE host API: the text, icon and state of an action where it is shown.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Keeps only text, description, icon, visibility and enabling, while the host's Presentation also
 * has a mnemonic and client properties.
 */
public final class Presentation implements Cloneable {
  private String text;
  private String description;
  private Icon icon;
  private boolean visible = true;
  private boolean enabled = true;

  public Presentation() {}

  public Presentation(String text) { this.text = text; }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isEnabledAndVisible() { return enabled && visible; }
  public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }

  @Override
  public Presentation clone() {
    try {
      return (Presentation)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
