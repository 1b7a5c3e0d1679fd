/*
 * Implements SdpObserver with empty callbacks, so subclasses override only the ones they need.
 * Failures are silently dropped unless a subclass overrides them.
 */
package fr.weldenor.voicefamille

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SimpleSdpObserver : SdpObserver { override fun onCreateSuccess(desc: SessionDescription) = Unit; override fun onSetSuccess() = Unit; override fun onCreateFailure(error: String) {} ; override fun onSetFailure(error: String) {} }
