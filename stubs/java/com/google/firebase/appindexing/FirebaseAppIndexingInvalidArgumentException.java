// Stand-in for Firebase App Indexing (not served): thrown or reported for an invalid argument.
package com.google.firebase.appindexing;

import com.google.firebase.FirebaseException;

public class FirebaseAppIndexingInvalidArgumentException extends FirebaseException {

    public FirebaseAppIndexingInvalidArgumentException(String message) {
        super(message);
    }
}
