/*
 * Copies the bundled SQLite database into the app's databases directory once, then serves reads of
 * the place lists and issue types and the writes and reads of saved reports. createDataBase must
 * run before any query, because openDataBase opens the copied file read-write without creating it.
 * Each query goes through database(), which reopens the connection when needed, so close() may be
 * called between uses. setReport starts a report's status at 0 and setReportStatus changes it
 * after a send.
 */
package ve.gob.cenditel.alertatemprana;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Access to the database shipped in the assets: the states, municipalities and parishes of
 * Venezuela, the issue types and the reports kept on the phone. Every query opens the database
 * again when it was closed, since the activities close it at the end of onCreate.
 */
public class DataBaseHelper {

    private static final String DB_NAME = "alertatemprana.db";

    private final Context context;
    /**
     * Null until the first open; close keeps the closed object here, and openDataBase then
     * replaces it.
     */
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Copies the database from the assets into the databases directory unless it is there already.
     */
    public void createDataBase() throws IOException {
        File dbFile = context.getDatabasePath(DB_NAME);
        // An existing copy is kept, with the reports saved in it.
        if (dbFile.exists()) {
            return;
        }
        // FileOutputStream can't create missing directories, and on a fresh install the databases
        // directory may not exist yet.
        dbFile.getParentFile().mkdirs();
        CertificateHelper.copyAsset(context, DB_NAME, dbFile);
    }

    public void openDataBase() {
        if (myDataBase == null || !myDataBase.isOpen()) {
            myDataBase = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        }
    }

    public void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
    }

    private SQLiteDatabase database() {
        openDataBase();
        return myDataBase;
    }

    public List<GeoItem> getMunicipalitiesForState(long stateId) {
        return getGeoItems("SELECT _id, name FROM municipalities WHERE state_id = ? ORDER BY name", stateId);
    }

    public List<GeoItem> getParishesForMun(long municipalityId) {
        return getGeoItems("SELECT _id, name FROM parishes WHERE municipality_id = ? ORDER BY name", municipalityId);
    }

    private List<GeoItem> getGeoItems(String sql, long parentId) {
        List<GeoItem> list = new ArrayList<GeoItem>();
        Cursor c = database().rawQuery(sql, new String[] { String.valueOf(parentId) });
        while (c.moveToNext()) {
            list.add(new GeoItem(c.getLong(0), c.getString(1)));
        }
        c.close();
        return list;
    }

    public String getStateName(long id) {
        return getName("states", id);
    }

    public String getMunicipalityName(long id) {
        return getName("municipalities", id);
    }

    public String getParishName(long id) {
        return getName("parishes", id);
    }

    private String getName(String table, long id) {
        // The table name is joined into the SQL text; the callers pass only states, municipalities
        // or parishes.
        Cursor c = database().rawQuery("SELECT name FROM " + table + " WHERE _id = ?",
                new String[] { String.valueOf(id) });
        // An id with no row gives null.
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    public List<IssueItem> getAllIssues() {
        List<IssueItem> list = new ArrayList<IssueItem>();
        Cursor c = database().rawQuery("SELECT _id, name FROM issues ORDER BY _id", null);
        while (c.moveToNext()) {
            list.add(new IssueItem(c.getLong(0), c.getString(1)));
        }
        c.close();
        return list;
    }

    /**
     * Saves a new unsent report with the current date and time and returns its id.
     */
    public int setReport(long parishId, long issueId, String comment) {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("parish_id", parishId);
        values.put("issue_id", issueId);
        values.put("comment", comment);
        // Locale.US keeps ASCII digits and AM/PM; hh is the 12-hour clock, so 14:05 is stored as
        // 02:05 PM.
        values.put("date", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now));
        values.put("time", new SimpleDateFormat("hh:mm a", Locale.US).format(now));
        values.put("status", 0);
        // insert returns the new row id, or -1 when the insert fails; it is cast to int for the
        // callers' int ids.
        return (int) database().insert("reports", null, values);
    }

    public void setReportStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        database().update("reports", values, "_id = ?", new String[] { String.valueOf(id) });
    }

    public List<ReportItem> getAllReports() {
        List<ReportItem> list = new ArrayList<ReportItem>();
        // The inner join leaves out reports whose issue_id has no issue row, date and time become
        // one string joined by a space, and the newest report comes first.
        Cursor c = database().rawQuery("SELECT r._id, i.name, r.comment, r.date || ' ' || r.time, r.status"
                + " FROM reports r JOIN issues i ON i._id = r.issue_id ORDER BY r._id DESC", null);
        while (c.moveToNext()) {
            list.add(new ReportItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4)));
        }
        c.close();
        return list;
    }

    /**
     * Returns a cursor on the report's row: _id, parish_id, issue_id, comment, date, time, status.
     */
    public Cursor getReport(int id) {
        Cursor c = database().rawQuery("SELECT _id, parish_id, issue_id, comment, date, time, status"
                + " FROM reports WHERE _id = ?", new String[] { String.valueOf(id) });
        // The cursor is left on the first row so columns can be read at once; the caller must
        // close it, and for an unknown id the move fails and column reads throw.
        c.moveToFirst();
        return c;
    }

    public int deleteReport(int id) {
        // Returns the number of rows deleted, 0 for an unknown id.
        return database().delete("reports", "_id = ?", new String[] { String.valueOf(id) });
    }
}
