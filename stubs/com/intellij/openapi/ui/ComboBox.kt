// Stand-in for the host platform's combo box.
package com.intellij.openapi.ui

import javax.swing.JComboBox

open class ComboBox<T>(items: Array<T>) : JComboBox<T>(items)
