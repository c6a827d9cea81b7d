// Stand-in for the host platform's list separator.
package com.intellij.openapi.ui.popup

class ListSeparator(val text: String? = null)
