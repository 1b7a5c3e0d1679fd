// Stand-in for the WebRTC types that the app names: the real library runs on devices only.
package org.webrtc

class SessionDescription(val type: Type, val description: String) { enum class Type { OFFER, ANSWER; fun canonicalForm() = name.lowercase() } }
class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)
interface SdpObserver { fun onCreateSuccess(desc: SessionDescription); fun onSetSuccess(); fun onCreateFailure(error: String); fun onSetFailure(error: String) }
class PeerConnection
