/*
 * Holds a playlist as a list of KoloMedia entries plus a display name, a translated name and the
 * path of the JSON file it lives in. Constructors either read an existing file through build(),
 * which parses the JSON and appends media, or create a fresh UUID-named file in the user playlists
 * directory and write it at once via save(). The shared gson instance turns the list back into
 * JSON containing only the name and media fields. Parcelable support carries the whole object,
 * including the subclass's extra filename, across Android component boundaries.
 */
package org.elretia.kololibrary.configuration;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.elretia.kololibrary.R;
import org.elretia.kololibrary.TextTranslator;

public class KoloPlaylist extends ArrayList<KoloMedia> implements Parcelable, Comparable<KoloPlaylist> {
	
	/**
	 * Built once in the static block. KoloPlaylistSerializer is registered for the subclass too,
	 * so a PlaylistAndFilename serializes to the same name-and-media JSON and its own filename
	 * field is left out.
	 */
	static final Gson gson;
	
	private String name;
	private String nameNative;
	private String filename;
	
	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(KoloMedia.class, new KoloMedia.KoloMediaSerializer());
		gsonBuilder.registerTypeAdapter(KoloPlaylist.class, new KoloPlaylist.KoloPlaylistSerializer());
		gsonBuilder.registerTypeAdapter(KoloPlaylist.PlaylistAndFilename.class, new KoloPlaylist.KoloPlaylistSerializer());
		
		gson = gsonBuilder.create();
	}
	
	/**
	 * Adds a second filename field on top of the path inherited from KoloPlaylist. It is written
	 * to the parcel after all parent fields, so the Parcel constructor must read it last, after
	 * super(in).
	 */
	public static class PlaylistAndFilename extends KoloPlaylist {
		public String filename;
		
        public PlaylistAndFilename(Context context, File file, String filename) throws IOException {
			super(context, file);
			this.filename = filename;
		}
	
	    protected PlaylistAndFilename(Parcel in) {
	    	super(in);
			filename = in.readString();
		}
		
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	    	super.writeToParcel(dest, flags);
	        dest.writeString(filename);
	    }
	    
	    public static final Creator<PlaylistAndFilename> CREATOR = new Creator<PlaylistAndFilename>() {
	        @Override
	        public PlaylistAndFilename createFromParcel(Parcel in) {
	            return new PlaylistAndFilename(in);
	        }
	
	        @Override
	        public PlaylistAndFilename[] newArray(int size) {
	            return new PlaylistAndFilename[size];
	        }
	    };
	}
	
	/**
	 * Builds an in-memory playlist with no file I/O; nothing is written until save() is called
	 * with a non-empty filename.
	 */
	public KoloPlaylist(String name, String nameNative, String filename) {
		super();
		this.name = name;
		this.nameNative = nameNative;
		this.filename = filename;
	}
	
	/**
	 * Passing false always throws. With true, the playlist gets a new random file name under the
	 * user playlists directory and is written straight away, so each call creates one new file.
	 */
	public KoloPlaylist(Context context, boolean saveEmptyPlaylist) throws IOException {
		super();
		if (!saveEmptyPlaylist) {
			throw new RuntimeException("To keep from accidentally duplicating the playlist in the filesystem,"
					+ "you must call the constructor that has the filename in it when there is an existing filename.");
		}
		setFilename(getUserPlaylistsDir(context) + File.separator +
				UUID.randomUUID().toString() + ".koloplaylist");
		save();
	}
	
	/**
	 * Creates the new file first through the constructor above, then fills name and media from the
	 * JSON and writes the file again with the parsed content.
	 */
	public KoloPlaylist(Context context, String json, boolean saveEmptyPlaylist) throws IOException {
		this(context, saveEmptyPlaylist);
		build(context, json);
		save();
	}
	
	/**
	 * Loads an existing playlist without writing it. The file's absolute path becomes filename, so
	 * a later save() overwrites the same file.
	 */
	public KoloPlaylist(Context context, File file) throws IOException {
		super();
		filename = file.getAbsolutePath();
		build(context, FileUtils.readFileToString(file));
	}
	
	public KoloPlaylist(Context context, String filename) throws IOException {
		super();
		File file = new File(filename);
		setFilename(filename);
		build(context, FileUtils.readFileToString(file));
	}
	
    /**
     * Reads fields in exactly the order writeToParcel writes them: media list, name, nameNative,
     * filename.
     */
    protected KoloPlaylist(Parcel in) {
    	super();
    	in.readTypedList(this, KoloMedia.CREATOR);
		name = in.readString();
		nameNative = in.readString();
		filename = in.readString();
	}
	
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeTypedList(this);
        dest.writeString(name);
        dest.writeString(nameNative);
        dest.writeString(filename);
    }

	@Override
	public int describeContents() {
		return 0;
	}
    
    /**
     * Linear scan counting entries whose mediaType equals the argument; an empty playlist gives 0.
     */
    public int getAmountOfMediaType(int mediaType) {
		int amount = 0;
		
		for (KoloMedia media : this) {
			if (media.mediaType == mediaType) {
				amount++;
			}
		}
		
		return amount;
	}
    
	/**
	 * A missing, null, non-primitive or empty name falls back to the localized unknown string, and
	 * nameNative is always recomputed from the final name. Media elements are appended to whatever
	 * the list already holds rather than replacing it. A missing or non-array media field leaves
	 * the list unchanged.
	 */
	protected void build(final Context context, String json) {
		JsonObject object = (new JsonParser()).parse(json).getAsJsonObject();
		JsonElement element;
		if (object.has("name")){
			element = object.get("name");
			if (!element.isJsonNull() && element.isJsonPrimitive()) {
				this.name = element.getAsString();
			}
		}
		if (name == null || name.length() == 0) {
			name = context.getResources().getString(R.string.unknown);
		}
		nameNative = TextTranslator.getInstance().translate(name);

		if (object.has("media")) {
			element = object.get("media");
			if (!element.isJsonNull() && element.isJsonArray()) {
				JsonArray jsonArray = element.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					add(gson.fromJson(jsonArray.get(i), KoloMedia.class));
				}
			}
		}
	}
	
	/**
	 * An empty filename turns saving into a no-op. delete() relies on that by clearing the
	 * filename, so a deleted playlist is never written back.
	 */
	public void save() throws IOException {
		if (filename.length() > 0) {
			FileUtils.write(new File(filename), toJson());
		}
	}
	
	public void delete() throws IOException {
		File file = new File(filename);
		filename = "";
		file.delete();
	}
	
	public String toJson() throws IOException {
		return gson.toJson(this);
	}
	
	public String getName() {
		return name;
	}
	
	public String getNameNative() {
		return nameNative;
	}
	
	/**
	 * Only the name changes: nameNative keeps its earlier translation, and the file is not updated
	 * until save().
	 */
	public void setName(String name) throws IOException {
		this.name = name;
	}
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) throws IOException {
		this.filename = filename;
	}
	
	public static File getStockPlaylistsDir(Context context) {
		return context.getDir("stockplaylists", Context.MODE_PRIVATE);
	}
	
	public static File getUserPlaylistsDir(Context context) {
		return context.getDir("playlists", Context.MODE_PRIVATE);
	}

	public static final Creator<KoloPlaylist> CREATOR = new Creator<KoloPlaylist>() {
        @Override
        public KoloPlaylist createFromParcel(Parcel in) {
            return new KoloPlaylist(in);
        }

        @Override
        public KoloPlaylist[] newArray(int size) {
            return new KoloPlaylist[size];
        }
    };

	/**
	 * Writes only name and the media array, with each media item passed through the shared gson so
	 * KoloMediaSerializer handles it; nameNative and filename never reach the JSON.
	 */
	public static class KoloPlaylistSerializer implements JsonSerializer<KoloPlaylist> {

		@Override
		public JsonElement serialize(KoloPlaylist playlist, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject object = new JsonObject();
			object.addProperty("name", playlist.name);
			JsonArray jsonArray = new JsonArray();
			for (KoloMedia media : playlist) {
				JsonElement jsonNode = gson.toJsonTree(media, KoloMedia.class);
				jsonArray.add(jsonNode);
			}
			object.add("media", jsonArray);
			return object;
		}
		
	}

	/**
	 * Orders by name with String.compareTo, which is case-sensitive, so "b" sorts after "Z".
	 */
	@Override
	public int compareTo(KoloPlaylist another) {
		return name.compareTo(another.name);
	}
	
}
