/*
 * Resolves one lasting identifier per process and caches it in static state. init runs once: it
 * may open a log file, then createUUID tries a line in a hidden file at the external storage root,
 * then the "uuid" key in private shared preferences, then a UUID built from Device.getUtdid, and
 * last a random UUID. The value that is found is copied into whichever of the two stores lacks it,
 * so a later run finds it earlier in that chain. getUuid returns the cached value.
 * createUUIDDeprecated keeps the id in a Downloads file, reached through MediaStore or direct file
 * access depending on the target SDK.
 */
package com.norvofen.union.extend.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import me.ywy.device.Device;

@SuppressWarnings("deprecation")
public class UTDid {

	/**
	 * Cached result of init; it keeps the default value until init finishes, and getUuid returns
	 * it as it stands.
	 */
	private static String joy_uuid = "0000000000000000000000";
	/**
	 * Dot-prefixed file name at the external storage root, shared by readFromSDCard, writeToSDCard
	 * and delSDConfig.
	 */
	private static String SD_UUID_CONFIG = ".UTSystemConfigForJoyGame";
	/**
	 * Title and display name of the Downloads entry used only by createUUIDDeprecated.
	 */
	private static final String TEMP_FILE_NAME = "joy_game_uuid";
	private static final String TEMP_FILE_NAME_MIME_TYPE = "application/octet-stream";
	/**
	 * isEmptyUUID treats this value the same as a missing or blank id.
	 */
	private static final String DEFAULT_UUID = "0000000000000000000000";

	private static boolean hadInit = false;

	/**
	 * Stays null unless init ran with isDebug and an external files dir was available; Debug
	 * checks this field, not logToFile.
	 */
	private static File logFile = null;
	private static boolean logToFile = false;

	public static void init(Context context,boolean isDebug) {

		// A second call returns at once, so its isDebug argument is ignored and the first id stays
		// cached.
		if(hadInit) {
			Debug("Already init before, uuid => "+joy_uuid);
			return;
		}
		logToFile = isDebug;

		// getExternalFilesDir can return null when shared storage is unavailable, and then file
		// logging stays off.
		if(logToFile && context.getExternalFilesDir(null) != null) {
			logFile = new File(context.getExternalFilesDir(null).getPath() + File.separator + "uuid_log.txt");
		}

		joy_uuid = createUUID(context);
		// Set only after createUUID returns, so getUuid reports "before init" for the whole
		// lookup.
		hadInit = true;
		Debug("final uuid => "+joy_uuid);
	}

	private static  String createUUID(Context context) {

		//优先尝试从外部文件读取uuid
		//1. external sd card file
		//2. internal shared preferences
		//3. jar get
		//4. UUID.randomUUID 自生
		String tmp_uuid;
		// An id found on external storage is copied into preferences, so it survives if the SD
		// file is later removed.
		tmp_uuid = readFromSDCard();
		if(!isEmptyUUID(tmp_uuid)) {
			writeToInternal(context,tmp_uuid);
			return tmp_uuid;
		}

		// A preferences hit recreates the SD file, so both stores hold the same id again.
		tmp_uuid = readFromInternal(context);
		if(!isEmptyUUID(tmp_uuid)) {
			writeToSDCard(tmp_uuid);
			return tmp_uuid;
		}

		// A null from readFromJar, which happens when that lookup throws, falls through to a
		// random UUID.
		tmp_uuid = readFromJar(context);
		if(isEmptyUUID(tmp_uuid))
			tmp_uuid = UUID.randomUUID().toString();

		// A newly made id is written to both stores before it is returned.
		writeToSDCard(tmp_uuid);
		writeToInternal(context,tmp_uuid);

		return tmp_uuid;
	}

	public static String getUuid(){
		// Calling before init only logs an error; the default zero value is still returned.
		if(!hadInit)
			Log.e("UTDid","Before init function call, uuid => "+joy_uuid);
		return joy_uuid;
	}

	private static void Debug(String msg) {
		Logger.i("UTDid " + msg);
		if (logFile != null) {
			try {
				// Opened in append mode and closed after each message, so lines build up across
				// runs with a "yyyy-MM-dd HH:mm:ss >> " prefix.
				FileWriter writer = new FileWriter(logFile, true);
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String debug = dateFormat.format(date) + " >> " + msg + System.getProperty("line.separator");
				writer.write(debug);
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String readFromJar(Context context){
		String uuid = null;
		try {
			// nameUUIDFromBytes builds a name-based UUID, so the same getUtdid string always maps
			// to the same UUID; any exception leaves uuid null.
			uuid = UUID.nameUUIDFromBytes(Device.getUtdid(context).getBytes()).toString();
			Debug("read uuid from jar =>" + uuid);
		}catch (Exception e){

			e.printStackTrace();
			Debug("read uuid from jar error: " + e.getMessage());
		}

		return uuid;
	}


	private static String readFromSDCard(){
		String tmp_uuid = null;
		try
		{
			// "mounted" is the value of Environment.MEDIA_MOUNTED; with no mounted storage the
			// result stays null.
			if ("mounted".equals(Environment.getExternalStorageState())) {
				String dirPath = Environment.getExternalStorageDirectory().getPath();
				File file = new File(dirPath + File.separator + SD_UUID_CONFIG);
				if (file.exists()) {
					FileReader fr = new FileReader(file);
					BufferedReader reader = new BufferedReader(fr);
					// Only the first line is read; a blank line later counts as empty through
					// isEmptyUUID's trim.
					tmp_uuid = reader.readLine();
					reader.close();
					fr.close();
					Debug("read uuid from sd config file => " + tmp_uuid);
				}
			}
		} catch (Exception e) {
			// Failures such as a missing storage permission give null, so createUUID moves on to
			// preferences.
			Debug("read uuid from sd config file error: " + e.getMessage());
		}

		return tmp_uuid;
	}

	private static void writeToSDCard(String uuid){
		try
		{
			if ("mounted".equals(Environment.getExternalStorageState())) {

				String dirPath = Environment.getExternalStorageDirectory().getPath();
				File file = new File(dirPath + File.separator + SD_UUID_CONFIG);
				if (!file.exists())
				{
					// The exists check is repeated afterwards, so the write happens only when the
					// file is really there.
					file.createNewFile();
				}

				if (file.exists())
				{
					// A FileWriter without append truncates the file, so it holds exactly one id.
					FileWriter fr = new FileWriter(file);
					BufferedWriter writer = new BufferedWriter(fr);
					writer.write(uuid);
					writer.flush();
					writer.close();
					fr.close();
					Debug("write uuid to sd config file => "+uuid);
				}

			}
		} catch (Exception e) {
			Debug("write uuid to sd config file error: " + e.getMessage());
		}
	}

	private static void delSDConfig(){
		try
		{
			if ("mounted".equals(Environment.getExternalStorageState())) {
				String dirPath = Environment.getExternalStorageDirectory().getPath();
				File file = new File(dirPath + File.separator + SD_UUID_CONFIG);
				if (file.exists())
				{
					Debug("del sd config file.");
					// A failed delete is only logged; the file stays and would be read on the next
					// call.
					boolean deleted = file.delete();
					if(!deleted)
						Debug("del sd config file error: "+file.getPath());
				}
			}
		} catch (Exception e) {
			Debug("del sd config file error: " + e.getMessage());
		}
	}


	private static String readFromInternal(Context context){

		String uuid = null;

		try {
			// The file name matches the SD file name without the leading dot.
			SharedPreferences sharedPreferences = context.getSharedPreferences("UTSystemConfigForJoyGame", Context.MODE_PRIVATE);
            // A missing key yields null, which createUUID treats as empty.
            uuid = sharedPreferences.getString("uuid",null);

            if(uuid != null) {
				Debug("read uuid from shared preferences => " + uuid);
			}

		}catch (Exception e){

			e.printStackTrace();
			Debug("read uuid from shared preferences error: " + e.getMessage());
		}

		return uuid;
	}

	private static void writeToInternal(Context context,String uuid){
		try
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("UTSystemConfigForJoyGame", Context.MODE_PRIVATE);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so no result is checked here.
			sharedPreferences.edit().putString("uuid",uuid).apply();
			Debug("write uuid to shared preferences => "+uuid);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static boolean isEmptyUUID(String uuid){
		// For example null, "   " and DEFAULT_UUID all return true, so each is handled as no id
		// found.
		return uuid == null
				|| uuid.trim().length() == 0
				|| uuid.equals(DEFAULT_UUID);
	}

	@Deprecated
	private static String createUUIDDeprecated(Context context) {

		// This local shadows the static field, so the routine never changes the cached id.
		String joy_uuid = null;

		// 获取jar包utdid
		String jar_uuid = readFromJar(context);
		boolean existUUID = false;

		//外部文件
		String sdcard_uuid = readFromSDCard();
		if (sdcard_uuid != null && sdcard_uuid.trim().length() != 0)
		{
			existUUID = true;
		}

		// A non-blank SD value wins over the jar value; unlike createUUID, DEFAULT_UUID is not
		// excluded here.
		joy_uuid = existUUID ? sdcard_uuid : jar_uuid;

		if (joy_uuid == null || joy_uuid.length() == 0) {
			return null;
		}

		// Starts from the device SDK level and uses the app's targetSdkVersion when
		// getApplicationInfo succeeds.
		int targetSdkVersion = Build.VERSION.SDK_INT;
		try {
			ApplicationInfo app = context.getApplicationInfo();
			targetSdkVersion = app.targetSdkVersion;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Apps targeting Q or above go through MediaStore Downloads; older targets use the public
		// Downloads directory directly.
		if(targetSdkVersion >= Build.VERSION_CODES.Q) {
			Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			ContentResolver resolver = context.getContentResolver();
			String[] idProjection = {MediaStore.Downloads._ID};
			String idSelection = MediaStore.Downloads.TITLE + "=?";
			String[] selectionArgs = {TEMP_FILE_NAME};
			Cursor idCursor = resolver.query(contentUri,null,null,null,null);
			while(idCursor.moveToNext()) {
				for(String columnName: idCursor.getColumnNames()) {
					System.out.println(columnName + ":" + idCursor.getString(idCursor.getColumnIndex(columnName)));
				}
			}
			// Looks up the entry whose TITLE equals TEMP_FILE_NAME and takes the _ID of the first
			// match.
			idCursor = resolver.query(contentUri, idProjection, idSelection, selectionArgs, null);
			if(idCursor != null && idCursor.moveToFirst()) {
				Uri uri = ContentUris.withAppendedId(contentUri, idCursor.getLong(0));
				idCursor.close();
				// the sd card uuid is moved into the download file first, then read back
				if(existUUID)
				{
					OutputStream out = null;
					try {
						out = resolver.openOutputStream(uri);
						if (out == null) {
							Debug("update local file error:" + uri.toString());
							return joy_uuid;
						}
						out.write(joy_uuid.getBytes());
						Debug("create local file with uuid => "+joy_uuid);
						// Once the SD id is in the Downloads entry, the hidden SD file is removed,
						// leaving the entry as the only copy.
						delSDConfig();

					} catch (FileNotFoundException ignore) {
						try {
							// If the matched entry cannot be opened, rows with that title are
							// deleted, so a later call takes the insert branch.
							resolver.delete(contentUri,idSelection,selectionArgs);
						} catch (Exception e) {
							e.printStackTrace();
						}
						ignore.printStackTrace();
					} catch (IOException ignore) {
						ignore.printStackTrace();
					}
					finally {
						if(out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				BufferedReader reader = null;
				InputStream in = null;
				try {
					in = resolver.openInputStream(uri);
					if(in != null) {
						reader = new BufferedReader(new InputStreamReader(in));
						// The first line replaces the local id; if no stream opens, the value
						// chosen earlier is kept.
						joy_uuid = reader.readLine();
						Debug("read uuid from local uuid =>" + joy_uuid);
					}
				} catch (FileNotFoundException ignore) {
					try {
						resolver.delete(contentUri,idSelection,selectionArgs);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ignore.printStackTrace();
				} catch (IOException ignore) {
					ignore.printStackTrace();
				} finally {
					if(reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// With no existing entry, one is inserted under Downloads with title, display
				// name, MIME type and relative path, and then the id is written into it.
				ContentValues fileValues = new ContentValues();
				fileValues.put(MediaStore.Downloads.TITLE, TEMP_FILE_NAME);
				fileValues.put(MediaStore.Downloads.MIME_TYPE, TEMP_FILE_NAME_MIME_TYPE);
				fileValues.put(MediaStore.Downloads.DISPLAY_NAME, TEMP_FILE_NAME);
				fileValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
				Uri uri = resolver.insert(contentUri,fileValues);
				if(uri != null) {
					OutputStream out = null;
					try {
						out = resolver.openOutputStream(uri);
						if(out == null) {
							Debug("create local file error:" + uri.toString());
							return joy_uuid;
						}
						out.write(joy_uuid.getBytes());
						Debug("create local file with uuid => " + joy_uuid);
						// The SD file is removed only when the id came from it.
						if(existUUID)
							delSDConfig();
					} catch (IOException ignore) {
						ignore.printStackTrace();
					} finally {
						if(out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					Debug("create local file error:" + uri);
				}
			}
		} else {
			// 生成文件夹
			File fileDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
			// A failed mkdirs is only logged; the file steps below then fail and are logged in
			// turn.
			if (!fileDir.exists() && !fileDir.mkdirs())
				Debug("create dir error: "+fileDir.getPath());
			// 生成文件
			File file = new File(fileDir, TEMP_FILE_NAME);

			// An existing file is read only when SD had no id; otherwise the file is created or
			// overwritten with the chosen id.
			if (!existUUID && file.exists()) {
				FileReader fr = null;
				BufferedReader reader = null;
				try {
					fr = new FileReader(file);
					reader = new BufferedReader(fr);
					joy_uuid = reader.readLine();
					Debug("read uuid from local uuid =>" + joy_uuid);
					reader.close();
					fr.close();
				} catch (IOException ignore) {
					ignore.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fr != null) {
						try {
							fr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				FileWriter writer = null;
				try {
					if(!file.exists() && !file.createNewFile())
						Debug("create file error: "+file.getPath());

					if (file.exists()) {
						// Append is false, so any earlier content is replaced.
						writer = new FileWriter(file, false);
						writer.write(joy_uuid);
						Debug("create local file with uuid => " + joy_uuid);
						if(existUUID)
						{
							delSDConfig();
						}

					}
					else
					{
						Debug("create file error: "+file.getPath());
					}
				} catch (IOException ignore) {
					Debug("create file error："+file.getPath());
					ignore.printStackTrace();
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// This is the file's value, the written SD or jar id, or null from the earlier return when
		// neither source had one.
		return joy_uuid;
	}
}
