/*
 * Stores registered smart cards and their certificates in a local SQLite database through
 * SQLiteOpenHelper. One table keys each card by its CUID and holds a serialized info object; the
 * other holds any number of certificates per CUID, each with an alias, a key usage text and the
 * encoded certificate, and it cascades deletes from the card table. Callers share one instance
 * from getInstance and pass a table name and ContentValues to the add, update, remove and get
 * methods, which match rows by the CUID column. Read methods copy cursor rows into ContentValues,
 * and serializeObject and deserializeObject convert objects to and from the blob column.
 */
package com.sec.smartcard.pinservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sec.enterprise.mdm.sc.bai.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * @file com.sec.smartcard.pinservice.SmartCardStorage.java
 * @note
 * Acts as database for the SmartCard information & certificates
 */

public class SmartCardStorage extends SQLiteOpenHelper{

    private static final String TAG = "SmartcardStorage";

    /**
     * Shared instance created on the first getInstance call; later calls return it and ignore
     * their context argument.
     */
    private static SmartCardStorage mSmartcardStorage = null;

    /**
     * Set only by the one-argument constructor; the four-argument one leaves it null.
     */
    private Context mContext = null;

    static final String DATABASENAME    =   "SmartcardDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only logs, so existing tables keep
     * their current schema.
     */
    static final int DATABASE_VERSION   =   1;

    static final String SMARTCARDREGISTRATIONTABLE  =   "SMRegistration";

    // Field column names
    static final String CUID            =   "CardCUID";
    static final String CARDINFO        =   "CardInfo";

    static public SmartCardStorage getInstance(Context context) {
        if(mSmartcardStorage == null) {
            mSmartcardStorage = new SmartCardStorage(context);
        }
        return mSmartcardStorage;
    }

    public SmartCardStorage(Context context, String databasename, SQLiteDatabase.CursorFactory cursorfactory, int databaseversion){
        super(context, databasename, cursorfactory, databaseversion);
    }

    public SmartCardStorage(Context context){
        super(context, DATABASENAME, null , DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db){
       super.onOpen(db);
       if( !db.isReadOnly()){
          try {
              db.execSQL("PRAGMA foreign_keys=ON;");
            }catch(Exception e){
       }
     }
   }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Utils.Log.d(TAG, "onCreate");

        // CUID is the primary key here, so inserting a second row with the same CUID fails and add
        // returns false.
        String SMARTCARDREGISTRATION_TABLE_CREATE = "CREATE TABLE " + SMARTCARDREGISTRATIONTABLE + " (" +
                                                    CUID + " TEXT PRIMARY KEY , " +
                                                    CARDINFO + " BLOB" + ")";

        // CUID is not unique in this table, so one card can own several certificates; deleting its
        // registration row removes all of them when foreign keys are on.
        String SMARTCARDCERTIFICATE_TABLE_CREATE = "CREATE TABLE " + SMARTCARDCERTIFICATETABLE + " (" +
                                                    CUID +  " TEXT , " +
                                                    CERTALIASNAME + " TEXT, " +
                                                    CERTKEYUSAGE + " TEXT, " +
                                                    CERTIFICATE + " BLOB, " + " FOREIGN KEY ( " + CUID  + " ) REFERENCES " + SMARTCARDREGISTRATIONTABLE +
                                                    " ( " + CUID + " ) ON DELETE CASCADE)";

        db.execSQL(SMARTCARDREGISTRATION_TABLE_CREATE);
        db.execSQL(SMARTCARDCERTIFICATE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utils.Log.d(TAG, "onUpgrade: oldVersion: "+ oldVersion + " newVersion: "+newVersion);
    }

    /**
     * insert returns -1 on failure, such as a primary key clash, so the result is true only when a
     * row was written. A null table or null values returns false without touching the database.
     */
    public boolean add(String table, ContentValues values) {
        boolean ret = false;

        if(table != null && values != null) {
            long rowID = this.getWritableDatabase().insert(table, null, values);
            if(rowID != -1) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Behaves exactly like add: true only when insert returns a row ID.
     */
    public boolean add_cert(String table, ContentValues values) {
        boolean ret = false;
        if(table != null && values != null) {
            long rowID = this.getWritableDatabase().insert(table, null, values);
            if(rowID != -1) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Deletes every row in table whose CUID equals the CUID in values, so on the certificate table
     * it removes all of that card's certificates. String.valueOf turns a missing CUID into the
     * text null. delete returns a row count, so true comes back even when nothing matched.
     */
    public boolean remove(String table, ContentValues values) {
        boolean ret = false;

        if(table != null && values != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            long rowID = db.delete(table, CUID + "=?", new String[]{String.valueOf(values.get(CUID))});
            db.close();
            if(rowID != -1) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Writes values into every row whose CUID equals the CUID inside values itself, so values must
     * carry the CUID, which is also written back unchanged. The result is true even when no row
     * matched, since update returns a count.
     */
    public boolean update(String table, ContentValues values) {
        boolean ret = false;

        if(table != null && values != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            long rowID = db.update(table, values, CUID + "=?", new String[]{String.valueOf(values.get(CUID))});
            if(rowID != -1) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the first matching row only, or the table's first row when CUID_values is null. The
     * result is never null: with no row it is empty, which callers test with size() > 0.
     */
    public ContentValues get(String table, String []columns, String CUID_values) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =  null;
        String selection = CUID + "=? ";

        ContentValues values = new ContentValues();

        if(CUID_values != null) {
            String []selectionArgs = {CUID_values};
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
        } else {
            cursor = db.query(table, columns, null, null, null, null, null);
        }

        if(cursor != null) {
            if(cursor.moveToNext()) {
                for(int i=0;i<cursor.getColumnCount();i++) {
                    // SQL NULL columns are skipped, so the returned ContentValues has no key for
                    // them rather than a null entry; getAsString on such a key then returns null.
                    switch(cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(cursor.getColumnName(i), cursor.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values.put(cursor.getColumnName(i), cursor.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values.put(cursor.getColumnName(i), cursor.getBlob(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values.put(cursor.getColumnName(i), cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                    default:
                    }
                }
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Works like get but keeps only rows whose key usage text contains digitalSignature, through
     * the LIKE pattern, and returns the first of them. This checks the stored text, whereas
     * getDigitalSignatureCert parses each certificate.
     */
    public ContentValues get_cert(String table, String []columns, String CUID_values) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =  null;
        String selection_cuid_not_null = CUID + "=? AND "+CERTKEYUSAGE+" LIKE ? ";
        String selection_cuid_null = CERTKEYUSAGE+" LIKE ? ";

        ContentValues values = new ContentValues();

        if(CUID_values != null) {
            String []selectionArgs = {CUID_values, "%digitalSignature%"};
            cursor = db.query(table, columns, selection_cuid_not_null, selectionArgs, null, null, null);
        } else {
            String []selectionArgs = {"%digitalSignature%"};
            cursor = db.query(table, columns, selection_cuid_null, selectionArgs, null, null, null);
        }

        if(cursor != null) {
            if(cursor.moveToNext()) {
                for(int i=0;i<cursor.getColumnCount();i++) {
                    switch(cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(cursor.getColumnName(i), cursor.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values.put(cursor.getColumnName(i), cursor.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values.put(cursor.getColumnName(i), cursor.getBlob(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values.put(cursor.getColumnName(i), cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                    default:
                    }
                }
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Returns one ContentValues per row in cursor order, so unlike get it covers all certificates
     * of a card, or of every card when CUID_values is null. An empty list means no rows.
     */
    public ArrayList<ContentValues> get_all_card_certs_info(String table, String []columns, String CUID_values) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =  null;
        String selection = CUID + "=? ";

        ArrayList<ContentValues> results = new ArrayList<ContentValues>();

        if(CUID_values != null) {
            String []selectionArgs = {CUID_values};
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
        } else {
            cursor = db.query(table, columns, null, null, null, null, null);
        }
        int counter = 0;
        // counter always equals the index of the ContentValues just added; for example, the third
        // row fills results.get(2).
        while(cursor.moveToNext()) {
            results.add(new ContentValues());
            for(int i=0;i<cursor.getColumnCount();i++) {
                switch(cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    results.get(counter).put(cursor.getColumnName(i), cursor.getInt(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    results.get(counter).put(cursor.getColumnName(i), cursor.getFloat(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    results.get(counter).put(cursor.getColumnName(i), cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    results.get(counter).put(cursor.getColumnName(i), cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                default:
                }
            }
            counter++;
        }
        cursor.close();
        return results;
    }

    /**
     * Uses Java serialization and returns null if writing fails, which includes an object that is
     * not Serializable, since that raises an IOException subclass.
     */
    public static byte[] serializeObject (Object ob) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(ob);
            // Closing flushes the object stream into bos before its bytes are taken.
            out.close();
            bytes = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Reverses serializeObject; bytes that are not a serialized object, or name a class that
     * cannot be loaded, yield null rather than an exception.
     */
    public static Object deserializeObject (byte[] b) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            Object object = in.readObject();
            in.close();
            return object;
        }
        catch (ClassNotFoundException ex) { return null; }
        catch (IOException ex) { return null; }
    }

    /**
     * Removes all rows of table; rowID holds the number deleted, which is only logged. Returns
     * true for any non-null table.
     */
    public boolean clear(String table) {
        boolean ret = false;

        if(table != null) {
            ret = true;
            SQLiteDatabase db = this.getWritableDatabase();
            long rowID = db.delete(table, null, null);
            Utils.Log.d(TAG, "clear all " + rowID);
            db.close();
        }
        return ret;
    }

    /**
     * True when get finds a first row with a non-null CUID; the map is empty when the registration
     * table has no rows.
     */
    public static boolean isAnyCardRegistered(Context context) {
        boolean ret = false;
        String []cuid_field = {CUID};
        ContentValues values = SmartCardStorage.getInstance(context).get(SMARTCARDREGISTRATIONTABLE, cuid_field, null);
        if(values != null && values.size() > 0) {
            ret = true;
        }
        return ret;
    }

    // Certificate Table
    static final String SMARTCARDCERTIFICATETABLE   =   "SMCertificates";
    static final String CERTKEYUSAGE           =   "CertificateKeyUsage";
    static final String CERTIFICATE      =   "CardCertificate";
    static final String CERTALIASNAME = "CertificateAlias";

    /**
     * Scans every stored certificate in query order and returns the alias of the first one whose
     * parsed key usage allows digital signatures, or null if none does.
     */
    public String getDigitalSignatureCert() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =  null;
        String []columns =  {CUID, CERTALIASNAME, CERTKEYUSAGE, CERTIFICATE};
        cursor = db.query(SMARTCARDCERTIFICATETABLE, columns, null, null, null, null, null);
        String alias = null;
        while(cursor.moveToNext()) {
            Utils.Log.d(TAG, "getDigitalSignatureCert loop");
            byte []cert_byte = cursor.getBlob(cursor.getColumnIndex(SmartCardStorage.CERTIFICATE));
            alias = cursor.getString(cursor.getColumnIndex(SmartCardStorage.CERTALIASNAME));
            X509Certificate cert = Utils.convertBytyeArrayToX509Cert(cert_byte);
            Utils.Log.d(TAG, "getDigitalSignatureCert check "+alias);
            // key usage index 0 is digitalSignature
            if(Utils.isCertSupportKeyUsage(cert, 0)) {
                Utils.Log.d(TAG, "getDigitalSignatureCert support digital signature "+alias);
                break;
            }
            // Reset after each non-matching row so that a loop ending without a match returns null
            // instead of the last alias seen.
            alias = null;
        }
        cursor.close();
        if(alias == null) {
            Utils.Log.d(TAG, "getDigitalSignatureCert nothing support digital sign");
        }
        return alias;
    }

    /**
     * Looks up a certificate by alias and decodes the first matching row; returns null for a null
     * alias or when no row matches. Aliases are not unique in the table, so duplicates resolve to
     * the first row returned.
     */
    public X509Certificate getCertificate(String alias) {
        Utils.Log.d(TAG, "getCertificate " + alias);
        X509Certificate cert = null;
        SQLiteDatabase db = this.getReadableDatabase();
        if(alias != null) {
            Cursor cursor =  null;
            String selection = SmartCardStorage.CERTALIASNAME + "=? ";
            String[] selectionArgs =  { alias };
            String[] columns = {SmartCardStorage.CUID, SmartCardStorage.CERTALIASNAME, SmartCardStorage.CERTKEYUSAGE, SmartCardStorage.CERTIFICATE};

            cursor = db.query(SmartCardStorage.SMARTCARDCERTIFICATETABLE, columns, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                Utils.Log.d(TAG, "getCertificate found");
                byte []cert_byte = cursor.getBlob(cursor.getColumnIndex(SmartCardStorage.CERTIFICATE));
                cert = Utils.convertBytyeArrayToX509Cert(cert_byte);
            }
            cursor.close();
        }
        return cert;
    }
}
