/*
 * Stores server rows in a single SQLite table and reads them back as ServerTB lists, either all of
 * them or those for one ISP. getInstance shares one helper per application context. insert adds
 * single rows and replaceAll swaps the whole table in one transaction; both go through toValues,
 * whose column names match the ones onCreate creates. Writes and the private query are
 * synchronized on the helper, so a read never interleaves with a replacement.
 */
package com.yy.gslbsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The server table: one row per server IP with its ISP and the list's version. Rows come back in
 * the order they were stored.
 */
public class ServerDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "gslb_server.db";
    private static final String TABLE = "server";

    /**
     * Replaced whenever a caller passes a different application context; the compare is by
     * identity, not equality.
     */
    private static ServerDb instance = null;
    private final Context appContext;

    private ServerDb(Context appContext) {
        super(appContext, DB_NAME, null, 1);
        this.appContext = appContext;
    }

    /**
     * One instance per application.
     */
    public static synchronized ServerDb getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext)
            instance = new ServerDb(appContext);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so the same ip may be stored twice, even under the
        // same ISP.
        db.execSQL("CREATE TABLE " + TABLE + " (ip TEXT, isp INTEGER, ver INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<ServerTB> getAllServers() {
        return query(null, null);
    }

    public List<ServerTB> getServersByIsp(int isp) {
        return query("isp=?", new String[]{String.valueOf(isp)});
    }

    public synchronized void insert(ServerTB server) {
        getWritableDatabase().insert(TABLE, null, toValues(server));
    }

    /**
     * Makes the table hold exactly serverList, in one transaction.
     */
    public synchronized void replaceAll(List<ServerTB> serverList) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // An exception before setTransactionSuccessful makes endTransaction roll back and
            // leaves the old rows; an empty list leaves the table empty.
            db.delete(TABLE, null, null);
            for (ServerTB server : serverList) {
                db.insert(TABLE, null, toValues(server));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private synchronized List<ServerTB> query(String selection, String[] args) {
        List<ServerTB> serverList = new ArrayList<>();
        // A null selection matches every row; ordering by rowid gives callers the stored order.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"ip", "isp", "ver"},
                selection, args, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                ServerTB server = new ServerTB();
                server.setIp(cursor.getString(0));
                server.setIsp(cursor.getInt(1));
                server.setVer(cursor.getInt(2));
                serverList.add(server);
            }
        } finally {
            // Closed in finally so that a failing getString or getInt does not leak the cursor.
            cursor.close();
        }
        return serverList;
    }

    private static ContentValues toValues(ServerTB server) {
        ContentValues values = new ContentValues();
        values.put("ip", server.getIp());
        values.put("isp", server.getIsp());
        values.put("ver", server.getVer());
        return values;
    }
}
