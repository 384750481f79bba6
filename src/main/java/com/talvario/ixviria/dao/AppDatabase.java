package com.talvario.ixviria.dao;

import androidx.room.RoomDatabase;

/**
 * The app's local database: the cached support categories, the active rewards and the answers of
 * an unfinished questionnaire. DwApplication.getAppDatabase builds it once with Room.
 */
public abstract class AppDatabase extends RoomDatabase {

    public static final String DATABASE_NAME = "ixviria-app.db";

    public abstract CategoryDao categoryDao();

    public abstract RewardDao rewardDao();

    public abstract UserAnswersDao userAnswersDao();
}
