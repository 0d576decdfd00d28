/*
 * Wraps a certificate and prints it as subject, issuer and serial, for example "CN=a / CN=b #12".
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/** The payload of a certificate mismatch: the signing certificate that matched none expected. */
public class CertificateEvent {
	final X509Certificate certificate;

	public CertificateEvent(X509Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public String toString() {
		return certificate.getSubjectX500Principal().getName() + " / " + certificate.getIssuerX500Principal().getName()
				+ " #" + certificate.getSerialNumber();
	}
}
