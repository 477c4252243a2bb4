// Stand-in for Google sign-in, a sign-in service these machines do not reach. There is no
// sign-in screen: whoever acts as it hands back a result intent that carries the player's
// account as the string extra "googleSignInAccount", or a failure as the int extra
// "googleSignInStatus" (a CommonStatusCodes value). The signed-in account is kept in the
// app's SharedPreferences, so that the next start of the app finds it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
    private static final String PREF_NAME = "com.google.android.gms.signin";
    private static final String KEY_ACCOUNT = "account";
    private static Context appContext;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String id = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null);
        return id == null ? null : new GoogleSignInAccount(id);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("googleSignInAccount");
        if (id == null) {
            int status = data == null ? CommonStatusCodes.CANCELED
                    : data.getIntExtra("googleSignInStatus", CommonStatusCodes.CANCELED);
            return Tasks.forException(new ApiException(new Status(status)));
        }
        // Needs getClient to have run first, since only getClient sets appContext.
        appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_ACCOUNT, id).commit();
        return Tasks.forResult(new GoogleSignInAccount(id));
    }
}
