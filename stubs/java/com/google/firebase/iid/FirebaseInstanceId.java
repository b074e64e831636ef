/*
 * Stand-in for the Firebase Instance ID SDK class com.google.firebase.iid.FirebaseInstanceId,
 * written for this project (it is not the vendor's code). It contacts no server: the id and the
 * token are random UUIDs made once per process, handed back through an already-completed Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    /**
     * Needs no FirebaseApp here; the SDK throws IllegalStateException before one is initialised.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Returns a Task that has already succeeded with this process's id and token. */
    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        };
        return Tasks.forResult(result);
    }
}
