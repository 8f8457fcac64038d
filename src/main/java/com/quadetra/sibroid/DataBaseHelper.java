/*
 * Opens the app's single SQLite file and builds its tables by running the statements of a bundled
 * SQL asset. createDatabase has to run before any table is read, because the version-1 onCreate
 * and onUpgrade callbacks do nothing. openDatabase only opens the file for writing.
 */
package com.quadetra.sibroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's one database file, shared by all screens and the service. Its tables come from
 * assets/schema.sql the first time createDatabase runs.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "sibroid.db";
    private static final String SCHEMA = "schema.sql";
    private final Context context;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /**
     * Creates the tables when the database file does not exist yet.
     */
    public void createDatabase() throws IOException {
        // Deciding by the file and not by its tables means an existing file is kept as it is, and
        // the asset never runs twice.
        if (context.getDatabasePath(DB_NAME).exists()) {
            return;
        }
        InputStream in = context.getAssets().open(SCHEMA);
        ByteArrayOutputStream schema = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            schema.write(buffer, 0, n);
        }
        in.close();
        // Opening for write creates the file, so the next call returns early at the existence
        // check.
        SQLiteDatabase db = getWritableDatabase();
        // execSQL runs one statement at a time, so the text is split at every semicolon. Blank
        // pieces, such as whatever follows the last semicolon, are skipped.
        for (String statement : schema.toString("UTF-8").split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    public void openDatabase() {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created by createDatabase.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
