// Stand-in for the host platform's Disposable: services that implement it are disposed when their container closes.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
