/*
 * Bundles one pending score with the callback that should hear its outcome, so a submission can
 * wait for a connection and still report back to its caller. Every field is final and set once in
 * the constructor, and the getters only read them back.
 */
package jp.co.jalnedor.planetarcade.sdk.model;

import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;

/**
 * A score held while the remote helper reconnects to the base app.
 */
public class ScoreObject {
    private final String mClientId;
    private final int mMainScore;
    private final int mSubScore;
    private final int mEntryLevel;
    private final OnScoreCallback mScoreCallback;

    public ScoreObject(String clientId, int mainScore, int subScore, int entryLevel, OnScoreCallback scoreCallback) {
        mClientId = clientId;
        mMainScore = mainScore;
        mSubScore = subScore;
        mEntryLevel = entryLevel;
        mScoreCallback = scoreCallback;
    }

    public String getClientId() {
        return mClientId;
    }

    public int getMainScore() {
        return mMainScore;
    }

    public int getSubScore() {
        return mSubScore;
    }

    public int getEntryLevel() {
        return mEntryLevel;
    }

    public OnScoreCallback getScoreCallback() {
        return mScoreCallback;
    }
}
