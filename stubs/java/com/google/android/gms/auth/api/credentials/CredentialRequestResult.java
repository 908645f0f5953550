// Stand-in for Google Play services (client API and the on-device host): answer to a credential request.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Status;

public final class CredentialRequestResult {
    private final Status status;
    private final Credential credential;

    CredentialRequestResult(Status status, Credential credential) {
        this.status = status;
        this.credential = credential;
    }

    public Status getStatus() {
        return status;
    }

    /** The one saved credential when the status is a success, else null. */
    public Credential getCredential() {
        return credential;
    }
}
