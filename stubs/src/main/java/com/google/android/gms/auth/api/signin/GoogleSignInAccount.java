// Stand-in for Google sign-in's GoogleSignInAccount (see GoogleSignIn): the signed-in player.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }
}
