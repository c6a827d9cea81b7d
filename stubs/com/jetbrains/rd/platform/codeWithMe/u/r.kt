// Stand-in for the remote-development wire of one guest (r) and its failed connection state (F).
package com.jetbrains.rd.platform.codeWithMe.u

import com.jetbrains.rd.platform.codeWithMe.u.K.K.z

open class r(private val info: z) {
  fun u(): z = info
}

class F(val cause: Throwable)
