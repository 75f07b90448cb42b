/*
 * Keeps per-game statistics and an optional saved game state in one SQLite table, with one row per
 * game id. store() turns the game into text through BitStack, adds the columns that mStatistics
 * puts into the same ContentValues, and then updates the game's row or inserts a new one. load()
 * reads that row back, hands the cursor to mStatistics, and restores the state only when a
 * non-empty one was saved. Each public method opens its own DatabaseHelper and closes it in
 * finally, so no connection is held between calls. backupSave and backupRestore move the whole
 * table through a flat big-endian byte stream, and DatabaseHelper copies rows from the older table
 * layout on upgrade.
 */
package com.telsafen.android.solitaires;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Storage {
    
    private static final String DATABASE_NAME = "games.db";
    /**
     * Version 2 matches the games_v2 layout; a database with a lower number runs onUpgrade, which
     * copies the old games table into the new one.
     */
    private static final int DATABASE_VERSION = 2;
    
    /**
     * The old table; it is only read and then dropped, by onUpgrade.
     */
    private static final String TABLE_NAME_V1 = "games";
    
    private static final String TABLE_NAME_V2 = "games_v2";
    private static final String _ID = "id";
    private static final String GAME_ID = "game_id";
    public static final String WINS = "wins";
    public static final String LOSSES = "losses";
    public static final String BEST_TIME = "best_time";
    public static final String CURRENT_SERIES = "series";
    public static final String BEST_SERIES = "best_series";
    
    /**
     * STORED holds the BitStack text of a saved game; the text is loaded only when IS_STORED is
     * nonzero.
     */
    private static final String STORED = "stored";
    private static final String IS_STORED = "is_stored";
    
    /**
     * Opens games.db at DATABASE_VERSION; onCreate builds the v2 table and onUpgrade moves v1 rows
     * into it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {       
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the row key, while game_id is the column every query here filters on; store()
            // keeps game_id unique by updating an existing row before it ever inserts.
            db.execSQL("CREATE TABLE " + TABLE_NAME_V2 + " (" 
                    + _ID + " INTEGER PRIMARY KEY, " 
                    + GAME_ID + " INTEGER, "
                    + WINS + " INTEGER, "
                    + LOSSES + " INTEGER, " 
                    + BEST_TIME + " INTEGER, " 
                    + CURRENT_SERIES + " INTEGER, " 
                    + BEST_SERIES + " INTEGER, " 
                    + IS_STORED + " INTEGER, " 
                    + STORED + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Creates the v2 table before the copy so the inserts below have a target.
            onCreate(db);
            
            // Any failure while copying, such as a column missing from the old table, is only
            // printed, so the upgrade still completes and drops the old table.
            try {
                Cursor cursor = db.query(TABLE_NAME_V1, null, null, null, null, null, null);
                
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The old table has no series columns. The array positions are fixed: 1 is
                        // WINS, 2 is LOSSES and 4 is IS_STORED, which the checks below rely on.
                        final String[] INT_COLUMNS = {GAME_ID, WINS, LOSSES, BEST_TIME, IS_STORED };
                        final int[] INT_COLUMN_IDX = new int[INT_COLUMNS.length];
                        final int[] INT_COLUMN_VAL = new int[INT_COLUMNS.length];                        
                        
                        for (int i = 0; i < INT_COLUMNS.length; i++) {                            
                            // getColumnIndexOrThrow throws IllegalArgumentException for an absent
                            // column, and the outer catch absorbs it.
                            INT_COLUMN_IDX[i] = cursor.getColumnIndexOrThrow(INT_COLUMNS[i]);
                        } 
                        
                        final int STORED_IDX = cursor.getColumnIndexOrThrow(STORED);
                        
                        ContentValues values = new ContentValues();
                        do {
                            values.clear();
                            
                            for (int i = 0; i < INT_COLUMNS.length; i++) {
                                INT_COLUMN_VAL[i] = cursor.getInt(INT_COLUMN_IDX[i]);
                                values.put(INT_COLUMNS[i], INT_COLUMN_VAL[i]);
                            }
                            
                            // Series are seeded from the old totals. With no losses both series
                            // equal the wins, so 5 wins and 0 losses give series 5 and best series
                            // 5; any loss gives 0 for both.
                            if (INT_COLUMN_VAL[2] == 0) {
                                values.put(CURRENT_SERIES, INT_COLUMN_VAL[1]);
                                values.put(BEST_SERIES, INT_COLUMN_VAL[1]);
                            } else {
                                values.put(CURRENT_SERIES, 0);
                                values.put(BEST_SERIES, 0);
                            }
                            
                            // Saved text is copied only when IS_STORED was nonzero; otherwise an
                            // empty string is written, the same value store() writes for no state.
                            values.put(STORED, (INT_COLUMN_VAL[4] == 0) ? "" : cursor.getString(STORED_IDX));
                            
                            db.insert(TABLE_NAME_V2, null, values); 
                            
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            // Runs after the try, so the old table is dropped whether or not the copy succeeded.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_V1);
        }
        
    }
    
    /**
     * With game_state true the current game is saved along with the statistics. With false, old
     * game files are deleted and the row is marked as having no saved state, while the statistics
     * are still written.
     */
    public static final void store(GamePlay game, boolean game_state) {
        final int game_id = game.getGameInfo().getId();
        Context context = game.getActivity();

        String stored_state = null;
        // Errors while saving the state are swallowed so the statistics are still written;
        // stored_state then stays null and the row is marked as not stored.
        try {
            if (game_state) {
                stored_state = storeGameState(game);
            } else { 
                deleteOldGameFiles(game);
            }
        } catch(Exception ex) {}
        
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            ContentValues values = new ContentValues();
            values.put(GAME_ID, game_id);
            // mStatistics adds its own columns to the same values, so one write covers both the
            // statistics and the state.
            game.mStatistics.getContentValues(values);
            if (stored_state == null) {
                values.put(IS_STORED, false);
                values.put(STORED, "");
            } else {
                values.put(IS_STORED, true);
                values.put(STORED, stored_state);
            }
            
            final String selection = GAME_ID + "=" + game_id;
            // Queries first to choose between update and insert, which keeps one row per game id;
            // the cursor is closed before the write.
            Cursor cursor = db.query(TABLE_NAME_V2, null, selection, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close();
                    db.update(TABLE_NAME_V2, values, selection, null);
                } else {
                    cursor.close();
                    db.insert(TABLE_NAME_V2, null, values);          
                }            
            } else
                db.insert(TABLE_NAME_V2, null, values);          
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();            
        }    
    }  
    
    /**
     * Deletes game<id>.data and game<id>.v1 from the app's private files, for example game7.data
     * and game7.v1 for id 7. A file that is not there is skipped, and any error, including running
     * out of memory, is ignored.
     */
    private static final void deleteOldGameFiles(GamePlay game) {
        try {
            final String EXT[] = { ".data", ".v1" };
            StringBuilder name = new StringBuilder();
            Context context = game.getActivity();
            int game_id = game.getGameInfo().getId();
            for (String ext : EXT) {
                // Resets the builder so each name starts empty.
                name.setLength(0);
                name.append("game");
                name.append(game_id);
                name.append(ext);

                try {
                    context.deleteFile(name.toString());
                } catch(Exception e) {}   
            }    
        } catch(OutOfMemoryError e) {}
    }
    
    /**
     * Returns the BitStack text of the game, or null if StoreState or toString fails, including
     * when memory runs out. The old files are removed first in every case.
     */
    private static final String storeGameState(GamePlay game) {
        String stored_state = null;        
        deleteOldGameFiles(game);
        
        try { // store game state
            BitStack data = new BitStack();
            game.StoreState(data);
            stored_state = data.toString();
        } catch(OutOfMemoryError e) {
        } catch(Exception ex) {}
        
        return stored_state;
    }
    
    /**
     * Returns true only when a non-empty saved state was found and passed to LoadState. Statistics
     * are loaded from the row even when no state was saved, and are left untouched when no row
     * exists.
     */
    public static final boolean load(GamePlay game) {
        int game_id = game.getGameInfo().getId();
        
        DatabaseHelper dbHelper = new DatabaseHelper(game.getActivity());
        String stored_state = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            
            Cursor cursor = db.query(TABLE_NAME_V2, null, GAME_ID + "=" + game_id, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        // A missing column throws IllegalArgumentException; it is caught here so
                        // the cursor below is still closed.
                        game.mStatistics.load(cursor);
                        if (cursor.getInt(cursor.getColumnIndexOrThrow(IS_STORED)) != 0) {
                            stored_state = cursor.getString(cursor.getColumnIndexOrThrow(STORED));
                        }
                    }
                    catch(IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
                cursor.close();
            }    
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();            
        }
        
        // LoadState runs after the database is closed, and this method does not catch its
        // exceptions.
        if ((stored_state != null) && (stored_state.length() > 0)) {
            game.LoadState(new BitStack(stored_state));
            return true;
        }
        return false;
    }	
    
    /**
     * Removes the game's row, which holds both the statistics and the saved state; failures are
     * only printed.
     */
    public static final void deleteGameData(Context context, int game_id) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();        
            db.delete(TABLE_NAME_V2, GAME_ID + "=" + game_id, null);
        } catch(Exception ex) {
            ex.printStackTrace();          
        } finally {
            dbHelper.close();            
        }    
    }
    
    /**
     * Writes each row as six 4-byte big-endian ints (game id, wins, losses, best time, series,
     * best series), then a 4-byte length, then that many bytes of state text. An empty table
     * writes nothing, and any error is rethrown as IOException.
     */
    public static final void backupSave(Context context, OutputStream out) throws IOException {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            
            Cursor cursor = db.query(TABLE_NAME_V2, null, null, null, null, null, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String[] INT_COLUMNS = {GAME_ID, WINS, LOSSES, BEST_TIME, CURRENT_SERIES, BEST_SERIES };
                    final int[] INT_COLUMN_IDX = new int[INT_COLUMNS.length];
                    
                    byte[] data = new byte[4];
                    
                    for (int i = 0; i < INT_COLUMNS.length; i++)
                        INT_COLUMN_IDX[i] = cursor.getColumnIndexOrThrow(INT_COLUMNS[i]);
                    final int IS_STORED_IDX = cursor.getColumnIndexOrThrow(IS_STORED);
                    final int STORED_IDX = cursor.getColumnIndexOrThrow(STORED);
                    
                    do {
                        for (int i = 0; i < INT_COLUMNS.length; i++) {
                            int value = cursor.getInt(INT_COLUMN_IDX[i]);
                            // Big-endian split, most significant byte first: 258 becomes 00 00 01
                            // 02.
                            data[0] = (byte) ((value >> 24) & 0xFF);
                            data[1] = (byte) ((value >> 16) & 0xFF);
                            data[2] = (byte) ((value >> 8) & 0xFF);
                            data[3] = (byte) (value & 0xFF);
                            out.write(data);
                        }

                        // A zero length marks no saved state. A state that is marked stored but is
                        // an empty string also writes zero, so it reads back as not stored.
                        if (cursor.getInt(IS_STORED_IDX) == 0) {
                            data[0] = data[1] = data[2] = data[3] = 0;
                            out.write(data);
                        } else {
                            // getBytes uses the platform default charset, and backupRestore
                            // decodes with that same default.
                            byte[] state = cursor.getString(STORED_IDX).getBytes();
                            data[0] = (byte) ((state.length >> 24) & 0xFF);
                            data[1] = (byte) ((state.length >> 16) & 0xFF);
                            data[2] = (byte) ((state.length >> 8) & 0xFF);
                            data[3] = (byte) (state.length & 0xFF);
                            out.write(data);
                            out.write(state);         
                        }                         
                    } while (cursor.moveToNext());
                }
                cursor.close();                   
            }    
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex);
        } finally {
            dbHelper.close();            
        }      
    }
    
    /**
     * Reads the format written by backupSave until available() reports 0. The restore is one
     * transaction, so after an exception the table keeps its rows from before.
     */
    public static final void backupRestore(Context context, InputStream stream) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            DataInputStream in = new DataInputStream(stream);
            db = dbHelper.getWritableDatabase();        
            // The delete runs inside the transaction, so it is undone together with the inserts if
            // setTransactionSuccessful is never reached.
            db.beginTransaction();
            db.delete(TABLE_NAME_V2, null, null);
            
            final String[] INT_COLUMNS = {GAME_ID, WINS, LOSSES, BEST_TIME, CURRENT_SERIES, BEST_SERIES };
            
            ContentValues values = new ContentValues();
            byte[] data = new byte[4];
            
            // Each pass reads one record. A stream that ends partway through a record makes
            // readFully throw EOFException, which rolls the whole restore back.
            while (in.available() > 0) {
                values.clear();

                int value;
                for (int i = 0; i < INT_COLUMNS.length; i++) {
                    in.readFully(data);
                    // Rebuilds a big-endian int; the & 0xFF stops sign extension, so 00 00 01 02
                    // gives 258 and FF FF FF FF gives -1.
                    value = 0;
                    for (int k = 0; k < 4; k++) 
                        value = (value << 8) | (data[k] & 0xFF); 
                    values.put(INT_COLUMNS[i], value);
                }
                
                in.readFully(data);
                value = 0;
                for (int k = 0; k < 4; k++) 
                    value = (value << 8) | (data[k] & 0xFF);
                
                boolean is_stored;
                String stored;
                // A zero length means the record has no saved state and no state bytes follow.
                if (value == 0) {
                    is_stored = false;
                    stored = "";
                } else {
                    is_stored = true;
                    stored = "";
                    // If the length is too large to allocate, the row keeps an empty string and is
                    // marked as not stored.
                    try {
                        byte[] state = new byte[value];
                        in.readFully(state);
                        stored = new String(state);
                    }
                    catch(OutOfMemoryError e) {
                        is_stored = false;
                    }
                }
                
                values.put(IS_STORED, is_stored ? 1 : 0);
                values.put(STORED, stored);
                
                db.insert(TABLE_NAME_V2, null, values);
            }
            // Marks the work for commit, and endTransaction in finally then commits it or rolls it
            // back. Exceptions are only printed and are not passed to the caller.
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            ex.printStackTrace();          
        } finally {
            if (db != null)
                db.endTransaction();
            dbHelper.close();            
        }           
    }
}
