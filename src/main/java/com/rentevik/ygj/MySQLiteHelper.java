/*
 * Opens the app's SQLite database through a lazily created shared instance, creating three tables,
 * each with one index on a text column. Write helpers take the writable database and close it
 * after each call, while query helpers hand back or read a Cursor from the readable database. The
 * scalar readers return the first column of the first row, falling back to a caller-given default
 * when the query fails or finds no rows.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper { 
	
	private static MySQLiteHelper instance = null;
	public static MySQLiteHelper shareInstance() {
  		if(instance ==null) {
  			// The first call builds the helper on MyApplication's context with the name and
  			// version from CommonInfo; later calls reuse it.
  			instance = new MySQLiteHelper(MyApplication.getInstance(),CommonInfo.MyDataBase,null,CommonInfo.MyDataBaseVer);
  		}	
  		return instance;
	}
	

	public MySQLiteHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any older version runs addShopIdColumn whatever its exact number. onCreate already defines
		// shopId, so new installs never reach this path.
		if (oldVersion<CommonInfo.MyDataBaseVer) {
			addShopIdColumn(db);
		}	
	}
	
	
	private void createTables(SQLiteDatabase db) {
		// The index statements name commonselect, serverscheme and prnserverpara directly, so the
		// CommonInfo table constants must hold these names; "if not exists" makes running the list
		// again harmless.
		String[] newsqls = new String[]{
				"create table if not exists "+CommonInfo.tb_commonselect+"("
				+"recno integer primary key,"
				+"stylecode nvarchar,"
				+"maincode nvarchar,"
				+"itemname nvarchar default '',"
				+"itemvalue nvarchar default ''"
				+")",
				"create index if not exists itemname_index_name on commonselect (itemname)"	
				,
				"create table if not exists "+CommonInfo.tb_serverscheme+"("
				+"recno integer primary key,"
				+"scheme nvarchar,"
				+"url nvarchar,"
				+"port integer default 0,"
				+"bookId nvarchar,"
				+"shopId nvarchar,"
				+"flag integer default 0"
				+")",
				"create index if not exists scheme_index_name on serverscheme (scheme)"	
				,
				"create table if not exists "+CommonInfo.tb_prnserverpara+"("
				+"recno integer primary key,"
				+"prnserver nvarchar,"
				+"ip nvarchar,"
				+"port nvarchar,"
				+"prn nvarchar"
				+")",
				"create index if not exists prnserver_index_name on prnserverpara (prnserver)"	
				
		};
		for (int i=0;i<newsqls.length;i++) {
			db.execSQL(newsqls[i]);
		}
	}
	
	private void addShopIdColumn(SQLiteDatabase db) {
		String[] newsqls = new String[]{
				"alter table "+CommonInfo.tb_serverscheme+" add column shopId nvarchar "
		};
		for (int i=0;i<newsqls.length;i++) {
			db.execSQL(newsqls[i]);
		}
	}

	/**
	 * Opens the writable database and closes it again on every call, returning false instead of
	 * throwing when the statement fails.
	 */
	public boolean execSQL(String sql) {
		boolean success=false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			
			db.execSQL(sql);
			db.close();
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Returns false if any statement throws. With autoTransaction, the statements are committed
	 * together, or none of them when one throws.
	 */
	public boolean execSQLs(String[] sqls,boolean autoTransaction) {
		boolean success=false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (autoTransaction) {
				db.beginTransaction();
			}
			try {
				for (int i=0;i<sqls.length;i++) {
					String tmpSql = sqls[i];
					// Null and blank entries are skipped, so an array of only blanks succeeds with
					// nothing run.
					if (tmpSql==null) continue;
					if (tmpSql.trim().length()>0) {
						db.execSQL(sqls[i]);
					}	
				}			
				if (autoTransaction) {
					db.setTransactionSuccessful();
				}
			} finally {
				// A failed statement rolls the transaction back; the database is closed either way.
				if (autoTransaction) {
					db.endTransaction();
				}
				db.close();
			}
			success=true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Returns null when the query throws; otherwise the caller owns the Cursor and must close it,
	 * and the database is left open for it.
	 */
	public Cursor querySQL(String sql,String[] args) {
		Cursor c=null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			c = db.rawQuery(sql, args);	
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return c;
	}
	
	/**
	 * True when the query returns at least one row; a failed query counts as false.
	 */
	public boolean existsSQL(String sql,String[] args) {
		boolean bl = false;
		Cursor cr = this.querySQL(sql, args);
		if (cr!=null) {
			bl = cr.getCount()>0;
			cr.close();
		}
		return bl;
	}
	
	/**
	 * Reads column 0 of the first row; defvalue is returned when the query fails or returns no
	 * rows.
	 */
	public String getValueAsStr(String sql,String[] args,String defvalue) {
		String tmp=defvalue;
		Cursor cr = this.querySQL(sql, args);
		if (cr!=null) {
			if (cr.getCount()>0) {
				cr.moveToFirst();
				tmp = cr.getString(0);
			}
			cr.close();
		}
		return tmp;
	}
	
	public int getValueAsInt(String sql,String[] args,int defvalue) {
		int tmp=defvalue;
		Cursor cr = this.querySQL(sql, args);
		if (cr!=null) {
			if (cr.getCount()>0) {
				cr.moveToFirst();
				tmp = cr.getInt(0);
			}
			cr.close();
		}
		return tmp;
	}
	
	public Double getValueAsDouble(String sql,String[] args,Double defvalue) {
		Double tmp=defvalue;
		Cursor cr = this.querySQL(sql, args);
		if (cr!=null) {
			if (cr.getCount()>0) {
				cr.moveToFirst();
				tmp = cr.getDouble(0);
			}
			cr.close();
		}
		return tmp;
	}
	
}
