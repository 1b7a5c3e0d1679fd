/*
 * Holds mutable per-member state. Only name and avatarUrl are filled in by the list screen.
 */
package fr.weldenor.voicefamille

import org.webrtc.PeerConnection

data class PeerState(var name: String = "", var inVoice: Boolean = false, var pc: PeerConnection? = null, var makingOffer: Boolean = false, var polite: Boolean = false, var avatarUrl: String = "")
