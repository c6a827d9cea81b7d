// Stand-in for the session model's guest user (V) and lobby transport types (Y).
package com.jetbrains.codeWithMe.m

class V(val name: String, private val subject: String?) {
  fun n() = subject
}

enum class Y { Unknown, Peer2PeerQuic, TurnRelayQuic, WsRelay, DirectTcp }
