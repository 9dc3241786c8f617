/*
 * Stand-in for the host's https settings of a request, which no registry serves.
 */
package com.xpolog.plugins.common.interfaces.services.http;

public class XpoLogHttpSecureConnectionParams {
    private boolean validateCertificateChain = true;

    public boolean isValidateCertificateChain() {
        return validateCertificateChain;
    }

    public void setValidateCertificateChain(boolean validateCertificateChain) {
        this.validateCertificateChain = validateCertificateChain;
    }
}
