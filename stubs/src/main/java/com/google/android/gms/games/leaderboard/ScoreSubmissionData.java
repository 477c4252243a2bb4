// Stand-in for Play Games' ScoreSubmissionData (see Games).
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData
{
}
