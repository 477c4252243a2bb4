// Stand-in for Play Games' AchievementsClient (see Games).
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient
{
    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    /**
     * Only logs the ID; nothing is unlocked anywhere.
     */
    public Task<Void> unlockImmediate(String id) {
        Log.i("Games", "unlock " + id);
        return Tasks.forResult(null);
    }
}
