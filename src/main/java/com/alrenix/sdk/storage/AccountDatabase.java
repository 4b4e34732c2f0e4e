/*
 * SQLite storage for enrolled accounts in a single accounts table, created on first open and
 * reached through one shared helper instance. Lookups build Account objects from a cursor over a
 * fixed list of ten columns, ordered newest enrolled_at first. Inserts take
 * Account.toContentValues. The table has no key or unique constraint, so one user can have several
 * rows. The upgrade and downgrade hooks leave the schema unchanged.
 */
package com.alrenix.sdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alrenix.sdk.model.Account;

import java.util.ArrayList;
import java.util.List;

public class AccountDatabase extends SQLiteOpenHelper {
    private static final String TAG          = AccountDatabase.class.getSimpleName();
    private static final int    DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "com_alrenix_sdk.sqlite";

    private static AccountDatabase instance;

    private AccountDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper on the first call and returns that same object afterwards. The Context
     * passed first is the one kept, and later Context arguments are ignored.
     */
    public static AccountDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new AccountDatabase(ctx);
        }
        return instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * IF NOT EXISTS makes the statement do nothing when the table already exists. An SQLException
     * is printed and swallowed, so onCreate still returns normally.
     */
    private void createTables(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS accounts ("
                    + "allowed_factors TEXT,"
                    + "device_id TEXT,"
                    + "encrypted_dt_totp TEXT,"
                    + "ft_api_server_base_url TEXT,"
                    + "user_id TEXT,"
                    + "username TEXT,"
                    + "service_id TEXT,"
                    + "service_name TEXT,"
                    + "enrolled_at DATETIME,"
                    + "updated_at DATETIME"
                    + ")");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the most recently enrolled row matching both user and device, or null when none
     * matches. With enrolled_at DESC and limit "1", the newest of any duplicate rows is chosen.
     */
    public Account findAccountByUserAndDevice(String userId, String deviceId) {
        SQLiteDatabase db = getReadableDatabase();
        // All three queries select the same ten columns, and Account(Cursor) is built from them.
        final Cursor cursor = db.query(
                "accounts",
                new String[]{"allowed_factors",
                        "device_id", "encrypted_dt_totp",
                        "ft_api_server_base_url", "enrolled_at",
                        "service_id",
                        "service_name", "updated_at",
                        "user_id",
                        "username",},
                "user_id=? AND device_id=?",
                new String[]{userId, deviceId},
                null,
                null,
                "enrolled_at DESC",
                "1");
        if (cursor == null) return null;
        try {
            // The finally block closes the cursor even if building the Account throws.
            return cursor.moveToFirst() ? new Account(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every row as an Account, newest enrolled first. An empty table gives an empty list.
     */
    public List<Account> listAccounts() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "accounts",
                new String[]{"allowed_factors",
                        "device_id",
                        "encrypted_dt_totp",
                        "ft_api_server_base_url",
                        "enrolled_at",
                        "service_id",
                        "service_name",
                        "updated_at",
                        "user_id",
                        "username",},
                null /*all*/,
                null,
                null,
                null,
                "enrolled_at DESC");
        // The cursor's row count sizes the list up front.
        List<Account> accounts = new ArrayList<>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                do {
                    accounts.add(new Account(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return accounts;
    }

    public void insertAccount(Account account) {
        SQLiteDatabase db = getWritableDatabase();
        // insertOrThrow throws SQLException on failure instead of returning -1. Nothing checks for
        // an existing row, so enrolling again adds another one.
        db.insertOrThrow("accounts", null, account.toContentValues());
    }

    /**
     * The subquery returns userId itself when any row has it, so every row for that user is
     * deleted, across all devices. When no row matches, nothing is deleted.
     */
    public void deleteAccount(String userId) {
        final SQLiteDatabase db = getWritableDatabase();
        db.delete("accounts",
                "user_id=(SELECT user_id FROM accounts WHERE user_id=? LIMIT 1)",
                new String[]{userId});
    }

    /**
     * Same as findAccountByUserAndDevice, but the newest row for the user is taken across all
     * devices.
     */
    public Account findAccountByUser(String userId) {
        SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(
                "accounts",
                new String[]{
                        "allowed_factors",
                        "device_id",
                        "encrypted_dt_totp",
                        "ft_api_server_base_url",
                        "enrolled_at",
                        "service_id",
                        "service_name",
                        "updated_at",
                        "user_id",
                        "username",},
                "user_id=?",
                new String[]{userId},
                null,
                null,
                "enrolled_at DESC",
                "1");
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? new Account(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
