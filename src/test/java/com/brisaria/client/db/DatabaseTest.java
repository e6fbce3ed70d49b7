/*
 * Tests Database's static API after DemoActivity has set it up, on an item table created with two
 * indexes. It covers inserts, upserts and replaces, multi-table inserts, updates by key or
 * condition, deletes and drops, and the SUCCESS or FAILURE answers. It also covers the switch-off
 * dropAllTable performs through Constants.isSqliteEnabled, and requests run on another thread by
 * SqliteAsyncExecutor.
 */
package com.brisaria.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisaria.arvind.app.Constants;
import com.brisaria.arvind.app.DemoActivity;
import com.brisaria.client.app.SqliteAsyncExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Before
	public void openAsTheAppDoes() {
		Constants.isSqliteEnabled = true;
		Robolectric.buildActivity(DemoActivity.class).setup();
		assertTrue(Database.createNewTables("CREATE TABLE item (id TEXT PRIMARY KEY, shop TEXT, name TEXT, qty TEXT)",
				true, new JSONArray().put("idx_item_name").put("idx_item_qty"), "item",
				new JSONArray().put("name").put("qty")));
	}

	private static JSONObject row(String id, String shop, String name, String qty) throws Exception {
		return new JSONObject().put("id", id).put("shop", shop).put("name", name).put("qty", qty);
	}

	private static String name(String id) throws Exception {
		return Database.readRecords("item", "WHERE id = '" + id + "'").getJSONObject(0).getString("name");
	}

	private static void runOnThread(JSONObject request) throws Exception {
		// Joining the thread makes sure its writes are finished before the next assertion.
		Thread thread = new Thread(new SqliteAsyncExecutor(request));
		thread.start();
		thread.join();
	}

	@Test
	public void createdTableAndIndexesExist() throws Exception {
		assertTrue(Database.checkExistingTables("item"));
		assertFalse(Database.checkExistingTables("missing"));
		JSONArray indexes = (JSONArray) Database.executeRawQuery(
				"SELECT name FROM sqlite_master WHERE type='index' AND tbl_name='item' AND name LIKE 'idx_%' ORDER BY name");
		// ORDER BY name keeps the JSON string comparison stable.
		assertEquals("[{\"name\":\"idx_item_name\"},{\"name\":\"idx_item_qty\"}]", indexes.toString());
	}

	@Test
	public void insertsAndReads() throws Exception {
		assertEquals(1, Database.insert("item", new JSONArray().put(row("1", "a", "pen", "2"))));
		// Row 1 becomes ink and row 2 (cap) is added.
		Database.insertOrUpdate("item", new JSONArray().put(row("1", "a", "ink", "3")).put(row("2", "a", "cap", "1")));
		// With id,shop,name as the columns, row 2 is replaced (cap to lid), row 3 is added, and
		// the answer is SUCCESS.
		assertEquals("SUCCESS", Database.insertOrReplace("item",
				new JSONArray().put(row("3", "b", "pad", "9")).put(row("2", "a", "lid", "5")), "id,shop,name"));
		// The answer maps each table to a number; for item it matches the rowid of the last row
		// inserted, row 5.
		JSONObject result = (JSONObject) Database.insertMultipleTableData(
				new JSONObject().put("item", new JSONArray().put(row("4", "b", "map", "1")).put(row("5", "b", "box", "1"))));

		JSONArray last = (JSONArray) Database.executeRawQuery("SELECT rowid FROM item WHERE id = '5'");
		assertEquals(last.getJSONObject(0).getLong("rowid"), result.getLong("item"));
		assertEquals("ink", name("1"));
		assertEquals("lid", name("2"));
		// Rows 1 to 5 make five, and shop b holds rows 3, 4 and 5.
		assertEquals(5, Database.getCount("item", ""));
		assertEquals(3, Database.getCount("item", "WHERE shop = 'b'"));
		// Naming colour, which item lacks, yields FAILURE rather than an exception, as does a
		// missing table below.
		assertEquals("FAILURE", Database.insertOrReplace("item", new JSONArray().put(row("6", "b", "x", "1")), "id,colour"));
		assertEquals("FAILURE", Database.execSQL("INSERT INTO nowhere VALUES (1)"));
	}

	@Test
	public void updates() throws Exception {
		Database.insert("item", new JSONArray().put(row("1", "a", "pen", "2")).put(row("2", "a", "pen", "2"))
				.put(row("3", "b", "pen", "2")));
		Database.update("item", new JSONObject().put("name", "ink"), "id", "1");
		// The cast selects the overload taking an Object, here given a full WHERE clause.
		Database.update("item", (Object) new JSONObject().put("qty", "7"), "WHERE shop = 'b'");
		// Matches on both id and shop, so only row 2 gets qty 0 and keeps its name pen.
		Database.updateBasedOnCondition("item", new JSONArray().put(row("2", "a", "pen", "0")), "id,shop");

		assertEquals("ink", name("1"));
		assertEquals("pen", name("2"));
		// Only row 3 is in shop b, so one row has qty 7.
		assertEquals(1, Database.getCount("item", "WHERE qty = '7'"));
		assertEquals(1, Database.getCount("item", "WHERE id = '2' AND qty = '0'"));
	}

	@Test
	public void deletesAndDrops() throws Exception {
		Database.insert("item", new JSONArray().put(row("1", "a", "pen", "2")).put(row("2", "a", "ink", "2"))
				.put(row("3", "b", "cap", "2")).put(row("4", "b", "lid", "2")));
		assertEquals("SUCCESS", Database.delete("item", "WHERE id = '1'"));
		// Removes every row whose id is listed, 2 and 3, leaving 4 alone once row 1 is gone.
		Database.deleteMultiple("item", "id", new JSONArray().put("2").put("3"));
		assertEquals(1, Database.getCount("item", ""));
		assertEquals("4", Database.readRecords("item", "").getJSONObject(0).getString("id"));
		// Any column can act as the match key; this removes row 4 by name.
		Database.deleteMultiple("item", "name", new JSONArray().put("lid"));
		assertEquals(0, Database.getCount("item", ""));

		assertEquals("SUCCESS", Database.dropTable("item"));
		assertFalse(Database.checkExistingTables("item"));
	}

	@Test
	public void dropAllTableRemovesEverythingAndTurnsTheDatabaseOff() throws Exception {
		// Drops every table, including latestUpdate, and sets isSqliteEnabled to false; an insert
		// then answers -1.
		assertEquals("SUCCESS", Database.dropAllTable());
		assertFalse(Constants.isSqliteEnabled);
		assertEquals(-1, Database.insert("item", new JSONArray().put(row("1", "a", "pen", "2"))));
		Constants.isSqliteEnabled = true;
		assertFalse(Database.checkExistingTables("item"));
		assertFalse(Database.checkExistingTables("latestUpdate"));
	}

	@Test
	public void asyncExecutorInsertsUpdatesAndDrops() throws Exception {
		// methodName chooses the operation; data is a row for an insert, a column map for an
		// update and empty for dropping all.
		runOnThread(new JSONObject().put("methodName", "INSERT_DATA_ASYNC").put("tableName", "item")
				.put("condition", "").put("data", row("1", "a", "pen", "2")));
		assertEquals("pen", name("1"));
		runOnThread(new JSONObject().put("methodName", "UPDATE_WITH_CONDITION_ASYNC").put("tableName", "item")
				.put("condition", "WHERE id = '1'").put("data", new JSONObject().put("name", "ink")));
		assertEquals("ink", name("1"));
		runOnThread(new JSONObject().put("methodName", "DROP_ALL_TABLE_ASYNC").put("tableName", "")
				.put("condition", "").put("data", ""));
		// The async drop switches the database off just as dropAllTable does.
		assertFalse(Constants.isSqliteEnabled);
		Constants.isSqliteEnabled = true;
		assertFalse(Database.checkExistingTables("item"));
	}
}
