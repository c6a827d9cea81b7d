// Stand-in for the remote-development wire over a transport that knows its guest.
package com.jetbrains.rd.platform.codeWithMe.u.u

import com.jetbrains.rd.platform.codeWithMe.u.K.K.z
import com.jetbrains.rd.platform.codeWithMe.u.r

class t(info: z) : r(info)
