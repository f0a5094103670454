// Stand-in for the IDE host API: the host's combo box (a plain JComboBox).
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model)
