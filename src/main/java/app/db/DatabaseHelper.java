/*
 * Manages one SQLite file at schema version 1 with six tables, of which only insertuserdata,
 * buttonfromdb and openedornot are written here, while loginuser, insertuserdata and openedornot
 * are read. insertUserData and insertButtonFrom clear their table before inserting, so each keeps
 * at most one row; insertOpenedOrNot appends and deleteOpenedOrNot empties. Readers return a
 * HashMap keyed by column name, empty when the table has no rows, and close the database
 * afterwards. Exceptions thrown inside the write and delete try blocks are logged under the
 * DBAccess tag and the method returns 0.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * SQLite helper that creates the local tables and reads and writes the stored user and lock data.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Uses the default cursor factory; raising the version number would send existing installs
     * through the empty onUpgrade instead of onCreate.
     */
    public DatabaseHelper(Context context) {
        super(context,
                "dondeedc.db",
                null,
                1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All six statements share one try, so a failure skips the remaining tables and is only
        // logged; onCreate runs only when the database file does not exist yet.
        try {
            db.execSQL("create TABLE loginuser (token text,l_status text)");
            db.execSQL("create TABLE buttonfromdb (buttonfrom text)");
            db.execSQL("create TABLE openedornot (openedlockdetails text)");
            db.execSQL("create TABLE failedlocation (lat text,lng text,datetime text,battery text,activitytype text,addr  text )");
            // Column order fixes the indexes 0 to 9 that getInsertUserData reads by position, so
            // new columns belong at the end.
            db.execSQL("create TABLE insertuserdata (token text,l_status text,auth text,fromm text,too text,name text,imei text,login "+
                " text,mobile "+
                " text ,loginpin "+
                " text )");
            db.execSQL("create TABLE em_rfidemployee (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,user_id int,emp_code text,name text,designation text,gender text,dept text,rfid_no  text,rid  int,sid  int,active  text,deactive  text,permitted  text,updated  text,is_updated  text,last_update  text)");
        } catch (Exception e) {
            Log.d("DBAccess", e.toString());
        }
    }

    /**
     * Empty, so a version bump changes no existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public long insertUserData(String token, String status, String auth,
                               String from, String to,String name,
                               JSONArray imei, String login, String mobile, String loginpin) {
        long  rowId=0;
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            // The where clause "1" matches every row, so afterwards the table holds only the row
            // inserted below.
            database.delete("insertuserdata",
                    "1",null);
            values.put("token", token);
            values.put("l_status", status);
            values.put("auth", auth);
            values.put("fromm", from);
            values.put("too", to);
            values.put("name", name);
            // String.valueOf stores the array's JSON text, or the text "null" when imei is null.
            values.put("imei", String.valueOf(imei));
            values.put("login", login);
            values.put("mobile", mobile);
            values.put("loginpin", loginpin);
            // The "1" is the null-column hack, used only for empty values, which never happens
            // here; insert returns the new row id, or -1 when SQLite rejects the row without
            // throwing.
            rowId = database.insert("insertuserdata",
                    "1", values);
        } catch (Exception insertCatch) {
            Log.d("DBAccess", " insertuserdata" + insertCatch.toString());
        }

        return rowId;
    }
    public long insertButtonFrom(String status) {
        long  rowId=0;
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            // Clears the table first, keeping a single current value.
            database.delete("buttonfromdb",
                    "1",null);

            values.put("buttonfrom", status);
            rowId = database.insert("buttonfromdb",
                    "1", values);
        } catch (Exception insertCatch) {
            Log.d("DBAccess", insertCatch.toString());
        }

        return rowId;
    }

    public HashMap<String, String> getLoginUser(){
        HashMap<String, String> user_details;
        user_details = new HashMap<>();
        SQLiteDatabase database = this.getReadableDatabase();// Open the database for reading
        // No method in this class inserts into loginuser, so this map stays empty unless rows are
        // added elsewhere.
        Cursor cursor = database.rawQuery("select * from loginuser",null);
        cursor.moveToFirst();
        // Only the first row's first two columns are read; extra rows are ignored.
        if(cursor.getCount()>0){
            user_details.put("token",cursor.getString(0));
            user_details.put("l_status",cursor.getString(1));
        }
        cursor.close();
        // Closing the shared connection means the next getReadableDatabase or getWritableDatabase
        // call reopens it.
        database.close();
        Log.d("DBAccess","Fetching user from Sqlite: "+ user_details.toString());
        return user_details;
    }

    public HashMap<String, String> getInsertUserData(){
        HashMap<String, String> user_details;
        user_details = new HashMap<>();
        SQLiteDatabase database = this.getReadableDatabase();// Open the database for reading
        // select * returns columns in creation order, which the positional reads below depend on;
        // the from and to keys map the fromm and too columns.
        Cursor cursor = database.rawQuery("select * from insertuserdata",null);
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            user_details.put("token",cursor.getString(0));
            user_details.put("l_status",cursor.getString(1));
            user_details.put("auth",cursor.getString(2));
            user_details.put("from",cursor.getString(3));
            user_details.put("to",cursor.getString(4));
            user_details.put("name",cursor.getString(5));
            user_details.put("imei",cursor.getString(6));
            user_details.put("login",cursor.getString(7));
            user_details.put("mobile",cursor.getString(8));
            user_details.put("loginpin",cursor.getString(9));
        }
        cursor.close();
        database.close();
        Log.d("DBAccess","Fetching user from Sqlite");
        return user_details;
    }
    /**
     * Removes rows whose token matches and returns their count, 0 when none match or an exception
     * is caught.
     */
    public int deleteUserData(String token) {
        int deletedRows = 0;
        try {
            SQLiteDatabase database = getWritableDatabase();
            deletedRows = database.delete("insertuserdata",
                    "token = ?", new String[]{token});
            Log.d("DBAccess","insertuserdata delete "+String.valueOf(deletedRows));
        } catch (Exception insertCatch) {
            Log.d("DBAccess", insertCatch.toString());
        }

        return deletedRows;
    }
    public int deleteOpenedOrNot() {
        int deletedRows = 0;
        try {
            SQLiteDatabase database = getWritableDatabase();
            // Passing "1" rather than null deletes every row and still returns how many were
            // removed.
            deletedRows = database.delete("openedornot",
                    "1", null);
            Log.d("DBAccess","openedornot delete "+String.valueOf(deletedRows));
        } catch (Exception insertCatch) {
            Log.d("DBAccess", insertCatch.toString());
        }

        return deletedRows;
    }

    /**
     * Appends without clearing, so a caller that wants a single row must call deleteOpenedOrNot
     * first.
     */
    public long insertOpenedOrNot(JSONArray array) {
        long  rowId=0;
        SQLiteDatabase database = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("openedlockdetails",String.valueOf(array));
            rowId = database.insert("openedornot",
                    null, values);
        } catch (Exception localException) {
            Log.d("DBAccess", " Fetching cursor  in" + localException.toString());
        }
        return rowId;
    }
    public HashMap<String, String> getOpenedLockDetails() {
        HashMap<String, String> openedArray;
        openedArray = new HashMap<>();
        SQLiteDatabase database = this.getReadableDatabase();// Open the database for reading
        Cursor cursor = database.rawQuery("select * from openedornot",null);
        // Every row writes the same key, so the map ends up holding the last row returned, or
        // nothing when the table is empty.
        if (cursor.moveToFirst()) {
            do {
                openedArray.put("openedlockdetails",cursor.getString(0));
            } while(cursor.moveToNext());
        }

        cursor.close();
        database.close();
        Log.d("DBAccess","Fetching user from Sqlite: "+ openedArray.toString());
        return openedArray;
    }





}
