// Stand-in for the session model's user.
package com.jetbrains.codeWithMe.model

class RdClientId(val clientIdValue: String)

class RdUserModel(val userId: RdClientId, val name: String)
