/*
 * greenDAO data access object for AdsRevenue that creates and drops the ADS_REVENUE table and
 * converts between entity fields and table columns. Properties fixes each field's ordinal and
 * column name. bindValues writes an entity into a prepared statement, and the two readEntity
 * overloads build a new entity, or refill an existing one, from a cursor row starting at a given
 * offset. Ordinals, statement bind positions and cursor offsets all follow the same column order,
 * so adding a column means changing createTable, Properties, bindValues and both readEntity
 * methods together.
 */
package it.lannorio.adsrevenue.revenues;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class AdsRevenueDao extends AbstractDao<AdsRevenue, Long> {

	public static final String TABLENAME = "ADS_REVENUE";

	/**
	 * Properties of entity AdsRevenue.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinal n is read at cursor column offset+n and bound at statement index n+1; for
		 * example Revenue, ordinal 3, is bound at index 4 and read at offset+3.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true,
				"_id");
		public final static Property Adprovider = new Property(1, String.class,
				"adprovider", false, "ADPROVIDER");
		public final static Property Date = new Property(2, java.util.Date.class,
				"date", false, "DATE");
		public final static Property Revenue = new Property(3, Float.class,
				"revenue", false, "REVENUE");
		public final static Property Requests = new Property(4, Long.class,
				"requests", false, "REQUESTS");
		public final static Property Complete = new Property(5, Boolean.class,
				"complete", false, "COMPLETE");
		public final static Property LastAccessed = new Property(6, java.util.Date.class,
				"lastAccessed", false, "LAST_ACCESSED");
	}

	public AdsRevenueDao(DaoConfig config) {
		super(config);
	}

	public AdsRevenueDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
		// on an existing table does nothing instead of failing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "'ADS_REVENUE' ("
				+ "'_id' INTEGER PRIMARY KEY ,"
				+ "'ADPROVIDER' TEXT NOT NULL ,"
				+ "'DATE' INTEGER NOT NULL ," + // 2: date
				"'REVENUE' REAL," + // 3: revenue
				"'REQUESTS' INTEGER," + // 4: requests
				"'COMPLETE' INTEGER," + // 5: complete
				"'LAST_ACCESSED' INTEGER);"); // 6: lastAccessed
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ADS_REVENUE'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, AdsRevenue entity) {
		// Null fields are skipped rather than bound, so without this clear a value left from the
		// previous entity on this reused statement would be written where NULL was meant.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id is left unbound, so SQLite picks the INTEGER PRIMARY KEY value itself.
			stmt.bindLong(1, id);
		}
		stmt.bindString(2, entity.getAdprovider());
		stmt.bindLong(3, entity.getDate().getTime());

		Float revenue = entity.getRevenue();
		if (revenue != null) {
			stmt.bindDouble(4, revenue);
		}

		Long requests = entity.getRequests();
		if (requests != null) {
			stmt.bindLong(5, requests);
		}

		Boolean complete = entity.getComplete();
		if (complete != null) {
			// Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
			stmt.bindLong(6, complete ? 1L : 0L);
		}

		java.util.Date lastAccessed = entity.getLastAccessed();
		if (lastAccessed != null) {
			stmt.bindLong(7, lastAccessed.getTime());
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public AdsRevenue readEntity(Cursor cursor, int offset) {
		// Adprovider and date are read with no isNull check because their columns are declared NOT
		// NULL.
		AdsRevenue entity = new AdsRevenue( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.getString(offset + 1), // adprovider
				new java.util.Date(cursor.getLong(offset + 2)), // date
				cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // revenue
				cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // requests
				cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // complete
				cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)) // lastAccessed
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, AdsRevenue entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setAdprovider(cursor.getString(offset + 1));
		entity.setDate(new java.util.Date(cursor.getLong(offset + 2)));
		entity.setRevenue(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
		entity.setRequests(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
		entity.setComplete(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
		entity.setLastAccessed(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(AdsRevenue entity, long rowId) {
		// Copies the row id SQLite assigned on insert into the entity, so later updates and
		// deletes reach the same row.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(AdsRevenue entity) {
		return entity != null ? entity.getId() : null;
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
