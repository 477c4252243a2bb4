// Stand-in for Play Games' LeaderboardsClient (see Games).
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient
{
    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId));
    }

    /**
     * Only logs the submission and returns empty data; no score is recorded anywhere.
     */
    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        Log.i("Games", "submit " + leaderboardId + " " + score);
        return Tasks.forResult(new ScoreSubmissionData());
    }
}
