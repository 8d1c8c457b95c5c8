/*
 * Stores and reads the app's local SQLite data through one shared instance: languages, pictures,
 * recent languages, books, chapters, downloaded media and authorization keys. Each table is
 * described by a nested class holding its name, its columns and a CREATE IF NOT EXISTS statement.
 * Most accessors run that statement before querying, so a table appears on first use. Every call
 * obtains the database from a static helper that is created on demand and discarded by
 * extractDatabase. Books and chapters are linked to download rows through ref_ids built as dam_id,
 * book_id and chapter_id joined by underscores, and the download methods also serve DownloadClient
 * through its database interface.
 */
package org.elretia.kololibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.gartatix.common.Util;
import com.gartatix.common.download.DownloadClient;
import com.gartatix.common.download.DownloadInfo;
import com.gartatix.common.download.DownloadStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.elretia.kololibrary.authorization.KoloAuthorization;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndDownloadInfo;

/**
 * Holds no per-call state; everything persistent lives in the database reached through the static
 * helper, so the single instance from getInstance is enough.
 */
public class DBContent implements DownloadClient.DownloadDatabaseInterface{
	public static final String DB_FILENAME = "koloafrica_db";
    public static final int DB_VER = 5;
	/**
	 * Goes through getDatabase, so asking for the path also creates the helper and opens the
	 * database; extractDatabase relies on this before it closes the helper.
	 */
	public String getPath(Context context){
		return getDatabase(context).getPath();
	}
	
	/**
	 * Created on first use by getInstance and never replaced afterwards.
	 */
	private static DBContent instance;
	/**
	 * Lazily builds the one instance on its first call and returns that same object on every later
	 * call.
	 */
	public static DBContent getInstance(){
		if (instance == null){
			instance = new DBContent();
		}
		return instance;
	}
	
	private DBContent(){
		
	}
	
	/**
	 * Static, so every caller shares it. It is null until the first getDatabase call, and
	 * extractDatabase sets it back to null so the next access reopens the replaced file.
	 */
	private static DatabaseHelper databaseHelper;
	/**
	 * Synchronized so concurrent first calls don't each build a helper; the helper comes from
	 * DatabaseHelper.getInstance and the returned database is its writable one.
	 */
	public synchronized SQLiteDatabase getDatabase(Context context){
		if (databaseHelper == null){
			databaseHelper = DatabaseHelper.getInstance(context);
			Log.d(LOG_TAG,"New SQLiteDatabase instance created");
		}		 
		return databaseHelper.getWritableDatabase();
	}
	
	
	private static final String LOG_TAG = "DBContent";
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		super.clone();
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Language rows queried by ISO code or case-insensitively by DBT code; the shown methods only
	 * read this table.
	 */
	public static class TableLanguage{
		public static final String NAME = "language_table";
		public static final String CREATE = "create table IF NOT EXISTS language_table (_id integer primary key autoincrement, "
											+ "name text not null, "
											+ "iso_code text not null, "
											+ "dbt_code text);";
        public static final String COL_ISO_CODE = "iso_code";
        public static final String COL_NAME = "name";
        public static final String COL_DBT_CODE = "dbt_code";
	}
	
	/**
	 * Maps a ref_id to a picture URL; savePicture keeps a single row per ref_id by updating
	 * instead of inserting when one already exists.
	 */
	public static class TablePictures{
		public static final String NAME = "language_pictures";
		public static final String CREATE = "create table IF NOT EXISTS language_pictures (_id integer primary key autoincrement, "
											+ "url text not null, "
											+ "ref_id text);";
		public static final String COL_REF_ID = "ref_id";
		public static final String COL_URL = "url";																																																																																
	}
	/**
	 * Language rows grouped by country; save and lookup treat the combination of country code,
	 * name and ISO code as the row's identity.
	 */
	public static class TableDratevanLanguage{
		public static final String NAME = "dratevan_languages_table";
		public static final String CREATE = "create table IF NOT EXISTS dratevan_languages_table (_id integer primary key autoincrement, "
											+ "name text not null, "
											+ "languageId int, "
											+ "isoCode text not null, "
											+ "countryCode text not null, "
											+ "description text,"
                + "speakers int"
											+ ");";
		public static final String COL_ISO_CODE = "isoCode";
		public static final String COL_COUNTRY_CODE = "countryCode";
		public static final String COL_NAME = "name";
		public static final String COL_DESCRIPTION = "description";
		public static final String COL_LANG_ID = "languageId";
    public static final String COL_SPEAKERS = "speakers";
	}
	/**
	 * Plain holder filled by getLanguageByISO and getLanguageByDBT from the three text columns of
	 * TableLanguage.
	 */
	public static class Language{
		public String name;
		public String iso_code;
		public String dbt_code;
	}
	/**
	 * Looks the name up in sqlite_master, whose tbl_name is also set on index and trigger entries
	 * of that table; any matching row gives true. The cursor is closed on both paths.
	 */
	public boolean isTableExists(SQLiteDatabase db,String table) {
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
		if(cursor!=null) {
			if(cursor.getCount()>0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}
	/**
	 * Most-recently-used language list; rows are never deleted, and the time column decides which
	 * ones getRecentLanguages returns.
	 */
	public static class TableRecentLanguages{
		public static final String NAME = "recent_languages";
		public static final String CREATE = "create table IF NOT EXISTS recent_languages (_id integer primary key autoincrement, "
                + "iso text not null, "
                + "id text not null, "
                + "name text not null, "
                + "time int);";
		public static final String COL_ISO = "iso";
        public static final String COL_ID = "id";
        public static final String COL_NAME = "name";
        public static final String COL_TIME = "time";
        /**
         * Caps how many rows getRecentLanguages returns; older rows remain in the table.
         */
        public static final int MAXIMUM_NUMBER_OF_RECENT_LANGUAGES = 6;
	}
    /**
     * Inserts the language, or refreshes the time of a row with the same ISO code, id and name, so
     * each language appears once. The id column has text affinity, so the integer put below is
     * stored as text and matches the String.valueOf form in the where clause, for example 42
     * stored and compared as "42".
     */
    public void addRecentLanguage(Context c,KoloLanguage language) {
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableRecentLanguages.CREATE);
        String strIso = language.isoCode;
        String strId = String.valueOf(language.languageId);
        String strName = language.name;

        // Only the row count matters here; the selected columns are not read.
        Cursor cursor = data.query(TableRecentLanguages.NAME, new String[]{TableRecentLanguages.COL_ISO, TableRecentLanguages.COL_ID, TableRecentLanguages.COL_NAME},TableRecentLanguages.COL_ISO+ "=? AND "+TableRecentLanguages.COL_ID+ "=? AND "+TableRecentLanguages.COL_NAME+"=?", new String[]{strIso, strId, strName}, null, null, null);



        // true when the language is already stored and only its time needs updating
        boolean isStoredLanguage = false;
        if(cursor!=null) {
            if (cursor.getCount() > 0){
                isStoredLanguage = true;
            }
        }
        // Closed before writing so no cursor stays open across the insert or update.
        if(cursor!=null)
            if(!cursor.isClosed())
                cursor.close();



        ContentValues values = new ContentValues();
        values.put(TableRecentLanguages.COL_ISO, language.isoCode);
        values.put(TableRecentLanguages.COL_ID, language.languageId);
        values.put(TableRecentLanguages.COL_NAME, language.name);
        // Milliseconds since the epoch, which getRecentLanguages sorts on in descending order.
        values.put(TableRecentLanguages.COL_TIME, new Date().getTime());
        if (isStoredLanguage){
            data.update(TableRecentLanguages.NAME, values, TableRecentLanguages.COL_ISO + "=? AND " + TableRecentLanguages.COL_ID + "=? AND " + TableRecentLanguages.COL_NAME + "=?", new String[]{strIso, strId, strName});
        }
        else {
            data.insert(TableRecentLanguages.NAME,null,values);
        }
    }
    /**
     * Returns up to MAXIMUM_NUMBER_OF_RECENT_LANGUAGES languages, newest first. With 8 stored
     * rows, the loop stops once 6 have been added. A null name or ISO code, or an id of 0, leaves
     * that field as KoloLanguage initializes it.
     */
    public List<KoloLanguage> getRecentLanguages(Context context){
        List<KoloLanguage> languages = new ArrayList<KoloLanguage>();
        SQLiteDatabase data = getDatabase(context);
        data.execSQL(TableRecentLanguages.CREATE);
        Cursor cursor = data.query(TableRecentLanguages.NAME,new String[]{TableRecentLanguages.COL_ISO, TableRecentLanguages.COL_ID, TableRecentLanguages.COL_NAME},null, null, null, null, TableRecentLanguages.COL_TIME + " DESC");
        if(cursor!=null){
            // moveToNext runs before the size check, so the cursor may advance one row past the
            // last one used; the row is simply not read.
            while (cursor.moveToNext() && languages.size() < TableRecentLanguages.MAXIMUM_NUMBER_OF_RECENT_LANGUAGES){
                KoloLanguage language = new KoloLanguage();
                int colIndex = cursor.getColumnIndex(TableRecentLanguages.COL_NAME);
                String colValue = cursor.getString(colIndex);
                if(colValue!=null){
                    language.name = colValue;
                }
                colIndex = cursor.getColumnIndex(TableRecentLanguages.COL_ID);
                int id = cursor.getInt(colIndex);
                if(id !=0){
                    language.languageId = id;
                }
                colIndex = cursor.getColumnIndex(TableRecentLanguages.COL_ISO);
                colValue = cursor.getString(colIndex);
                if(colValue!=null){
                    language.isoCode = colValue;
                }
                languages.add(language);
            }
            cursor.close();
        }
        return languages;
    }
	/**
	 * Does nothing when any argument is null. Otherwise it updates the row with this ref_id if
	 * getPictureByRefId finds one, and inserts a new row if not.
	 */
	public void savePicture(Context context, String picUrl, String ref_id){
		if (context == null || picUrl == null || ref_id == null) {
			return;
		}
		SQLiteDatabase data = getDatabase(context);
		data.execSQL(TablePictures.CREATE);
        ContentValues values = new ContentValues();
        values.put(TablePictures.COL_URL, picUrl);
        values.put(TablePictures.COL_REF_ID, ref_id);
		if(getPictureByRefId(context, ref_id) == null){
        	data.insert(TablePictures.NAME, null, values);
		}
		else{
	        data.update(TablePictures.NAME, values, TablePictures.COL_REF_ID+"=?", new String[]{ref_id});			
		}
	}
	/**
	 * Returns the first row with this ref_id as a Picture, or null for null arguments or no match.
	 */
	public Picture getPictureByRefId(Context context, String ref_id){
		Picture pic = null;
		if (context == null || ref_id == null) {
			return pic;
		}
		SQLiteDatabase data = getDatabase(context);
		data.execSQL(TablePictures.CREATE);
		Cursor cursor = data.query(TablePictures.NAME, null, TablePictures.COL_REF_ID+"=?", new String[]{ref_id}, null, null, null);
        if(cursor!=null){
        	if (cursor.moveToFirst()){
        		int columnIndex = cursor.getColumnIndex(TablePictures.COL_URL);
        		String url = cursor.getString(columnIndex);
        		pic = new Picture(url, ref_id);
        	}
            cursor.close();
        }
        return pic;
	}
	/**
	 * Reverse lookup of getPictureByRefId: matches the URL exactly and returns the first row's
	 * ref_id with it, or null.
	 */
	public Picture getPictureByUrl(Context context, String url){
		Picture pic = null;
		if (context == null || url == null) {
			return pic;
		}
		SQLiteDatabase data = getDatabase(context);
		data.execSQL(TablePictures.CREATE);
		Cursor cursor = data.query(TablePictures.NAME, null, TablePictures.COL_URL+"=?", new String[]{url}, null, null, null);
        if(cursor!=null){
        	if (cursor.moveToFirst()){
        		int columnIndex = cursor.getColumnIndex(TablePictures.COL_REF_ID);
        		String ref_id = cursor.getString(columnIndex);
        		pic = new Picture(url, ref_id);
        	}
            cursor.close();
        }
        return pic;
	}
    
    /**
     * True when at least one book row exists for this dam_id. It goes through getBooks, so it also
     * runs one download query per book.
     */
    public boolean areBooksDownloaded(Context c,String _dam_id) {
        TreeMap<Integer, Book> map = getBooks(c,_dam_id);
        return (map==null?false:!map.isEmpty());
    }
	
    /**
     * One row per book of a volume (dam_id); book_order sets the sort order and is the key of the
     * map returned by getBooks.
     */
    public static class TableBook{
        public static final String NAME = "book_table";
        public static final String CREATE = "create table IF NOT EXISTS book_table (_id integer primary key autoincrement, "
                                            + "dam_id text not null, "
                                            + "book_id text, "
                                            + "book_name text, "
                                            + "book_order int, "
                                            + "number_of_chapters int);";
        public static final String COL_DAM_ID = "dam_id";
        public static final String COL_BOOK_ID = "book_id";
        public static final String COL_BOOK_NAME = "book_name";
        public static final String COL_BOOK_NUMBER = "book_order";
        public static final String COL_N_CHAPTERS = "number_of_chapters";
    }
    
    /**
     * return the dam_id referenced for this language code
     * @param langCode
     * @return
     */
    public String getDamIdFromLangCode(Context c,String langCode) {
        // Matches dam_ids that start with langCode through LIKE, so "ENG" matches "ENGESV". SQLite
        // LIKE ignores ASCII case by default, and any % or _ inside langCode also acts as a
        // wildcard. With several matches and no ORDER BY, which one is returned is up to SQLite;
        // null means no match.
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableBook.CREATE);
        String dam_id = null;
        
        String where = TableBook.COL_DAM_ID + " LIKE ?";
        String[] whereArgs = { langCode+"%" };
        
        Cursor cursor = data.query(TableBook.NAME,new String[]{TableBook.COL_DAM_ID},where, whereArgs, null, null, null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex(TableBook.COL_DAM_ID);
                dam_id = cursor.getString(columnIndex);

            }
            cursor.close();
        }
        return dam_id;
    }
    
    /**
     * Stores each JSONObject element of the array and skips other element types; a null array
     * writes nothing. The JSON keys are the column names themselves. A book already stored under
     * the same dam_id and book_id is updated in place, which getBook decides per element.
     */
    public void saveBooks(Context c,JSONArray array) {
        if(array==null)
            return;
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableBook.CREATE);
        
        for (int i = 0; i < array.size(); i++) {
            Object object = array.get(i);
            if(object instanceof JSONObject) {
                JSONObject json = (JSONObject)object;
                ContentValues values = new ContentValues();
                String dam_id = json.getString(TableBook.COL_DAM_ID);
                String book_id = json.getString(TableBook.COL_BOOK_ID);
                values.put(TableBook.COL_BOOK_ID, book_id);
                values.put(TableBook.COL_BOOK_NAME, json.getString(TableBook.COL_BOOK_NAME));
                values.put(TableBook.COL_BOOK_NUMBER, json.getInt(TableBook.COL_BOOK_NUMBER));
                values.put(TableBook.COL_DAM_ID, dam_id);
                values.put(TableBook.COL_N_CHAPTERS, json.getInt(TableBook.COL_N_CHAPTERS));
                
                if(getBook(c, dam_id, book_id) == null){
                    data.insert(TableBook.NAME, null, values);
                }
                else{
                    data.update(TableBook.NAME, values, TableBook.COL_DAM_ID+"=? AND "+TableBook.COL_BOOK_ID+"=?", new String[]{dam_id, book_id});           
                }
            }
        }
    }
    
    /**
     * Upserts one language keyed by country code, name and ISO code. This method does not run a
     * CREATE statement; SQLiteExceptions from insertOrThrow or update are printed and swallowed,
     * so the caller gets no signal that the write failed.
     */
    public void saveDratevanLanguage(Context c,String name, int langId, String countryCode,String isoCode, String description, int speakers) {
        SQLiteDatabase data = getDatabase(c);
        KoloLanguage lang = getDratevanLanguageByIsoAndName(c, countryCode,name,isoCode);
        ContentValues values = new ContentValues();
        values.put(TableDratevanLanguage.COL_NAME, name);
        values.put(TableDratevanLanguage.COL_LANG_ID, langId);
        values.put(TableDratevanLanguage.COL_COUNTRY_CODE, countryCode);
        values.put(TableDratevanLanguage.COL_ISO_CODE, isoCode);
        values.put(TableDratevanLanguage.COL_DESCRIPTION, description);
        values.put(TableDratevanLanguage.COL_SPEAKERS, speakers);


        try {
            if(lang == null) {
                data.insertOrThrow(TableDratevanLanguage.NAME, null, values);
            } else {
                data.update(TableDratevanLanguage.NAME, values, TableDratevanLanguage.COL_COUNTRY_CODE + "=? AND " + TableDratevanLanguage.COL_NAME + "=? AND " + TableDratevanLanguage.COL_ISO_CODE + "=?", new String[]{countryCode,name,isoCode});
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the first row matching all three keys, ordered by name, copied into a new
     * KoloLanguage, or null when none matches.
     */
    public KoloLanguage getDratevanLanguageByIsoAndName(Context c, String countryCode,String name, String iso) {
        SQLiteDatabase data = getDatabase(c);
        KoloLanguage language= null;
        Cursor cursor = data.query(TableDratevanLanguage.NAME,null,TableDratevanLanguage.COL_COUNTRY_CODE + "=? AND " + TableDratevanLanguage.COL_NAME + "=? AND " + TableDratevanLanguage.COL_ISO_CODE + "=?", new String[]{countryCode,name,iso}, null, null, TableDratevanLanguage.COL_NAME);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                language = new KoloLanguage();
                int columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_DESCRIPTION);
                String description = cursor.getString(columnIndex);
                language.description = description;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_ISO_CODE);
                String isoCode = cursor.getString(columnIndex);
                language.isoCode = isoCode;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_LANG_ID);
                int langId = cursor.getInt(columnIndex);
                language.languageId = langId;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_NAME);
                String langName = cursor.getString(columnIndex);
                language.name = langName;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_SPEAKERS);
                int speakers = cursor.getInt(columnIndex);
                language.speakers = speakers;


            }
            cursor.close();
        }
        return language;
    }
    /**
     * Uppercases the argument before an exact, case-sensitive comparison, so "Swahili" matches
     * only a row stored as "SWAHILI".
     */
    public KoloLanguage getDratevanLanguageByName(Context c, String Name) {
        SQLiteDatabase data = getDatabase(c);
        KoloLanguage language= null;
        Cursor cursor = data.query(TableDratevanLanguage.NAME,null,TableDratevanLanguage.COL_NAME + "=?", new String[]{Name.toUpperCase()}, null, null, null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                language = new KoloLanguage();
                int columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_DESCRIPTION);
                String description = cursor.getString(columnIndex);
                language.description = description;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_ISO_CODE);
                String isoCode = cursor.getString(columnIndex);
                language.isoCode = isoCode;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_LANG_ID);
                int langId = cursor.getInt(columnIndex);
                language.languageId = langId;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_NAME);
                String langName = cursor.getString(columnIndex);
                language.name = langName;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_SPEAKERS);
                int speakers = cursor.getInt(columnIndex);
                language.speakers = speakers;


            }
            cursor.close();
        }
        return language;
    }
    /**
     * The int id is passed as a string argument; the column's integer affinity lets SQLite compare
     * it numerically, so 7 matches the stored 7.
     */
    public KoloLanguage getDratevanLanguageById(Context c, int id) {
        SQLiteDatabase data = getDatabase(c);
        KoloLanguage language= null;
        Cursor cursor = data.query(TableDratevanLanguage.NAME,null,TableDratevanLanguage.COL_LANG_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                language = new KoloLanguage();
                int columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_DESCRIPTION);
                String description = cursor.getString(columnIndex);
                language.description = description;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_ISO_CODE);
                String isoCode = cursor.getString(columnIndex);
                language.isoCode = isoCode;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_LANG_ID);
                int langId = cursor.getInt(columnIndex);
                language.languageId = langId;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_NAME);
                String langName = cursor.getString(columnIndex);
                language.name = langName;
                columnIndex = cursor.getColumnIndex(TableDratevanLanguage.COL_SPEAKERS);
                int speakers = cursor.getInt(columnIndex);
                language.speakers = speakers;


            }
            cursor.close();
        }
        return language;
    }
    /**
     * Returns null when the context is null or Util.isValid rejects the country code; otherwise it
     * returns all languages of that country sorted by name. The caller owns the returned cursor
     * and must close it.
     */
    public Cursor getDratevanLanguagesCursor(Context c,String _countryCode) {
        Cursor cursor = null;
        if(c!=null&&Util.isValid(_countryCode)){
            SQLiteDatabase data = getDatabase(c);
            cursor = data.query(TableDratevanLanguage.NAME,null,TableDratevanLanguage.COL_COUNTRY_CODE+"=?", new String[]{_countryCode}, null, null,TableDratevanLanguage.COL_NAME);
        }
        return cursor;
    }
    
	/**
	 * Builds a map keyed by book_order, so iteration follows book order. Two rows with the same
	 * book_order leave only the later one in the map. Each book triggers a separate download query
	 * to set audio_downloaded.
	 */
	public TreeMap<Integer,Book> getBooks(Context c,String _dam_id){

        TreeMap<Integer,Book> map = new TreeMap<Integer,Book>();
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableBook.CREATE);
        
        Cursor cursor = data.query(TableBook.NAME,null,TableBook.COL_DAM_ID+"=?", new String[]{_dam_id}, null, null,TableBook.COL_BOOK_NUMBER);
        if(cursor!=null){
            while (cursor.moveToNext()) {
                Book book = new Book();
                book.book_id = cursor.getString(cursor.getColumnIndex(TableBook.COL_BOOK_ID));
                book.chapterCount = cursor.getInt(cursor.getColumnIndex(TableBook.COL_N_CHAPTERS));
                book.dam_id = cursor.getString(cursor.getColumnIndex(TableBook.COL_DAM_ID));
                book.name = cursor.getString(cursor.getColumnIndex(TableBook.COL_BOOK_NAME));
                int number = cursor.getInt(cursor.getColumnIndex(TableBook.COL_BOOK_NUMBER));
                book.number = number;

                // Matches the download ref_ids of this volume's book. For example "JHN" in
                // "ENGESV" matches "ENGESV_JHN_3".
                List<KoloMedia> downloads = getDownloadsByPartialRefId(c, _dam_id+"_"+book.book_id+"_%");
                // True when any download row exists for any chapter of this book.
                book.audio_downloaded = downloads!=null&&!downloads.isEmpty();
                
                map.put(number, book);
            }
            cursor.close();
        }
		return map;
	}

    /**
     * Same query and order as getBooks, flattened into maps with the keys "name", "id" and
     * "downloaded"; rows with a repeated book_order are all kept here.
     */
    public ArrayList<Map<String,Object>> getBooksAdapterList(Context c,String _dam_id){

        ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableBook.CREATE);

        Cursor cursor = data.query(TableBook.NAME,null,TableBook.COL_DAM_ID+"=?", new String[]{_dam_id}, null, null,TableBook.COL_BOOK_NUMBER);
        if(cursor!=null){
            while (cursor.moveToNext()) {
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("name", cursor.getString(cursor.getColumnIndex(TableBook.COL_BOOK_NAME)));
                map.put("id", cursor.getString(cursor.getColumnIndex(TableBook.COL_BOOK_ID)));

                List<KoloMedia> downloads = getDownloadsByPartialRefId(c, _dam_id+"_"+cursor.getString(cursor.getColumnIndex(TableBook.COL_BOOK_ID))+"_%");
                map.put("downloaded", downloads!=null&&!downloads.isEmpty());

                list.add(map);
            }
            cursor.close();
        }
        return list;
    }
    
    /**
     * Returns the first row for the dam_id and book_id pair, with audio_downloaded worked out as
     * in getBooks, or null when the book is not stored.
     */
    public Book getBook(Context c,String _dam_id,String _book_id){
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableBook.CREATE);
        Book book = null;
        
        Cursor cursor = data.query(TableBook.NAME,null,TableBook.COL_DAM_ID+"=? AND "+TableBook.COL_BOOK_ID+"=?", new String[]{_dam_id,_book_id}, null, null,null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                book = new Book();
                book.book_id = cursor.getString(cursor.getColumnIndex(TableBook.COL_BOOK_ID));
                book.chapterCount = cursor.getInt(cursor.getColumnIndex(TableBook.COL_N_CHAPTERS));
                book.dam_id = cursor.getString(cursor.getColumnIndex(TableBook.COL_DAM_ID));
                book.name = cursor.getString(cursor.getColumnIndex(TableBook.COL_BOOK_NAME));
                book.number = cursor.getInt(cursor.getColumnIndex(TableBook.COL_BOOK_NUMBER));
                List<KoloMedia> downloads = getDownloadsByPartialRefId(c, _dam_id+"_"+book.book_id+"_%");
                book.audio_downloaded = downloads!=null&&!downloads.isEmpty();
            }
            cursor.close();
        }
        return book;
    }
    
    /**
     * Holds a book's whole chapter list as one JSON text per dam_id and book_id; readers take the
     * first matching row.
     */
    public static class TableChapter{
        public static final String NAME = "chapter_table";
        public static final String CREATE = "create table IF NOT EXISTS chapter_table (_id integer primary key autoincrement, "
                                            + "dam_id text not null, "
                                            + "book_id text, "
                                            + "chapter_data text);";
        public static final String COL_DAM_ID = "dam_id";
        public static final String COL_BOOK_ID = "book_id";
        public static final String COL_CHAPTER_DATA = "chapter_data";
    }
    
    /**
     * A null array writes nothing. The array is serialized whole, so it replaces any chapter list
     * stored before. A new row is inserted when getChapters finds nothing, or only an empty list;
     * otherwise the existing row is updated.
     */
    public void saveChapters(Context c,String dam_id, String book_id, JSONArray out_array) {
        if(out_array==null)
            return;
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableChapter.CREATE);
        
        ContentValues values = new ContentValues();
        values.put(TableChapter.COL_BOOK_ID, book_id);
        values.put(TableChapter.COL_CHAPTER_DATA, out_array.toJSONString());
        values.put(TableChapter.COL_DAM_ID, dam_id);
        JSONArray array = getChapters(c,dam_id,book_id);
        if(array == null||array.isEmpty()){
            data.insert(TableChapter.NAME,null,values);
        }
        else{
            data.update(TableChapter.NAME,values,TableChapter.COL_DAM_ID+"=? AND "+TableChapter.COL_BOOK_ID+"=?",new String[]{dam_id,book_id});     
        }
    }
    
    /**
     * return true if chapter data is stored for this book.
     * @param c
     * @param dam_id
     * @param book_id
     * @return
     */
    public boolean areChaptersDownloaded(Context c,String dam_id, String book_id) {
        // Requires a stored, parsable and non-empty chapter array.
        JSONArray array = getChapters(c,dam_id,book_id);
        return array!=null&&!array.isEmpty();
    }
    
    /**
     * Progress callback for getChapterNames. The setters fill the protected fields just before
     * each run call, and run itself does nothing here, so a subclass overrides run to read them.
     * The calls happen synchronously on the thread calling getChapterNames.
     */
    public static class UpdateChapterRunnable implements Runnable{
        protected String m_chapter_name=null;
        protected boolean m_audio_downloaded=false;
        protected Integer m_progress=Integer.valueOf(0);
        protected Integer m_max=Integer.valueOf(0);
        
        public void setChapterName(String chapter_name) {
            m_chapter_name = chapter_name;
        }
        
        public void setAudioDownloaded(boolean audio_downloaded) {
            m_audio_downloaded = audio_downloaded;
        }
        
        public void setProgress(Integer progress,Integer max) {
            m_progress = progress;
            m_max = max;
        }
        
        @Override
        public void run() {
        }
    }
    
    /**
     * Parses the stored chapter array and collects every chapter_name in array order, skipping
     * entries without one. When a callback is given it receives each name, whether a download with
     * ref_id dam_id_book_id_chapter_id exists, and progress as the entry's index out of the whole
     * array size: for 3 entries that is 0/3, 1/3, 2/3. A parse error is printed and the names
     * collected so far are returned.
     */
    public ArrayList<String> getChapterNames(Context c,String dam_id, String book_id, UpdateChapterRunnable updateChapterRunnable) {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableChapter.CREATE);
        
        Cursor cursor = data.query(TableChapter.NAME,null,TableChapter.COL_DAM_ID+"=? AND "+TableChapter.COL_BOOK_ID+"=?", new String[]{dam_id,book_id}, null, null,null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                String data_text = cursor.getString(cursor.getColumnIndex(TableChapter.COL_CHAPTER_DATA));
                JSONParser parser = new JSONParser();
                try {
                    JSONArray array = (JSONArray) parser.parse(data_text);
                    int size = array.size();
                    for(int k=0;k<size;k++){
                        Object object = array.get(k);
                        if(object instanceof JSONObject){
                            JSONObject json = (JSONObject)object;
                            if(json.containsKey("chapter_name")) {
                                String chapter_name = json.getString("chapter_name");
                                KoloMediaAndDownloadInfoAndFilename info = getDownloadByRefId(c, dam_id+"_"+book_id+"_"+json.getString("chapter_id"));
                                boolean audio_downloaded = info!=null;
                                list.add(chapter_name);
                                if(updateChapterRunnable!=null) {
                                    updateChapterRunnable.setChapterName(chapter_name);
                                    updateChapterRunnable.setAudioDownloaded(audio_downloaded);
                                    updateChapterRunnable.setProgress(k, size);
                                    updateChapterRunnable.run();
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
            }
            cursor.close();
        }
        return list;
    }
    
    /**
     * Returns chapters keyed by their numeric id in ascending order, each flagged when a download
     * with ref_id dam_id_book_id_chapter_id exists. Each chapter_id must be a decimal string,
     * since Integer.parseInt throws on anything else such as "3a". A missing row gives an empty
     * map.
     */
    public Map<Integer,Chapter> getChaptersMap(Context c,String dam_id, String book_id) {
        Map<Integer,Chapter> map = new TreeMap<Integer,Chapter>();
        JSONArray array = getChapters(c,dam_id,book_id);
        if(array!=null){
            for(int k=0;k<array.size();k++){
                Object object = array.get(k);
                if(object instanceof JSONObject){
                    JSONObject json = (JSONObject)object;
                    Chapter chapter = new Chapter();
                    chapter.book_id = book_id;
                    chapter.dam_id = dam_id;
                    String chapter_id = json.getString("chapter_id");
                    chapter.chapter_id = Integer.parseInt(chapter_id);
                    chapter.chapter_name = json.getString("chapter_name");
                    KoloMediaAndDownloadInfoAndFilename info = getDownloadByRefId(c, dam_id+"_"+book_id+"_"+chapter_id);
                    chapter.audio_downloaded = info!=null;
                    
                    map.put(chapter.chapter_id, chapter);
                }
            }
        }
        return map;
    }
    
    // Each call to this method performs a query on the chapters table
    public JSONArray getChapters(Context c,String dam_id, String book_id) {
        // Returns the parsed array from the first matching row, or null when no row exists or the
        // text fails to parse.
        SQLiteDatabase data = getDatabase(c);
        data.execSQL(TableChapter.CREATE);
        
        Cursor cursor = data.query(TableChapter.NAME,null,TableChapter.COL_DAM_ID+"=? AND "+TableChapter.COL_BOOK_ID+"=?", new String[]{dam_id,book_id}, null, null,null);
        JSONArray array = null;
        if(cursor!=null){
            if (cursor.moveToFirst()){
                String data_text = cursor.getString(cursor.getColumnIndex(TableChapter.COL_CHAPTER_DATA));
                JSONParser parser = new JSONParser();
                try {
                    array = (JSONArray) parser.parse(data_text);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
            }
            cursor.close();
        }
        return array;
    }
	
	/**
	 * A null code returns null without a query; otherwise it matches the ISO code exactly and
	 * returns the first row.
	 */
	public Language getLanguageByISO(Context c,String iso_code){
		SQLiteDatabase data = getDatabase(c);
		Language language = null;
		if(iso_code!=null)
		{
		Cursor cursor = data.query(TableLanguage.NAME,null,TableLanguage.COL_ISO_CODE+"=?", new String[]{iso_code}, null, null,null);
        if(cursor!=null){
        	if (cursor.moveToFirst()){
        		language = new Language();
        		language.dbt_code = cursor.getString(cursor.getColumnIndex(TableLanguage.COL_DBT_CODE));
        		language.iso_code = cursor.getString(cursor.getColumnIndex(TableLanguage.COL_ISO_CODE));
        		language.name =  cursor.getString(cursor.getColumnIndex(TableLanguage.COL_NAME));
        	}
            cursor.close();
        }
		}
		return language;
	}

	/**
	 * Both sides are uppercased, so "engesv" and "ENGESV" find the same row; a null code returns
	 * null without querying.
	 */
	public Language getLanguageByDBT(Context c,String dbt_code)
	{
		SQLiteDatabase data = getDatabase(c);
		Language language = null;
		if(dbt_code!=null)
		{
		Cursor cursor = data.query(TableLanguage.NAME,null,"UPPER("+TableLanguage.COL_DBT_CODE+")=UPPER(?)", new String[]{dbt_code}, null, null,null);
        if(cursor!=null){
        	if (cursor.moveToFirst()){
        		language = new Language();
        		language.dbt_code = cursor.getString(cursor.getColumnIndex(TableLanguage.COL_DBT_CODE));
        		language.iso_code = cursor.getString(cursor.getColumnIndex(TableLanguage.COL_ISO_CODE));
        		language.name =  cursor.getString(cursor.getColumnIndex(TableLanguage.COL_NAME));
        	}
            cursor.close();
        }
		}
		return language;
	}
	
	/**
	 * One row per downloadable item. filename holds the bare file name, download_status the
	 * DownloadStatus.getValue() number, and filesize stays -1 until the download client reports a
	 * size.
	 */
	public static class TableDownloads{
		public static final String NAME = "downloads_table";
		public static final String CREATE = "create table IF NOT EXISTS downloads_table (_id integer primary key autoincrement, "
				+ "name text not null, "
				+ "language text not null, "
				+ "ref_id text, "
				+ "filename text not null, "
				+ "thumbnail_url text, "
				+ "url text not null, "
				+ "session_id text, "
				+ "view_count int, "
				+ "filesize int, "
				+ "download_status int, "
				+ "media_type text not null);";
		
		public static final String COL_NAME = "name";
		public static final String COL_LANG = "language";
		public static final String COL_REF_ID = "ref_id";
		public static final String COL_FILENAME = "filename"; // Filename of downloaded file.
		public static final String COL_THUMBNAIL_URL = "thumbnail_url";
		public static final String COL_URL = "url";
		public static final String COL_SESSION_ID = "session_id";
		public static final String COL_VIEW_COUNT = "view_count";
		public static final String COL_FILESIZE = "filesize";
		public static final String COL_DOWNLOAD_STATUS = "download_status";
		public static final String COL_MEDIA_TYPE = "media_type";
	}
	
    /**
     * The key column is UNIQUE ON CONFLICT REPLACE, so storing an existing key replaces its row,
     * refreshing name and timestamp.
     */
    public static class TableAuthorizations implements BaseColumns {
	    public static final String TABLE_NAME = "Authorizations";

	    public static final String COL_NAME = "name";
	    public static final String COL_KEY = "key";
	    public static final String COL_TIMESTAMP = "timestamp";

	    public static final String CREATE = ""
	    	+"CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"\n"
	    	+ " ("+BaseColumns._ID+" integer primary key ON CONFLICT REPLACE autoincrement, \n"
	    	+COL_NAME+" text not null, \n"
	    	+COL_KEY+" text not null UNIQUE ON CONFLICT REPLACE, \n"
	    	+COL_TIMESTAMP+" integer not null \n);";
    }
	
	/**
	 * Convenience form with no session id and a view count of 0.
	 */
	public void saveDownload(Context context, String name, String language, String ref_id, String thumbnail_url, String url, int mediaType){
		saveDownload(context, name, language, ref_id, thumbnail_url, url, null, 0, mediaType);
	}

    /**
     * Inserts one key with the current time in milliseconds; because of the table's conflict
     * clause an existing key is replaced, not duplicated. A failed insert returns -1 and is only
     * logged.
     */
    public void saveAuthorization(Context context, KoloAuthorization authorization)
    {
	    ContentValues values = new ContentValues();
	    values.put(TableAuthorizations.COL_NAME, authorization.name);
	    values.put(TableAuthorizations.COL_KEY, authorization.key);
	    values.put(TableAuthorizations.COL_TIMESTAMP, System.currentTimeMillis());

	    String table = TableAuthorizations.TABLE_NAME;
	    SQLiteDatabase db = getDatabase(context);
	    long rowsAffected = db.insert(table, null, values);
	    if(rowsAffected == -1){
			Log.w("Kolo","Error updated database: Rows Affected: "+rowsAffected+" Name: "+table+" values: "+values.toString());
		}
    }

    /**
     * Collects every stored key; the Set drops repeats, and its iteration order does not follow
     * the table.
     */
    public Set<String> getAuthorizationKeys(Context context)
    {
	    SQLiteDatabase db = getDatabase(context);

	    String[] selectionArgs = null;
	    String selection = null;
	    String orderBy = null;

	    Set<String> keys = new HashSet<String>();

	    Cursor query = null;
	    query = db.query(TableAuthorizations.TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);

	    int index = query.getColumnIndexOrThrow(TableAuthorizations.COL_KEY);

	    if(query!=null){
	        if (query.moveToFirst()){
	            do {
		            String key = query.getString(index);
		            keys.add(key);
	            }
	            while (query.moveToNext());
	        }
	        query.close();
	    }

	    return keys;
    }
	
	/**
	 * Upserts a download. The existing row is found first by ref_id and, failing that, by the file
	 * name taken from the URL. The language is normalized first, for example "ENGLISH" becomes
	 * "English". An update keeps the stored filesize; a new row gets -1. download_status is not
	 * among the values, so an update keeps the old status, and an insert leaves it NULL, which the
	 * extractor reads as 0.
	 */
	public void saveDownload(Context context, String name, String language, String ref_id, String thumbnail_url, String url, String session_id, int view_count, int mediaType){
		String filename = Utils.getFilenameFromURL(url);
		
		KoloMediaAndDownloadInfoAndFilename downloadByRefId = null;
		
		if (Util.isValid(ref_id)){
			downloadByRefId = getDownloadByRefId(context, ref_id);
		}
		
		if (downloadByRefId == null){
			downloadByRefId = getDownloadByFilename(context, filename);
		}
		
        ContentValues values = new ContentValues();
        
        // Lowercases the language name and capitalizes its first letter
        if (language != null && language.length() > 0) {
			String lowerCase = language.toLowerCase();
			language = Character.toUpperCase(lowerCase.charAt(0)) + lowerCase.substring(1);
		}

        values.put(TableDownloads.COL_FILENAME, filename);
        values.put(TableDownloads.COL_MEDIA_TYPE, mediaType);
        values.put(TableDownloads.COL_NAME, name);
        values.put(TableDownloads.COL_LANG, language);
        values.put(TableDownloads.COL_REF_ID, ref_id);
        values.put(TableDownloads.COL_THUMBNAIL_URL, thumbnail_url);
        values.put(TableDownloads.COL_URL, url);
        values.put(TableDownloads.COL_SESSION_ID, session_id);
        values.put(TableDownloads.COL_VIEW_COUNT, view_count);
        
        SQLiteDatabase data = getDatabase(context);
        data.execSQL(TableDownloads.CREATE);
        
        if(downloadByRefId != null){
        	// Reads the size already stored for this filename so the update writes it back
        	// unchanged.
        	long filesize = getDownloadSize(context, filename);
        	values.put(TableDownloads.COL_FILESIZE, filesize);
        	String whereClause;
        	String[] whereArgs;
        	// A row found through the filename fallback is updated by filename.
        	if (Util.isValid(ref_id) && ref_id.equals(downloadByRefId.id)){
        		whereClause = TableDownloads.COL_REF_ID+"=?";
        		whereArgs = new String[]{ref_id};
        		
        	}
        	else{
        		whereClause = TableDownloads.COL_FILENAME+"=?";
        		whereArgs = new String[]{filename};
        	}
        	
        	// Any count other than 1 is logged, including several rows sharing the same filename,
        	// but the write still stands.
        	int rowsAffected = data.update(TableDownloads.NAME, values, whereClause, whereArgs);
        	if(rowsAffected != 1){
    			Log.w("Kolo","Error updated database: Rows Affected: "+rowsAffected+" Name: "+TableDownloads.NAME+" values: "+values.toString() +" whereClause: "+whereClause+" whereArgs: "+whereArgs.toString());
    		}
        }
        else{
        	// -1 marks the size as unknown until setDownloadSizeByFilename records the real one.
        	long filesize = -1;
        	values.put(TableDownloads.COL_FILESIZE, filesize);
        	long row = data.insert(TableDownloads.NAME, null, values);
            if (row == -1){
            	Log.w("Kolo","Error updated database: Name: "+TableDownloads.NAME+" values: "+values.toString());
            }
        }
	}
	
	/**
	 * Updates every row with this filename. DownloadClient passes the full path; rows keep the
	 * bare file name.
	 */
	@Override
	public void setDownloadSizeByFilename(Context context, String filename, long filesize){
		filename = Utils.getFilenameFromURL(filename);
		ContentValues values = new ContentValues();
		values.put(TableDownloads.COL_FILESIZE, filesize);
		// Every row with this file name gets the size; if none exists, nothing is written.
		setDownloadHelperByWhereClause(context, TableDownloads.COL_FILENAME+"=?", filename, values);
	}
	
	/**
	 * Writes the numeric value of the status to every row with this ref_id; when no row matches,
	 * nothing changes.
	 */
	public void setDownloadStatusByRefId(Context context, String ref_id, DownloadStatus status){
		ContentValues values = new ContentValues();
		values.put(TableDownloads.COL_DOWNLOAD_STATUS, status.getValue());
		setDownloadHelperByWhereClause(context, TableDownloads.COL_REF_ID+"=?", ref_id, values);
	}
	
	/**
	 * Makes sure the table exists, then applies the values to all rows matching the
	 * single-argument where clause; the number of updated rows is ignored.
	 */
	private void setDownloadHelperByWhereClause(Context context, String whereClause, String whereArg, ContentValues values){
        SQLiteDatabase data = getDatabase(context);
        data.execSQL(TableDownloads.CREATE);
        
        data.update(TableDownloads.NAME, values, whereClause, new String[]{whereArg});
	}
	
	@Override
	public long getDownloadSize(Context context, String filename){
		KoloMediaAndDownloadInfoAndFilename media = getDownloadByFilename(context, Utils.getFilenameFromURL(filename));
		if (media != null){
			return media.downloadInfo.filesize;
		}
		else{
			return -1;
		}
	}
	
	/**
	 * STATUS_NOT_QUEUED doubles as the answer for a ref_id with no download row.
	 */
	public DownloadStatus getDownloadStatusByRefId(Context context, String ref_id){
		KoloMediaAndDownloadInfoAndFilename media = getDownloadByRefId(context, ref_id);
		if (media != null){
			return media.downloadInfo.status;
		}
		else{
			return DownloadStatus.STATUS_NOT_QUEUED;
		}
	}
	
	/**
	 * Same as getDownloadStatusByRefId, but matches the exact URL.
	 */
	public DownloadStatus getDownloadStatusByUrl(Context context, String url){
		KoloMediaAndDownloadInfoAndFilename media = getDownloadByUrl(context, url);
		if (media != null){
			return media.downloadInfo.status;
		}
		else{
			return DownloadStatus.STATUS_NOT_QUEUED;
		}
	}
	
	/**
	 * Never returns null: with no row, or a null ref_id, it returns a fresh DownloadInfo marked
	 * STATUS_NOT_QUEUED. The refId is always set to the argument.
	 */
	public DownloadInfo getDownloadInfoByRefId(Context context, String ref_id){
		SQLiteDatabase data = getDatabase(context);
        data.execSQL(TableDownloads.CREATE);

        KoloMediaAndDownloadInfoAndFilename media = null;
        DownloadInfo downloadInfo = null;
        if (ref_id != null){
	        media = getDownload(context, TableDownloads.COL_REF_ID+"=?", new String[]{ref_id});
        }
        
        if (media != null){
        	downloadInfo = media.downloadInfo;
        	downloadInfo.refId = ref_id;
        }
	
        if (downloadInfo == null){
    		downloadInfo = new DownloadInfo();
    		downloadInfo.status = DownloadStatus.STATUS_NOT_QUEUED;
    		downloadInfo.refId = ref_id;
    	}
		return downloadInfo;
	}
	
	/**
	 * Null clause or arguments return null without querying; otherwise the first matching row is
	 * returned, and any later matches are ignored.
	 */
	private KoloMediaAndDownloadInfoAndFilename getDownload(Context context, String whereClause, String[] whereArgs){
		SQLiteDatabase data = getDatabase(context);
        data.execSQL(TableDownloads.CREATE);
        
      	KoloMediaAndDownloadInfoAndFilename media = null;
        
        if (whereClause == null || whereArgs == null){
        	return media;
        }
        
		Cursor cursor = data.query(TableDownloads.NAME, null, whereClause, whereArgs, null, null, null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
            	media = extractKoloMediaAndDownloadInfoAndFilename(cursor);
            }
            cursor.close();
        }
        
        return media;
	}
	
	/**
	 * Copies the current row of an open cursor into media, download info and filename without
	 * moving the cursor. An IllegalArgumentException from setSessionId is logged and the row is
	 * still returned without a session id.
	 */
	private KoloMediaAndDownloadInfoAndFilename extractKoloMediaAndDownloadInfoAndFilename(Cursor cursor){
		KoloMedia media = new KoloMedia();
    	DownloadInfo info = new DownloadInfo();
    	media.mediaType = cursor.getInt(cursor.getColumnIndex(TableDownloads.COL_MEDIA_TYPE));
    	media.name = cursor.getString(cursor.getColumnIndex(TableDownloads.COL_NAME));
    	media.languageName = cursor.getString(cursor.getColumnIndex(TableDownloads.COL_LANG));
    	media.id = cursor.getString(cursor.getColumnIndex(TableDownloads.COL_REF_ID));
    	String url = cursor.getString(cursor.getColumnIndex(TableDownloads.COL_URL));
    	// Only the single stored URL is kept; the second DownloadUrls argument is always null
    	// here.
    	media.downloadUrls = new DownloadUrls(url, null);
    	try {
            media.setSessionId(cursor.getString(cursor.getColumnIndex(TableDownloads.COL_SESSION_ID)));
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Error Setting SessionId from Database", e);
		}
    	info.refId = media.id;

    	String filename = cursor.getString(cursor.getColumnIndex(TableDownloads.COL_FILENAME));
    	info.filesize = cursor.getInt(cursor.getColumnIndex(TableDownloads.COL_FILESIZE));
    	info.status = DownloadStatus.getEnum(cursor.getInt(cursor.getColumnIndex(TableDownloads.COL_DOWNLOAD_STATUS)));
    	media.thumbnailUrl = cursor.getString(cursor.getColumnIndex(TableDownloads.COL_THUMBNAIL_URL));

    	return new KoloMediaAndDownloadInfoAndFilename(media, info, filename);
	}
	
	// Copies the first database bundled in the "db" assets folder over the app's database file.
	public static void extractDatabase(Context context){
        Log.d("Kolo","Extracting Bundled Database - Start");

        // Calling getPath first guarantees the helper exists, so the close below has an object to
        // act on.
        String inputPath = getInstance().getPath(context);
        String outputPath = inputPath.substring(0, inputPath.lastIndexOf("/"));
        
        // The database is closed before its file is overwritten; clearing the helper makes the
        // next getDatabase call open the copied file.
        databaseHelper.close();
        databaseHelper = null;
        
        File dir = new File(outputPath);
        dir.mkdirs();

        byte[] buffer = new byte[1024]; 
        int size; 
        
        try { 
        	AssetManager assetManager = context.getAssets();
            // Opening this stream truncates the current database file at the path getPath
            // reported.
            BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(inputPath),1024); 
            InputStream inStream = null;
            
            // Only the first name that AssetManager.list returns for the db folder is copied; any
            // other entries are ignored.
            String[] assetDBs = assetManager.list("db");
            if(assetDBs!=null&&assetDBs.length>0) {
                inStream = assetManager.open("db/"+assetDBs[0]);
    	        while ( (size = inStream.read(buffer, 0, 1024)) != -1 ) { 
    	            buf.write(buffer, 0, size); 
    	        } 
    	        buf.flush(); 
    	        inStream.close(); 
            }
            
            buf.flush();
            buf.close(); 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        
        Log.d("Kolo","Extracting Bundled Database - Finish");
	}
	
	/**
	 * Null clause and arguments select every row. Each row goes through
	 * extractKoloMediaAndDownloadInfoAndFilename, so callers get filename and download info as
	 * well.
	 */
	private List<KoloMedia> getDownloads(Context context, String whereClause, String[] whereArgs){
		List<KoloMedia> list = new ArrayList<KoloMedia>();
		
		SQLiteDatabase data = getDatabase(context);
        data.execSQL(TableDownloads.CREATE);
        
        Cursor cursor = data.query(TableDownloads.NAME, null, whereClause, whereArgs, null, null, null);
        if(cursor!=null){
        	while (cursor.moveToNext()){
        		KoloMediaAndDownloadInfoAndFilename media = extractKoloMediaAndDownloadInfoAndFilename(cursor);
	            
        		list.add(media);
        	}
            cursor.close();
        }   
		
		return list;
	}

	/**
	 * Loads every download row just to count them; an empty table gives 0.
	 */
	public int getNDownloads(Context context){
		List<KoloMedia> downloads = getDownloads(context, null, null);
		if (downloads != null)
			return downloads.size();
		else 
			return 0;
	}
	
	/**
	 * Filters by the video media type and the language rules of getDownloadsByLanguageName.
	 */
	public List<KoloMedia> getVideoDownloads(Context context, String language){
		return getDownloadsByLanguageName(context, String.valueOf(KoloMedia.TYPE_VIDEO), language);
	}
	
	/**
	 * Turns the book id into an uppercase prefix pattern, for example "engesv" becomes "ENGESV%";
	 * a null id returns every audio download.
	 */
	public List<KoloMedia> getAudioDownloads(Context context, String book_id){
        String refid = null;
        if (book_id != null)
            refid = book_id.toUpperCase()+"%";
        
		return getDownloadsByRefId(context, String.valueOf(KoloMedia.TYPE_AUDIO), refid);
	}
	
	/**
	 * A refId containing % is matched with LIKE, any other refId exactly; a null refId returns all
	 * rows of the media type. The media type is passed as a string and compared against the text
	 * column.
	 */
	public List<KoloMedia> getDownloadsByRefId(Context context, String mediaType, String refId){
		String whereClause;
		String[] whereArgs;
		
		if (refId == null){
			whereClause = TableDownloads.COL_MEDIA_TYPE+"=?";
			whereArgs = new String[]{mediaType};
		}
		else {
	        if (refId.contains("%")){
		        whereClause = TableDownloads.COL_MEDIA_TYPE+"=? AND "+TableDownloads.COL_REF_ID+" LIKE ?";
	        }
	        else {
		        whereClause = TableDownloads.COL_MEDIA_TYPE+"=?"+"AND "+TableDownloads.COL_REF_ID+"=?";
	        }

	        whereArgs = new String[]{mediaType, refId};
        }
        
        return getDownloads(context, whereClause, whereArgs);
	}

	/**
	 * Builds {"titles": [...]} where each entry is {"title": {"name", "refId", "boxArtUrls":
	 * [{"url": {"uri": thumbnail, "type": "Mobile cinematic low"}}]}}. Rows are filtered as in
	 * getDownloadsByLanguageName, and no match gives an empty titles array.
	 */
	public JSONObject getDownloadsJSONArray(Context context,String mediaType, String languageName) {
		JSONObject jsonObject = new JSONObject();
		JSONArray titlesJSONArray = new JSONArray();
		SQLiteDatabase data = getDatabase(context);

		data.execSQL(TableDownloads.CREATE);

		String whereClause;
		String[] whereArgs;

		if (languageName == null) {
			whereClause = TableDownloads.COL_MEDIA_TYPE + "=?";
			whereArgs = new String[]{mediaType};
		} else {
			if (languageName.contains("%")) {
				whereClause = TableDownloads.COL_MEDIA_TYPE + "=? AND " + TableDownloads.COL_LANG + " LIKE ?";
			} else {
				whereClause = TableDownloads.COL_MEDIA_TYPE + "=? AND " + "UPPER(" + TableDownloads.COL_LANG + ")" + "=UPPER(?)";
			}
			whereArgs = new String[]{mediaType, languageName};
		}

		Cursor cursor = data.query(TableDownloads.NAME, null, whereClause, whereArgs, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				JSONObject titlesJSONObject = new JSONObject();
				JSONObject titleObject = new JSONObject();
				titleObject.put("name",cursor.getString(cursor.getColumnIndex(TableDownloads.COL_NAME)));
				titleObject.put("refId", cursor.getString(cursor.getColumnIndex(TableDownloads.COL_REF_ID)));
				String thumb_url = cursor.getString(cursor.getColumnIndex(TableDownloads.COL_THUMBNAIL_URL));

				JSONObject boxartJSONObject = new JSONObject();
				boxartJSONObject.put("uri", thumb_url);
				boxartJSONObject.put("type", "Mobile cinematic low");

				JSONObject urlJSONObject = new JSONObject();
				urlJSONObject.put("url", boxartJSONObject);

				JSONArray boxartUrlsJSONArray = new JSONArray();
				boxartUrlsJSONArray.add(urlJSONObject);

				titleObject.put("boxArtUrls", boxartUrlsJSONArray);

				titlesJSONObject.put("title", titleObject);
				titlesJSONArray.add(titlesJSONObject);
			}
			cursor.close();
		}

		jsonObject.put("titles",titlesJSONArray);
		return jsonObject;
	}
	
	/**
	 * A null language returns every row of the media type. A language containing % is matched with
	 * LIKE; any other language is compared case-insensitively and exactly, so "english" finds
	 * "English".
	 */
	public List<KoloMedia> getDownloadsByLanguageName(Context context, String mediaType, String languageName){
		String whereClause;
        String[] whereArgs;
        
        if (languageName == null){
        	whereClause = TableDownloads.COL_MEDIA_TYPE+"=?";
        	whereArgs = new String[]{mediaType};
        }
        else{
            if (languageName.contains("%")){
                whereClause = TableDownloads.COL_MEDIA_TYPE+"=? AND "+TableDownloads.COL_LANG+" LIKE ?";
            }
            else {
                whereClause = TableDownloads.COL_MEDIA_TYPE+"=? AND "+"UPPER("+TableDownloads.COL_LANG+")"+"=UPPER(?)";
            }

        	whereArgs = new String[]{mediaType, languageName};
        }

        return getDownloads(context, whereClause, whereArgs);
	}
	
	/**
	 * A null pattern gives an empty list without a query. In LIKE, _ also matches any single
	 * character, so "ENGESV_JHN_%" also matches ref_ids with other characters in those places.
	 */
	public List<KoloMedia> getDownloadsByPartialRefId(Context context, String partialRefId){
		List<KoloMedia> list = new ArrayList<KoloMedia>();
		if (partialRefId == null){
			return list;
		}
		
		String whereClause = TableDownloads.COL_REF_ID+" LIKE ?";
        String[] whereArgs = new String[]{partialRefId};
        
        return getDownloads(context, whereClause, whereArgs);
	}
	
	/**
	 * Exact ref_id match returning the first row, or null for a null refId or no match.
	 */
	public KoloMediaAndDownloadInfoAndFilename getDownloadByRefId(Context context, String refId){
		SQLiteDatabase data = getDatabase(context);
		data.execSQL(TableDownloads.CREATE);
		if (refId != null){
			return getDownload(context, TableDownloads.COL_REF_ID+"=?", new String[]{refId});
		}
		else{
			return null;
		}
	}
	
	@java.lang.Deprecated
	public KoloMediaAndDownloadInfoAndFilename getDownloadByFilename(Context context, String filename){
		SQLiteDatabase data = getDatabase(context);
		data.execSQL(TableDownloads.CREATE);
		if (filename != null){
			return getDownload(context, TableDownloads.COL_FILENAME+"=?", new String[]{filename});
		}
		else{
			return null;
		}
	}
	
	/**
	 * Exact URL match returning the first row, or null for a null url or no match.
	 */
	public KoloMediaAndDownloadInfoAndFilename getDownloadByUrl(Context context, String url){
		SQLiteDatabase data = getDatabase(context);
		data.execSQL(TableDownloads.CREATE);
		if (url != null){
			return getDownload(context, TableDownloads.COL_URL+"=?", new String[]{url});
		}
		else{
			return null;
		}
	}
	
	/**
	 * Adds the stored file name to the media and download info, so a single lookup gives callers
	 * all three.
	 */
	public static class KoloMediaAndDownloadInfoAndFilename extends KoloMediaAndDownloadInfo{
		public String filename;

		public KoloMediaAndDownloadInfoAndFilename(KoloMedia media, DownloadInfo info, String _filename){
			super(media, info);
			filename = _filename;
		}
	}
    
}
