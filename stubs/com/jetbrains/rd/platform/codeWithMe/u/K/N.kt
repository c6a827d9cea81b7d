// Stand-in for the remote-development transport types.
package com.jetbrains.rd.platform.codeWithMe.u.K

enum class N { Unknown, Peer2PeerQuic, TurnRelayQuic, WsRelay, DirectTcp }
