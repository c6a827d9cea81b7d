// Stand-in for the remote-development transport info of one guest: its type, its guest, its install id and connection state.
package com.jetbrains.rd.platform.codeWithMe.u.K.K

import com.jetbrains.codeWithMe.m.V
import com.jetbrains.rd.platform.codeWithMe.u.K.N

class z(private val type: N, private val user: V, val installId: String) {
  /** The connection state: an F once the connection failed. */
  @Volatile var value: Any? = null

  fun u() = type
  fun m() = user
}
