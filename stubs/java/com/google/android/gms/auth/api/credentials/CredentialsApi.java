// Stand-in for Google Play services (client API and the on-device host): the host keeps saved credentials in memory for the process.
package com.google.android.gms.auth.api.credentials;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public final class CredentialsApi {
    /** Action of the picker the host opens when several credentials are saved; its answer carries Credential.EXTRA_KEY. */
    static final String ACTION_PICKER = "com.google.android.gms.auth.api.credentials.PICKER";
    /** Picker intent extra: ArrayList of the saved Credentials to choose from. */
    static final String EXTRA_CREDENTIALS = "credentials";

    /** The host's store, one per application (so each app process, and each Robolectric test, starts empty). */
    private static final Map<Context, List<Credential>> STORE = new WeakHashMap<>();

    private static List<Credential> saved(GoogleApiClient client) {
        return STORE.computeIfAbsent(client.getContext().getApplicationContext(), k -> new ArrayList<>());
    }

    private static boolean connected(GoogleApiClient client) {
        return client != null && client.isConnected();
    }

    private static Status notConnected() {
        return new Status(CommonStatusCodes.ERROR, "client not connected");
    }

    private static Status ok() {
        return new Status(CommonStatusCodes.SUCCESS, "ok");
    }

    /** Keeps the credential, replacing one with the same id. */
    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        if (!connected(client)) {
            return new PendingResult<>(notConnected());
        }
        synchronized (STORE) {
            List<Credential> list = saved(client);
            list.removeIf(c -> Objects.equals(c.getId(), credential.getId()));
            list.add(credential);
        }
        return new PendingResult<>(ok());
    }

    /** The one saved credential; RESOLUTION_REQUIRED (a picker) when several are saved; ERROR when none. */
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        if (!connected(client)) {
            return new PendingResult<>(new CredentialRequestResult(notConnected(), null));
        }
        ArrayList<Credential> list;
        synchronized (STORE) {
            list = request.isPasswordLoginSupported() ? new ArrayList<>(saved(client)) : new ArrayList<>();
        }
        CredentialRequestResult result;
        if (list.size() == 1) {
            result = new CredentialRequestResult(ok(), list.get(0));
        } else if (list.isEmpty()) {
            result = new CredentialRequestResult(new Status(CommonStatusCodes.ERROR, "no saved credential"), null);
        } else {
            Intent picker = new Intent(ACTION_PICKER).putParcelableArrayListExtra(EXTRA_CREDENTIALS, list);
            result = new CredentialRequestResult(
                    new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "choose a credential", picker), null);
        }
        return new PendingResult<>(result);
    }

    /** Removes the saved credential with the same id; ERROR when there is none. */
    public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        if (!connected(client)) {
            return new PendingResult<>(notConnected());
        }
        boolean removed;
        synchronized (STORE) {
            removed = saved(client).removeIf(c -> Objects.equals(c.getId(), credential.getId()));
        }
        return new PendingResult<>(removed ? ok() : new Status(CommonStatusCodes.ERROR, "no such credential"));
    }

    public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
        return new PendingResult<>(connected(client) ? ok() : notConnected());
    }
}
