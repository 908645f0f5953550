/*
 * Bridges native code to the Google Play services Credentials API for saving, reading and deleting
 * password credentials and for turning off auto sign-in. connect() builds one shared
 * GoogleApiClient and reports through onInitializationFinished whether it connected.
 * saveCredentials and readCredentials then send requests whose outcomes come back through
 * onSaveResult and onReadResult. When the service needs the user to confirm, it opens a resolution
 * screen, and the host activity must pass that screen's result to the static onActivityResult,
 * which finishes the report. Every report carries the one native pointer set by setListener.
 */
package com.dalnozo.SmartLock;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.dalnozo.logger.Logger;

@SuppressWarnings("unused")
public class SmartLock {
    private static final int RC_SIGN_IN = 1;

    /**
     * Static, so the client is shared by every SmartLock instance and by the static
     * onActivityResult path, and connect() on any instance replaces it.
     */
    private static GoogleApiClient mClient = null;
    private Activity mActivity = null;
    /**
     * Native handle passed back unchanged in every native callback. It is static, so the last
     * setListener call on any instance wins, and it stays 0 until one is made.
     */
    private static long mListenerPtr = 0;

    private SmartLock(Activity activity) {
        mActivity = activity;
    }

    public static SmartLock create(Activity activity) {
        return new SmartLock(activity);
    }

    public void setListener(long lptr) {
        mListenerPtr = lptr;
    }

    // Request code for reading the credential data.
    private static final int RC_CREDENTIALS_READ = 22344;
    // Request code for the save activity.
    private static final int RC_CREDENTIALS_SAVE = 38723;

    /**
     * Connecting is asynchronous: the method returns at once, and the outcome arrives later
     * through onConnected or onConnectionFailed, which call onInitializationFinished with true or
     * false.
     */
    public void connect(){

        // the client of an earlier call is let go before it is replaced
        if (mClient != null)
            mClient.disconnect();
        mClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Auth.CREDENTIALS_API)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                Logger.str("Connected to GoogleApiClient!");
                                onInitializationFinished(mListenerPtr, true);
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                                // A suspension is only logged, and no native callback is made for
                                // it.
                                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Logger.str("[E] Connection lost.  Cause: Network Lost.");
                                } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Logger.str("[E] Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        onInitializationFinished(mListenerPtr, false);
                    }
                }
                )
                .build();
        mClient.connect();
    }

    /**
     * The host activity must call this for results of the screens opened in saveCredentials and
     * readCredentials; any other request code is ignored. A read that returns RESULT_OK takes the
     * credential from the intent extra under Credential.EXTRA_KEY and passes on its id and
     * password. Any other read result reports failure with null id and password.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.str("SmartLock::onActivityResult()");
        if (requestCode == RC_CREDENTIALS_READ) {
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                onReadResult(mListenerPtr, true, credential.getId(), credential.getPassword());
            }
            else {
                onReadResult(mListenerPtr, false, null, null);
            }
        }
        else if (requestCode == RC_CREDENTIALS_SAVE) {
            // The save outcome is simply whether the user accepted the confirmation screen.
            onSaveResult(mListenerPtr, (resultCode == Activity.RESULT_OK));
        }
    }

    /**
     * Reports failure at once if connect() has never run. Otherwise the result arrives later
     * through onSaveResult, either from the callback below or, after a confirmation screen, from
     * onActivityResult.
     */
    void saveCredentials(String id, String password) {
        if (mClient == null) {
            onSaveResult(mListenerPtr, false);
            return;
        }
        Credential credential =
                new Credential.Builder(id)
                        .setPassword(password)
                        .build();

        Auth.CredentialsApi.save(mClient, credential).setResultCallback(
            new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        onSaveResult(mListenerPtr, true);
                    } else {
                        // Prompt the user to confirm saving the credential.
                        if (status.hasResolution()) {
                            try {
                                // When this succeeds, no onSaveResult call is made here, because
                                // the outcome is delivered later through onActivityResult with
                                // RC_CREDENTIALS_SAVE.
                                status.startResolutionForResult(mActivity, RC_CREDENTIALS_SAVE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                                onSaveResult(mListenerPtr, false);
                            }
                        } else {
                            onSaveResult(mListenerPtr, false);
                        }
                    }
                }
            }
        );
    }

    /**
     * Asks for a stored password credential. A direct success passes on its id and password.
     * RESOLUTION_REQUIRED opens a picker whose outcome comes through onActivityResult with
     * RC_CREDENTIALS_READ. Any other status, or a failure to open the picker, reports false with
     * null id and password.
     */
    void readCredentials() {
        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();
        Auth.CredentialsApi.request(mClient, credentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(@NonNull CredentialRequestResult credentialRequestResult) {
                Status status = credentialRequestResult.getStatus();
                if (status.isSuccess()) {
                    Credential credential = credentialRequestResult.getCredential();
                    onReadResult(mListenerPtr, true, credential.getId(), credential.getPassword());
                }
                else {
                    if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            status.startResolutionForResult(mActivity, RC_CREDENTIALS_READ);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            onReadResult(mListenerPtr, false, null, null);
                        }
                    }
                    else {
                        onReadResult(mListenerPtr, false, null, null);
                    }
                }
            }
        });
    }

    /**
     * Asks the Credentials API to stop signing the user in automatically; no result is awaited or
     * reported.
     */
    void disable() {
        Auth.CredentialsApi.disableAutoSignIn(mClient);
    }

    /**
     * The id and password only identify which saved entry to delete. The result is logged whatever
     * its status, and nothing is reported to native code.
     */
    void deleteCredentials(String id, String password) {
        Credential credential =
                new Credential.Builder(id)
                        .setPassword(password)
                        .build();
        Auth.CredentialsApi.delete(mClient, credential).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Logger.str("Credentials deleted");
                    }
                });
    }


    /**
     * Implemented in native code; each is passed the pointer stored by setListener.
     */
    static native void onSaveResult(long ptr, boolean success);
    static native void onReadResult(long ptr, boolean success, String id, String password);
    static native void onInitializationFinished(long ptr, boolean result);
}
