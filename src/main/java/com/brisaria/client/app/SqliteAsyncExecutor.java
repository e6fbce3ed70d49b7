/*
 * Runs one database job on whatever thread executes it. A JSON request names the operation, the
 * table, a condition and data, and run() hands them to the matching static Database method.
 */
package com.brisaria.client.app;

import com.brisaria.client.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqliteAsyncExecutor implements Runnable {
	private Object args;
	enum SQLiteAsyncOperation {
		INSERT_DATA_ASYNC,
		UPDATE_WITH_CONDITION_ASYNC,
		DROP_ALL_TABLE_ASYNC
	}
	public SqliteAsyncExecutor(Object reqObj) {
		System.out.println("SqliteAsyncInsert");
		this.args = reqObj;
	}
	
	@Override
	public void run() {
		 
		 try {
			JSONObject argsObj = (JSONObject)args;
			String method = argsObj.getString("methodName");
			String tableName = argsObj.getString("tableName");
			// org.json get throws when a key is absent, so condition and data must both be present
			// even for DROP_ALL_TABLE_ASYNC; otherwise the catch below logs and nothing runs.
			Object condition = argsObj.get("condition");	
			Object data = argsObj.get("data");
			System.out.println("#########################################################");
			System.out.println("tableName === "+tableName);
			System.out.println("#########################################################");
			
			// valueOf throws IllegalArgumentException for an unknown methodName, and that is not a
			// JSONException, so it leaves run().
			switch(SQLiteAsyncOperation.valueOf(method)) {
				case INSERT_DATA_ASYNC:
					JSONArray dataArr = new JSONArray();
					// A single object is wrapped in a one-element array; any other data type
					// leaves the array empty, so no rows are written.
					if(data instanceof JSONArray) {
						dataArr = (JSONArray)data;
					} else if (data instanceof JSONObject) {
						dataArr.put(data);
					}
					Database.insertOrUpdate(tableName, dataArr);
					break;
				case UPDATE_WITH_CONDITION_ASYNC:
					Database.updateWithCondition(tableName, data, (String)condition);
					break;
				case DROP_ALL_TABLE_ASYNC:
					Database.dropAllTable();
					break;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
	}
}
