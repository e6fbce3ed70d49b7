/*
 * Static helpers over one shared SQLite helper that turn JSON into SQL writes and turn query
 * results back into JSON arrays of string-valued objects. Every access goes through getDatabase,
 * which returns null while the Constants flag is off, and the methods then skip their work.
 * Connections stay open across calls. dropAllTable removes the listed tables, stops download
 * threads and clears the flag, so later calls return empty or default results. Table names, column
 * names and condition text are joined into SQL as given, while values are bound as arguments.
 */
package com.brisaria.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.arvind.app.Constants;
import com.brisaria.arvind.app.DownloadProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database extends CordovaActivity {
	/**
	 * Set by the constructor; getDatabase uses it to build the helper lazily.
	 */
	public static Context context = null;
	public static SQLiteHelper dbHelper; 
	public static SQLiteHelper readableHelper;
	/**
	 * Result strings returned by execSQL, delete, dropTable, dropAllTable and insertOrReplace;
	 * callers compare them with equals.
	 */
	public static String SUCCESS = "SUCCESS";
	public static String FAILURE = "FAILURE";
	
	/**
	 * Because the fields are static, each new instance replaces the shared context and helper. Any
	 * exception is swallowed after a message.
	 */
	public Database(Context context) {
		try {
			Database.context = context;
			dbHelper = new SQLiteHelper(context);
		} catch(Exception e) {
			System.out.println("Error in constructor");
		}
	}
	
	/**
	 * Creates the helper on first use and turns on write-ahead logging for each handle it returns.
	 * Null comes back when the flag is off or when any exception is caught, which includes a
	 * permission other than READ or WRITE.
	 */
	public static SQLiteDatabase getDatabase(String permission) {
		SQLiteDatabase db = null;
		try {
			if (!Constants.isSqliteEnabled) {
				return null;
			}
			if (Database.dbHelper == null) {
				Database.dbHelper = new SQLiteHelper( Database.context );
			}
			if("READ".equals(permission)) {
				db = dbHelper.getReadableDatabase();
			} else if("WRITE".equals(permission))  {
				db = dbHelper.getWritableDatabase();
			}
			db.enableWriteAheadLogging();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return db;
	}
	
	public static SQLiteDatabase getWritableDatabase() {
		return getDatabase("WRITE");
	}
	
	// open connection
	public static SQLiteDatabase openReadableDataBace() {
		return getDatabase("READ");
	}

	// connections are kept open, so closing does nothing
	public static void close( SQLiteDatabase db ) {
	}
	
	// connections are kept open after exceptions as well
	public static void closeDataBaseWhenExceptionThrown( SQLiteDatabase db ) {
	}
	
	/**
	 * Runs the CREATE statement and optionally adds indexes. Returns false when the database is
	 * unavailable or the statement throws; index failures are handled inside createTableIndex.
	 */
	public static boolean createNewTables(String sqlquery, boolean isIndexRequired, Object indexColumnName,String tabName,Object indexType) {
		boolean isCreatedTable = false;
		SQLiteDatabase db = getWritableDatabase();
		if( null != db ) {
			
			try {
				db.execSQL(sqlquery);
				if( isIndexRequired ){
					createTableIndex(tabName,indexColumnName,indexType);
				}
			    close( db );
			    
			    // The result comes from a name lookup in sqlite_master, so a statement that
			    // succeeds but creates a differently named table still yields false.
			    isCreatedTable = checkExistingTables( tabName );
			} catch(Exception e) {
				closeDataBaseWhenExceptionThrown( db );
				System.out.println("Error while creating table "+e.getMessage());
			}
		}
		return isCreatedTable;
	}
	
	/**
	 * indexColumnName supplies the index names and indexType the column list at the same position.
	 * Example: names ["idx_a"] and types ["a,b"] on table t give CREATE INDEX IF NOT EXISTS idx_a
	 * on t(a,b);
	 */
	public static void createTableIndex(String tabName ,Object indexColumnName, Object indexType) {
		SQLiteDatabase db = getWritableDatabase();
		String sqlquery = null;
		
		try {
			if( null != db ) {
				
				JSONArray indexColumnArr = new JSONArray();
				JSONArray indexTypeArr = new JSONArray();
				if(indexColumnName instanceof String) {
					indexColumnArr.put(indexColumnName);
					indexTypeArr.put(indexType);
				} else if(indexColumnName instanceof JSONArray) {
					indexColumnArr = (JSONArray)indexColumnName;
					indexTypeArr = (JSONArray)indexType;
				}
				
				for(int k = 0; k < indexColumnArr.length(); k++) {
					String indexName = indexColumnArr.getString(k);
					// If the types array is shorter than the names array, getString throws here
					// and the remaining indexes are not created.
					String indexValue = indexTypeArr.getString(k);
					
					sqlquery = "CREATE INDEX IF NOT EXISTS "+ indexName + " on "+ tabName + "("+ indexValue +");";
					
					db.execSQL(sqlquery);
				}
				close( db );
			}
		} catch(Exception e) {
			closeDataBaseWhenExceptionThrown( db );
			System.out.println("Error in createTableIndex method "+e.getMessage());
		} 
	}
	
	/**
	 * Read inserted records from sqlite
	 */
	public static JSONArray readRecords(String tabName, String condition){
		// condition follows a space, so it must carry its own WHERE keyword, as in "WHERE id = 3";
		// an empty string reads the whole table.
		String sqlQuery  = "SELECT * FROM " + tabName + " " + condition	;
		return (JSONArray) Database.executeRawQuery(sqlQuery);
	}
	
	/**
	 * Inserts every non-null object as one row in a single transaction, storing each value as its
	 * string form. Returns the rowid of the last insert, or -1 on empty input, an unavailable
	 * database or an exception.
	 */
	public static long insert(String tableName, JSONArray dataKVP) {
		
		long index = -1;
		SQLiteDatabase db = getWritableDatabase();
		
		if( null != db ) {
			try {
				db.beginTransaction();
				for(int j = 0; j < dataKVP.length(); j++) {
					ContentValues values = new ContentValues();
					Object obj = dataKVP.get(j);
					// equals(null) matches JSONObject.NULL entries, which are not Java null but
					// compare equal to it.
					if(obj == null || obj.equals(null)) {
						continue;
					}
					JSONObject jsonObject = (JSONObject)obj;
					Iterator<?> iteratorObj = jsonObject.keys();
					String key = null;
					while(iteratorObj.hasNext()) {
						key = (String)iteratorObj.next();
						values.put(key, jsonObject.getString(key));
					}
					
					index = db.insert(tableName, null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(db);
				index = -1;
				System.out.println("Error in inserting method "+e.getMessage());
				e.printStackTrace();
			} finally {
				// endTransaction commits only if setTransactionSuccessful was reached; after an
				// exception the whole batch is rolled back.
				db.endTransaction();
				System.err.println("!!!!!!!!!!!! insert end tableName == "+tableName+" count "+index+" !!!!!!!!!!!!!!!!");
			}
		}
		System.err.println("!!!!!!!!!!!! insert start tableName == "+tableName+" !!!!!!!!!!!!!!!!");
		return index;
	}
	
	public static String execSQL(String query) {
		SQLiteDatabase db = getWritableDatabase();
		// Stays SUCCESS when the database is unavailable, because the statement is simply skipped;
		// it becomes FAILURE only when execution throws.
		String result = Database.SUCCESS;
		if( null != db ) {
			
			try {
				db.execSQL(query);
				close( db );
			} catch(Exception e) {
				closeDataBaseWhenExceptionThrown( db );
				System.out.println("Error in executing query "+e.getMessage());
				e.printStackTrace();
				result = Database.FAILURE;
			}
		}
		return result;
	}
	
	public static String delete(String tabName, String condition ) {
		String query = "";
		// A null or empty condition removes every row of the table.
		if(condition!=null && !condition.equals("") )
			query = "DELETE FROM "+tabName+" "+condition;
		else 
			query = "DELETE FROM "+tabName;
		
		String result = execSQL(query);
		return result;
	}
	
	/**
	 * Issues one bound DELETE per array value against colName. The first exception stops the loop
	 * and is only logged.
	 */
	public static void deleteMultiple(String tabName ,String  colName, JSONArray jsonArr) {
		SQLiteDatabase db = getWritableDatabase();
		
		try {
				for(int k = 0; k < jsonArr.length(); k++) {
					String value = jsonArr.getString(k);
					String whereclause = colName+" = ?";
					db.delete(tabName, whereclause,new String[]{value});
				}
				close( db );
		} catch(Exception e) {
			System.out.println("Error while geting count");
		} 
	}
	
	/**
	 * Runs only if the table exists, building one UPDATE with a placeholder per key. Example: data
	 * {a:1,b:"x"} with id and "7" gives UPDATE t SET a=?,b=? where id=? bound to ["1","x","7"].
	 * The key order may differ.
	 */
	public static void update (String tabName, JSONObject data , String columnName,String columnValue ){
		SQLiteDatabase db = getWritableDatabase();
		String sqlquery = null;
		
		try {
			
			 boolean isExist = checkExistingTables( tabName );
			if( null != db && isExist) {
				sqlquery = "UPDATE "+tabName +" SET ";
				List<Object> bindArgs = new ArrayList<Object>();
				int k =0;
				for(Iterator<?> iteratorObj = data.keys();iteratorObj.hasNext();)
				{
				   String key= (String)iteratorObj.next();
				   if(k ==0){
					   sqlquery +=  key +"=?" ;
					   k++;
				   }
				   else{
					   sqlquery += "," + key+"=?" ;
				   }
				   // The placeholder and its argument are appended in the same pass, which keeps
				   // them aligned whatever order the keys come in.
				   bindArgs.add(String.valueOf(data.get(key)));
				}
				// Without both a column name and a value there is no filter, and every row is
				// updated.
				if(columnName !=null &&  columnValue!=null ){
					sqlquery += " where " + columnName +"=?" ;
					bindArgs.add(columnValue);
				}
				db.execSQL(sqlquery, bindArgs.toArray());
				close( db );
			}
		} catch(Exception e) {
			closeDataBaseWhenExceptionThrown( db );
			e.printStackTrace();
			System.out.println("Error while updating record "+e.getMessage());
		} 
	}
	
	/**
	 * Runs one UPDATE per object, so data may be an array or a single object. condition is
	 * appended verbatim after the SET list and must include WHERE. Only JSONException is caught,
	 * so an SQLException from execSQL reaches the caller.
	 */
	public static void update(String tabName, Object data, String condition ) {
		SQLiteDatabase db = getWritableDatabase();
		String sqlquery = null;
		
		try {
			if( null != db ) {
				
				JSONArray dataArr = new JSONArray();
				if(data instanceof JSONArray) {
					dataArr = (JSONArray)data;
				} else if(data instanceof JSONObject) {
					dataArr.put(data);
				}
				
				for(int k=0; k < dataArr.length(); k++) {
					JSONObject dataObj = dataArr.getJSONObject(k);
					
					sqlquery = "UPDATE "+tabName +" SET ";
					List<Object> bindArgs = new ArrayList<Object>();
					int count =0;
					for(Iterator<?> iteratorObj = dataObj.keys();iteratorObj.hasNext();) {
					   String key= (String)iteratorObj.next();
					   if(count == 0){
						   sqlquery +=  key +"=?" ;
						   count++;
					   } else{
						   sqlquery += "," + key+"=?" ;
					   }
					   bindArgs.add(String.valueOf(dataObj.get(key)));
					}
					
					if(condition != null) {
						sqlquery += " " + condition+"" ;
					}
					db.execSQL(sqlquery, bindArgs.toArray());
				}
				
			} 
		} catch(JSONException e) {
			closeDataBaseWhenExceptionThrown(db);
			System.out.println("Error while updateing record "+e.getMessage());
			e.printStackTrace();
		} 
	}
	
	/**
	 * Here condition is a comma-separated list of key columns, not SQL, and each key's value comes
	 * from the object being updated. Example: condition "id,ver" with {id:5,ver:2,name:"a"} gives
	 * WHERE id=? AND ver=? bound to ["5","2"].
	 */
	public static void updateBasedOnCondition(String tabName, Object data, String condition ) {
		try {
			JSONArray dataArr = new JSONArray();
			if(data instanceof JSONArray) {
				dataArr = (JSONArray)data;
			} else if(data instanceof JSONObject) {
				dataArr.put(data);
			}
			
			for(int k=0; k < dataArr.length(); k++) {
				JSONObject dataObj = dataArr.getJSONObject(k);
				
				String primaryKey[] = condition.split(",");
				String whereStr = "WHERE ";
				List<Object> whereArgs = new ArrayList<Object>();
				for (int i = 0; i < primaryKey.length; i++) {
					if(i == 0) {
						whereStr += primaryKey[i]+"=?";
					} else {
						whereStr += " AND "+primaryKey[i]+"=?";
					}
					// get throws when the object lacks a key column; the catch sits outside the
					// loop, so the remaining objects are skipped.
					whereArgs.add(String.valueOf(dataObj.get(primaryKey[i])));
				}
				
				updateRow(tabName, dataObj, whereStr, whereArgs);
			}
				
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void updateRow(String tabName, JSONObject dataObj, String condition, List<Object> conditionArgs) {
		SQLiteDatabase db = getWritableDatabase();
		if( null == db ) {
			return;
		}
		try {
			String sqlquery = "UPDATE "+tabName +" SET ";
			List<Object> bindArgs = new ArrayList<Object>();
			int count = 0;
			for(Iterator<?> iteratorObj = dataObj.keys();iteratorObj.hasNext();) {
				String key = (String)iteratorObj.next();
				if(count == 0) {
					sqlquery += key + "=?";
					count++;
				} else {
					sqlquery += "," + key + "=?";
				}
				bindArgs.add(String.valueOf(dataObj.get(key)));
			}
			// SET arguments come first and condition arguments after, matching the order in which
			// the placeholders appear.
			sqlquery += " " + condition;
			bindArgs.addAll(conditionArgs);
			db.execSQL(sqlquery, bindArgs.toArray());
		} catch(JSONException e) {
			closeDataBaseWhenExceptionThrown(db);
			System.out.println("Error while updateing record "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static void updateWithCondition(String tabName, Object data, String condition ) {
		// SqliteAsyncExecutor reaches this for UPDATE_WITH_CONDITION_ASYNC.
		update(tabName, data, condition);
	}
	
	public static void singleUpdate(String tabName, Object jsonData, String condition) {
		update(tabName, jsonData, condition);
	}
	
	public static int getCount(String tabName, String condition) {
		
		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		
		if( null != db ) {
			try {
				// condition needs its own WHERE keyword. The result is 0 when the database is
				// unavailable or the query throws.
				String sqlquery = "SELECT COUNT (*) FROM "+tabName +" "+ condition;
				Cursor cursor = db.rawQuery(sqlquery, null);
				if( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
				}
				cursor.close();
				close( db );
			} catch(Exception e) {
				closeDataBaseWhenExceptionThrown( db );
				count = 0;
				System.out.println("Error while geting count "+e.getMessage());
				e.printStackTrace();
			} 
		}
		return count;
	}
	
	public static Object dropTable(String tabName ){
		String sqlQuery = "DROP TABLE IF EXISTS "+tabName+"";
		return execSQL(sqlQuery);
	}
	
	/**
	 * This method is used to drop all the tables in local DB
	 */
	public static Object dropAllTable(){
		String fnlResult = Database.SUCCESS;
		Object result;
		String sqlQuery  = "SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name";
		JSONArray jsonArr = (JSONArray)executeRawQuery(sqlQuery);
		try {
			for(int k=0; k < jsonArr.length(); k++) {
				String tabName = jsonArr.getJSONObject(k).getString("name");

				// checkExistingTables repeats the sqlite_master query, so the table list is read
				// again for each name.
				boolean isTableExist = checkExistingTables(tabName);
				result = Database.SUCCESS;
				if(isTableExist)
				 result = dropTable(tabName);
				if( !result.equals(Database.SUCCESS) ){
					fnlResult = Database.FAILURE;
				}			
			}
			// This runs only if the loop finishes without an exception. Once the flag is cleared,
			// getDatabase returns null and later calls skip their work.
			DownloadProcessor.terminateAllThreads();
			Constants.isSqliteEnabled = false;
		} catch( Exception ex){
			fnlResult = Database.FAILURE;
			ex.printStackTrace();
		}
		
		return fnlResult;
	}
	
	/**
	 * Check tables already exist or not on sqlite
	 */
	public static boolean checkExistingTables(String tabName) {
		boolean result = false;
		String sqlQuery  = "SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name";
		JSONArray jsonArr = (JSONArray)executeRawQuery(sqlQuery);
			
		if(tabName !=null && !tabName.equalsIgnoreCase("")){
			try {
				for(int k=0; k < jsonArr.length(); k++) {
					String tblName = jsonArr.getJSONObject(k).getString("name");
					if(tblName.equals(tabName)) {
						return true;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("Error in checking existing table method "+e.getMessage());
			} 
		}
		
		return result;
	}
	
	/**
	 * Returns one object per row, keyed by column name with string values. An SQL NULL becomes
	 * Java null, and put then leaves that key out. After an exception, the rows read so far are
	 * still returned.
	 */
	public static Object executeRawQuery(String query) {
		
		JSONArray jsonArr = new JSONArray();
		SQLiteDatabase db = openReadableDataBace();
		if( null != db ) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(query, null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject jsonObject = new JSONObject();
						int columnCount = cursor.getColumnCount();
						for(int k=0; k < columnCount; k++) {
							String value = cursor.getString(k);
							jsonObject.put(cursor.getColumnName(k), value);
						}
						jsonArr.put(jsonObject);
					} while (cursor.moveToNext());
				}
			} catch(Exception ex) {
				closeDataBaseWhenExceptionThrown( db );
				System.out.println("Error in executeRawQuery "+ex.getMessage());
				ex.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return jsonArr;
	}
	 
	/**
	 * Like insert, but CONFLICT_REPLACE makes a row that clashes with a unique or primary key
	 * replace the existing one. It returns the last rowid, or -1.
	 */
	public static long insertOrUpdate(String tableName, JSONArray dataKVP) {
		
		long index = -1;
		SQLiteDatabase db = getWritableDatabase();
		
		if( null != db ) {
			 
			try {
				db.beginTransaction();
				for(int j = 0; j < dataKVP.length(); j++) {
					Object obj = dataKVP.get(j);
					if(obj == null || obj.equals(null)) {
						continue;
					}
					// An entry that is not an object throws here and rolls back the whole batch.
					JSONObject jsonObject = dataKVP.getJSONObject(j);
					Iterator<?> iteratorObj = jsonObject.keys();
					ContentValues values = new ContentValues();
					String key = null;
					while(iteratorObj.hasNext()) {
						key = (String)iteratorObj.next();
						values.put(key, jsonObject.getString(key));
					}
					
					index = db.insertWithOnConflict(tableName, null, values,SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
				close( db );
			} catch (Exception ex) {
				closeDataBaseWhenExceptionThrown(db);
				index = -1;
				System.out.println("Error in insertOrUpdate "+ex.getMessage());
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return index;
	}
	
	/**
	 * selectFields picks and orders the columns, and each object contributes only those keys,
	 * bound as their JSON values. Example: "id,name" gives INSERT OR REPLACE INTO t(id,name)
	 * VALUES (?,?) ;
	 */
	public static String insertOrReplace(String tabName, JSONArray dataArr, String selectFields) {
		String result = Database.SUCCESS;
		
		SQLiteDatabase db = getWritableDatabase();
		if( null != db ) {
			try {
				db.beginTransaction();
				for(int k=0; k < dataArr.length(); k++) {
					// Non-object entries are skipped. A selected key missing from an object throws
					// and rolls back every row in the batch.
					if(dataArr.get(k) instanceof JSONObject) {
						JSONObject dataObj = dataArr.getJSONObject(k);
						String columns = "(";
						String separator = "";
						String placeholders = "(";
						String placeholder = "?";
						String paramArr[] = selectFields.split(",");
						Object[] data = new Object[paramArr.length];
						
						for (int l = 0; l < paramArr.length; l++) {
							String paramName = paramArr[l];
							columns += separator + paramName;
							placeholders += separator + placeholder;
							separator = ",";
							data[l] = dataObj.get(paramName);
						}
						
						columns += ") ";
						placeholders += ") ;";
						String sqlquery = "INSERT OR REPLACE INTO "+tabName + columns+ " VALUES " +placeholders;
						db.execSQL(sqlquery, data);
					}
				}
				
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				closeDataBaseWhenExceptionThrown(db);
				result = Database.FAILURE;
				System.out.println("Error in insertOrReplace "+ex.getMessage());
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
		} else {
			// Unlike execSQL, an unavailable database is reported as FAILURE here.
			result = Database.FAILURE;
		}
		return result;
	}
	
	/**
	 * Each key names a table whose array of objects is inserted without a transaction, so rows
	 * already written stay when a later row fails. The result maps each table to the rowid of its
	 * last insert.
	 */
	public static Object insertMultipleTableData( JSONObject multiTableDataObj ){
		
		JSONObject result = new JSONObject();
		for(Iterator<?> iteratorObj = multiTableDataObj.keys();iteratorObj.hasNext();)
		{
		  long index = -1;
		  String tableName = (String)iteratorObj.next();	
		  SQLiteDatabase db = getWritableDatabase();
		  // A table is left out of the result when the database is unavailable.
		  if( null != db ) {
		 
			  try {
				JSONArray dataKVP = multiTableDataObj.getJSONArray(tableName);
				for(int j = 0; j < dataKVP.length(); j++) {
					ContentValues values = new ContentValues();
					JSONObject jsonObject = dataKVP.getJSONObject(j);
					
					
					for(Iterator<?> iteratorObjs = jsonObject.keys();iteratorObjs.hasNext();)
					{
						String key = (String)iteratorObjs.next();
						values.put(key, jsonObject.getString(key));
					}
					
					index = db.insert(tableName, null, values);
				  }
				
				  result.put(tableName, index);
				  
				  close( db );
			  } catch (JSONException e) {
				try {
					result.put(tableName, index);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			  }
			}
		 }
		 
		return result;
	}
}
