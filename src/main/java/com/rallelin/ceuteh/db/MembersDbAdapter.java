/*
 * Stores a list of MemberListItem rows in the delegates table and reads them back, using the
 * database handle and the open/close helpers of BaseDatabaseAdapter. saveMembers replaces the
 * whole table: it opens the database, deletes every row, inserts each item inside one transaction,
 * then closes the handle. loadMembers returns the rows sorted by name, reading the six columns in
 * the same order that saveMembers binds them.
 */
package com.rallelin.ceuteh.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.rallelin.ceuteh.model.MemberListItem;

import java.util.ArrayList;

public class MembersDbAdapter extends BaseDatabaseAdapter {

	// table columns
	static final String[] columnNames = new String[]{"name", "contact",
			"email", "image", "education", "contact1",};

	public MembersDbAdapter(Context context) {
		super(context);
	}
	public void saveMembers(ArrayList<MemberListItem> members) {
		try {
			open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		clearMembers();
		SQLiteStatement stmt = database.compileStatement(
				"INSERT INTO delegates VALUES (?,?,?,?,?,?)");
		database.beginTransaction();
		try {
			for (int i = 0; i < members.size(); i++) {
				stmt.clearBindings();
				stmt.bindString(1, members.get(i).getName());
				stmt.bindString(2, members.get(i).getContact());
				stmt.bindString(3, members.get(i).getEmail());
				stmt.bindString(4, members.get(i).getImage());
				stmt.bindString(5, members.get(i).getEducation());
				stmt.bindString(6, members.get(i).getSecondContact());
				stmt.execute();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			close();
		}
	}

	public ArrayList<MemberListItem> loadMembers() {
		ArrayList<MemberListItem> members = new ArrayList<MemberListItem>();
		Cursor c = database.query("delegates", columnNames,
				null, null, null, null, "name ASC ");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			MemberListItem member = new MemberListItem();
			member.setName(c.getString(0));
			member.setContact(c.getString(1));
			member.setEmail(c.getString(2));
			member.setImage(c.getString(3));
			member.setEducation(c.getString(4));
			member.setSecondContact(c.getString(5));
			members.add(member);
			c.moveToNext();
		}
		c.close();
		return members;
	}

	public void clearMembers() {
		database.execSQL("DELETE FROM delegates");
	}
}
